/*
 * A Swing window that turns a chosen element type and its settings into a single numeric state,
 * shown in a read-only field. The constructor builds three cards (image, audio/video, gallery) in
 * a CardLayout, and a combo box whose item strings are also the card names. Choosing an item shows
 * the matching card and recomputes the state. Every checkbox and text field reports to this frame
 * as a change or document listener, and each event calls update(), which reads the selected card's
 * controls and writes either the state or "---" when the input cannot be used.
 */
package uk.ac.alnerio.daro.creator.tools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This tool allows users to translate a configuration for some element into a state value.
 */
public class StateCalculator extends JFrame implements ChangeListener,
		DocumentListener {

	private static final long serialVersionUID = -2093493449504112493L;

	/**
	 * One visibility box per card, plus the media card's playing flag; update() reads only the
	 * boxes of the selected type.
	 */
	JCheckBox box_vis_image, box_vis_media, box_vis_gal, box_playing;

	/**
	 * text_state is output only; the other two fields are parsed on every edit.
	 */
	JTextField text_mediapos, text_gal, text_state;

	JComboBox<String> cb;

	/**
	 * Filled from the list in the constructor in the order image, media, gallery, which also makes
	 * "imageContent" the initial selection.
	 */
	String comboBoxItems[] = new String[0];

	JPanel cards;

	/**
	 * Kept so setVisible can center the window on it again.
	 */
	JFrame parent;

	public StateCalculator(JFrame parent) {
		super();
		this.parent = parent;
		// The size is set only after this call, so setVisible centers the window again once it has
		// its real size.
		setLocationRelativeTo(parent);
		setResizable(false);
		this.setSize(300, 200);

		JPanel content = new JPanel(new BorderLayout());

		List<String> comboBoxItemList = new ArrayList<String>();

		Border blackline = BorderFactory.createLineBorder(Color.black);

		JLabel label_state = new JLabel("State:");
		label_state.setToolTipText("Resulting state for selected configuration");
		// Shows "---" until the first event calls update(); nothing computes a state at
		// construction.
		text_state = new JTextField("---");
		text_state.setEditable(false);
		text_state.setHorizontalAlignment(JTextField.CENTER);

		JPanel pane_state = new JPanel(new GridLayout(1, 2));
		pane_state.add(label_state);
		pane_state.add(text_state);
		pane_state.setBorder(blackline);

		// GridBagLayout copies the constraints when a component is added with them, so this one
		// object is changed and reused for every cell.
		GridBagConstraints c = new GridBagConstraints();

		JPanel card_image = new JPanel(new GridBagLayout());

		JLabel label_vis_image = new JLabel("Visibility:");
		label_vis_image
				.setToolTipText("Determines whether GUI element is visible with its parent");
		box_vis_image = new JCheckBox();
		// Visible by default, so an untouched image card yields state 1.
		box_vis_image.setSelected(true);
		box_vis_image.addChangeListener(this);

		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		card_image.add(label_vis_image);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 0;
		card_image.add(box_vis_image);

		JPanel card_media = new JPanel(new GridBagLayout());

		JLabel label_vis_media = new JLabel("Visibility:");
		label_vis_media
				.setToolTipText("Determines whether GUI element is visible with its parent");
		box_vis_media = new JCheckBox();
		box_vis_media.setSelected(true);
		box_vis_media.addChangeListener(this);

		JLabel label_mediapos = new JLabel("Position:");
		text_mediapos = new JTextField(8);
		// Set before the document listener is attached below, so this initial text does not
		// trigger update().
		text_mediapos.setText("0");
		text_mediapos.setHorizontalAlignment(JTextField.CENTER);
		JLabel label_ms = new JLabel("ms  ");
		text_mediapos.getDocument().addDocumentListener(this);

		JLabel label_playing = new JLabel("Playing:");
		label_playing
				.setToolTipText("Determines whether media element is currently playing content");
		box_playing = new JCheckBox();
		// Not playing by default, which gives an upper word of 2 for media.
		box_playing.setSelected(false);
		box_playing.addChangeListener(this);

		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		card_media.add(label_vis_media);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 0;
		card_media.add(box_vis_media);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 1;
		card_media.add(label_mediapos, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 1;
		card_media.add(text_mediapos, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 2;
		c.gridy = 1;
		card_media.add(label_ms, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 3;
		c.gridy = 1;
		card_media.add(label_playing, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 4;
		c.gridy = 1;
		card_media.add(box_playing, c);

		JPanel card_gal = new JPanel(new GridBagLayout());

		JLabel label_vis_gal = new JLabel("Visibility:");
		label_vis_gal
				.setToolTipText("Determines whether GUI element is visible with its parent");
		box_vis_gal = new JCheckBox();
		box_vis_gal.setSelected(true);
		box_vis_gal.addChangeListener(this);

		JLabel label_gal = new JLabel("Selected gallery element:");
		label_gal.setToolTipText("Index of selected gallery element (starting at 1)");
		text_gal = new JTextField(3);
		// Starts at 1, the smallest index update() accepts; as with the media position, the
		// listener is attached after this text is set.
		text_gal.setText("1");
		text_gal.getDocument().addDocumentListener(this);
		text_gal.setHorizontalAlignment(JTextField.CENTER);

		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		card_gal.add(label_vis_gal);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 0;
		card_gal.add(box_vis_gal);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 1;
		card_gal.add(label_gal, c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 1;
		card_gal.add(text_gal, c);

		// Card names must match the combo strings exactly, because the item listener passes the
		// selected string to show() and update() compares against the same literals.
		cards = new JPanel(new CardLayout());
		comboBoxItemList.add("imageContent");
		cards.add(card_image, "imageContent");

		comboBoxItemList.add("audioContent/videoContent");
		cards.add(card_media, "audioContent/videoContent");

		comboBoxItemList.add("gallery");
		cards.add(card_gal, "gallery");

		// Copies the list into the array that the JComboBox constructor takes.
		comboBoxItems = new String[comboBoxItemList.size()];
		for (int i = 0; i < comboBoxItemList.size(); i++)
			comboBoxItems[i] = comboBoxItemList.get(i);

		cb = new JComboBox<String>(comboBoxItems);
		cb.setEditable(false);
		// A selection change fires once for the item being deselected and once for the new one.
		// The last call shows the new card, and update() reads the combo's current selection
		// either way.
		cb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				CardLayout cl = (CardLayout) (cards.getLayout());
				cl.show(cards, (String) evt.getItem());
				update();
			}
		});

		// "First", "Center" and "Last" are the string values of BorderLayout.PAGE_START, CENTER
		// and PAGE_END.
		content.add(cb, "First");
		content.add(cards, "Center");
		content.add(pane_state, "Last");
		setContentPane(content);
	}

	@Override
	public void setVisible(boolean b) {
		// Recenters each time the window is shown, in case the parent has moved.
		super.setVisible(b);

		// place window to middle of frame
		this.setLocationRelativeTo(parent);

	}

	/**
	 * Builds the state from the selected card. For an image it is 1 if visible and -1 if not. For
	 * media it is (playing ? 3 : 2) shifted into the upper 32 bits plus the position in ms,
	 * negated when hidden; for example, playing at 1500 ms gives 12884901888 + 1500 = 12884903388.
	 * For a gallery it is the index plus one, so index 1 gives 2, negated when hidden. Unparseable
	 * input shows "---".
	 */
	private void update() {
		long state = 0;
		if (cb.getSelectedItem().equals("imageContent")) {
			state = box_vis_image.isSelected() ? 1 : -1;
		} else if (cb.getSelectedItem().equals("audioContent/videoContent")) {
			int upperWord = box_playing.isSelected() ? 3 : 2, mediaPos = 0;
			try {
				mediaPos = Integer.parseInt(text_mediapos.getText());
				// Any negative position is clamped to -1; for example, -5 while not playing gives
				// 8589934592 - 1 = 8589934591.
				if (mediaPos < 0)
					mediaPos = -1;
			} catch (NumberFormatException nfe) {
				text_state.setText("---");
				return;
			}
			// The cast to long must come before the shift; an int shifted by 32 is shifted by 0 in
			// Java, which would collapse the upper word into the low bits.
			state = (((long) upperWord) << 32) + mediaPos;
			if (!box_vis_media.isSelected())
				state *= -1;

		} else if (cb.getSelectedItem().equals("gallery")) {
			int index = 0;
			try {
				index = Integer.parseInt(text_gal.getText());
				// An index below 1 is rethrown so that it takes the same "---" path as unparseable
				// text.
				if (index < 1)
					throw new NumberFormatException();
			} catch (NumberFormatException nfe) {
				text_state.setText("---");
				return;
			}
			state = index + 1;
			if (!box_vis_gal.isSelected())
				state *= -1;
		}

		text_state.setText("" + state);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		update();
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		update();
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		update();
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		update();
	}

}
