/*
 * Tests for the desktop QR tools and the core QR classes. The QR Generator test types a location,
 * exports a PNG through the generator's file chooser and reads it back with ZXing, once plain and
 * once over the bundled background. The other tests encode an item with QRCreator and decode its
 * grid, parse plain and item-carrying codes with QRParser, and run a DAROItem through Java
 * serialization. The State Calculator test sets its inputs on the event thread and reads the state
 * field straight afterwards. first and decode are the shared helpers for finding components and
 * reading exported images.
 */
package uk.ac.alnerio.daro.creator.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.Decoder;

import uk.ac.alnerio.daro.core.manifest.DAROItem;
import uk.ac.alnerio.daro.core.qr.QRCreator;
import uk.ac.alnerio.daro.core.qr.QRParser;

/** QR Generator, State Calculator, QRCreator and QRParser on the desktop JVM (Log stand-in). */
public class QRToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Depth-first search through c's children, skipping c itself, that returns the first component
	 * of the type in component order, or null.
	 */
	static <T extends Component> T first(Container c, Class<T> type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				return type.cast(x);
			if (x instanceof Container && first((Container)x, type) != null)
				return first((Container)x, type);
		}
		return null;
	}

	static String decode(BufferedImage im) throws Exception {
		// Copies every pixel as ARGB ints, row after row, with a scan width equal to the image
		// width.
		int[] px = im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
		RGBLuminanceSource src = new RGBLuminanceSource(im.getWidth(), im.getHeight(), px);
		// HybridBinarizer turns the luminance into black and white. QRCodeReader throws when it
		// finds no code, which fails the test.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
	}

	/** Clicks Export and picks f in the export dialog. */
	static BufferedImage export(final QRGenerator g, final File f) throws Exception {
		Field fcField = QRGenerator.class.getDeclaredField("fc");
		fcField.setAccessible(true);
		final JFileChooser fc = (JFileChooser)fcField.get(g);
		// Queued, because Export opens a modal chooser that would block this thread.
		SwingUtilities.invokeLater(() -> g.saveButton.doClick());
		while (!fc.isShowing())
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
		// The empty task waits until the work queued by the approval, writing the file, is done
		// before the file is read.
		SwingUtilities.invokeAndWait(() -> {});
		return ImageIO.read(f);
	}

	@Test
	public void qrGeneratorEncodesTheLocationPlainAndOverTheBackground() throws Exception {
		final QRGenerator g = new QRGenerator(null);
		SwingUtilities.invokeAndWait(() -> {
			g.setVisible(true);
			// The first text field in the window holds the location.
			first(g.getContentPane(), JTextField.class).setText("example.org/tours/castle");
			// Fires the field's action, as pressing Enter would, so the generator takes up the
			// typed text.
			first(g.getContentPane(), JTextField.class).postActionEvent();
		});
		BufferedImage plain = export(g, tmp.newFile("plain.png"));
		assertEquals("http://example.org/tours/castle", decode(plain));

		// The first check box puts the code over the background image.
		SwingUtilities.invokeAndWait(() -> first(g.getContentPane(), JCheckBox.class).setSelected(true));
		BufferedImage image = export(g, tmp.newFile("image.png"));
		BufferedImage bg = ImageIO.read(QRGenerator.class.getResource("qrbackground.png"));
		assertEquals(bg.getWidth(), image.getWidth());
		// The export keeps the background's width and its corner pixel, yet still decodes to the
		// same location.
		assertEquals(bg.getRGB(0, 0), image.getRGB(0, 0));
		assertEquals("http://example.org/tours/castle", decode(image));
		SwingUtilities.invokeAndWait(() -> g.dispose());
	}

	@Test
	public void qrCreatorGridIsTheSymbolNotItsMirror() throws Exception {
		DAROItem item = new DAROItem("", "", "", DAROItem.ServerType.WEB, "http://example.org/x", null, 1.0f,
				DAROItem.ItemType.POSTER, "", -1, null, null, null);
		// create's result goes straight to ZXing's grid decoder with no image in between, so its
		// orientation must match the symbol.
		DecoderResult r = new Decoder().decode(QRCreator.create(item));
		assertEquals("http://example.org/x", r.getText());
		assertNull(r.getOther()); // set only when the decoder had to mirror the grid
	}

	@Test
	public void qrParserReadsALocationAndALocationWithAnItem() throws Exception {
		// A code holding only a location yields srcArgs with /Manifest.xml appended.
		assertEquals("http://example.org/t/Manifest.xml", QRParser.parse("http://example.org/t".getBytes("ISO-8859-1")).srcArgs);

		DAROItem item = new DAROItem("tag", "Title", "Author", DAROItem.ServerType.WEB, "http://example.org/t/Manifest.xml",
				null, 1.5f, DAROItem.ItemType.POSTER, "a comment", 1234, null, null, null);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The item form of a code is the location, a newline, then the Base64 of the gzipped item
		// text in ISO-8859-1.
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(item.toString().getBytes("ISO-8859-1"));
		gz.close();
		String code = "http://example.org/t\n" + Base64.getEncoder().encodeToString(bos.toByteArray());
		DAROItem read = QRParser.parse(code.getBytes("ISO-8859-1"));
		// Items are compared by their text, so every field that toString writes must survive the
		// parse.
		assertEquals(item.toString(), read.toString());
	}

	@Test
	public void qrParserReadsALocationEndingInANewline() throws Exception {
		// A trailing newline with nothing after it is still read as a plain location.
		assertEquals("http://example.org/t/Manifest.xml", QRParser.parse("http://example.org/t\n".getBytes("ISO-8859-1")).srcArgs);
	}

	@Test
	public void deserializedItemWritesItsTextWithUnknownServerType() throws Exception {
		DAROItem item = new DAROItem("tag", "Title", "Author", DAROItem.ServerType.WEB, "http://example.org/t/Manifest.xml",
				null, 1.5f, DAROItem.ItemType.POSTER, "a comment", 1234, null, null, null);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(item);
		out.close();
		// Java serialization round trip of the item.
		DAROItem restored = (DAROItem)new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
		// Writing the restored item as text and parsing that text gives the UNKNOWN server type,
		// not WEB.
		assertEquals(DAROItem.ServerType.UNKNOWN, DAROItem.parse(restored.toString()).srcType);
	}

	@Test
	public void stateCalculatorShowsMediaStateOrDashes() throws Exception {
		final StateCalculator c = new StateCalculator(null);
		SwingUtilities.invokeAndWait(() -> {
			// Choosing the media kind makes the playing box and the position field count toward
			// the state.
			c.cb.setSelectedItem("audioContent/videoContent");
			c.box_playing.setSelected(true);
			c.text_mediapos.setText("1500");
		});
		// The state field is updated as the inputs change, so it is already set when invokeAndWait
		// returns.
		assertEquals("12884903388", c.text_state.getText());
		SwingUtilities.invokeAndWait(() -> c.text_mediapos.setText("soon"));
		// A position that is not a number leaves three dashes instead of a state.
		assertEquals("---", c.text_state.getText());
		SwingUtilities.invokeAndWait(() -> c.dispose());
	}
}
