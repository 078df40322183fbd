package uk.ac.alnerio.daro.creator.views;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultEditorKit;

import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.InvalidXMLException;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.TextArea;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLPart;
import uk.ac.alnerio.daro.creator.DAROXmlEditor.EditorListener;

/**
 * Source view: the document's XML text, editable. Element selections map to text through the
 * document's composition spans, so the text shown is always the text the held document was parsed
 * from. The tree view edits a document in place and drops its raw text, so such a document is
 * written out again. The text is replaced only for a document handed in since, so the user's
 * unparsable text stays.
 */
@SuppressWarnings("serial")
public class DAROXmlTextPane extends DAROXmlView {
	private final JTextArea text = new JTextArea();
	private final EditorListener listener;
	private DAROXMLDocument doc;
	private boolean handedIn;

	/**
	 * Runs before the editor's log, menus and window exist, so it neither calls the listener nor
	 * creates a document.
	 */
	public DAROXmlTextPane(DAROXMLDocument xml, EditorListener listener) {
		this.doc = xml;
		this.listener = listener;
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		setLayout(new BorderLayout());
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	@Override
	public void setContent(DAROXMLDocument xml) {
		doc = xml;
		handedIn = true;
	}

	/**
	 * Parses the current text into a new document with the cache manager and error handler of the
	 * held one.
	 */
	@Override
	public DAROXMLDocument getContent() throws InvalidXMLException {
		DAROXMLDocument d = new DAROXMLDocument(doc.cm, doc.eH, doc.mRes);
		try {
			d.parse(text.getText());
		} catch (IOException e) {
			throw new InvalidXMLException(e.getMessage());
		}
		doc = d;
		return d;
	}

	/**
	 * The innermost element whose text holds the caret; null for text that does not parse.
	 */
	@Override
	public XMLElement getSelection() {
		try {
			if (!text.getText().equals(doc.raw))
				getContent();
		} catch (InvalidXMLException e) {
			return null;
		}
		int caret = text.getCaretPosition(), length = Integer.MAX_VALUE;
		XMLElement result = null;
		for (Map.Entry<XMLPart, TextArea[]> e : doc.composition.entrySet()) {
			int start = e.getValue()[0].start_offset, end = e.getValue()[e.getValue().length-1].end_offset;
			if (e.getKey() instanceof XMLElement && start <= caret && caret <= end && end-start < length) {
				result = (XMLElement)e.getKey();
				length = end-start;
			}
		}
		return result;
	}

	/**
	 * Shows the text of a document handed in since and selects e's text. A document without text of
	 * its own (a new one, or one edited in the tree view) is written out and parsed first,
	 * which logs its errors anew, and e is then found in the new graph by its place among the
	 * elements.
	 */
	@Override
	public void update(XMLElement e) {
		if (handedIn) {
			if (doc.raw == null) {
				listener.clearLog();
				try {
					DAROXMLDocument d = new DAROXMLDocument(doc.cm, doc.eH, doc.mRes);
					d.parse(write(doc));
					if (e != null)
						e = elements(d.root, new ArrayList<XMLElement>()).get(elements(doc.root, new ArrayList<XMLElement>()).indexOf(e));
					doc = d;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (!text.getText().equals(doc.raw))
				text.setText(doc.raw);
			handedIn = false;
		}
		TextArea[] t = doc.composition.get(e);
		if (t != null) {
			text.select(t[0].start_offset, t[t.length-1].end_offset);
			text.requestFocusInWindow();
		}
		listener.setEditMenu(new Component[] {
				item(DefaultEditorKit.cutAction, "Cut"),
				item(DefaultEditorKit.copyAction, "Copy"),
				item(DefaultEditorKit.pasteAction, "Paste") }, true);
		listener.setViewMenu(new Component[0], false);
		listener.setToolBar(new JPanel());
	}

	public void setRawContent(String s) {
		text.setText(s);
		handedIn = false;
	}

	public String getRawContent() {
		return text.getText();
	}

	private JMenuItem item(String action, String name) {
		JMenuItem item = new JMenuItem(text.getActionMap().get(action));
		item.setText(name);
		return item;
	}

	private static String write(DAROXMLDocument d) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			d.write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	/**
	 * Collects x and every element below it in document order.
	 */
	private static List<XMLElement> elements(XMLElement x, List<XMLElement> result) {
		result.add(x);
		for (XMLPart p : x.elements)
			if (p instanceof XMLElement)
				elements((XMLElement)p, result);
		return result;
	}
}
