/*
 * Swing tests that drive the manifest editor on the event dispatch thread, while the test thread
 * polls for file choosers and option dialogs and answers them. onEdt runs work on that thread and
 * waits for it, and onEdt(() -> null) also serves as a flush that returns once everything queued
 * earlier has run. One test opens, edits, saves and reparses a manifest across the Tree View and
 * Source View, then opens broken XML. Another checks that New asks before it discards a changed
 * document, and the last builds nodes with no window at all. Actions that show a modal dialog are
 * started with invokeLater so the test thread stays free to find and close it.
 */
package uk.ac.alnerio.daro.creator;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.InvalidXMLException;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLPart;

/** The editor on a desktop JVM (under a display, e.g. xvfb-run), with the Log stand-in. */
public class DAROXmlEditorTest {
	/**
	 * The manifest has an escaped ampersand in the title and a pos written with four decimals,
	 * both expected back verbatim after saving. It also has audio and video inside a
	 * stateContainer, which are verified on open.
	 */
	static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<!DOCTYPE manifest PUBLIC \"-//MLabs//DAROXML 1.0//EN\">\n<manifest>\n"
			+ "<meta title=\"Tom &amp; Jerry\" author=\"A\" preview=\"p.png\"/>\n<environment name=\"e\">\n"
			+ "<targets>\n<target name=\"t\"/>\n</targets>\n<contents>\n<stateContainer label=\"sc\" initState=\"1|8589934592|8589934592\">\n"
			+ "<contents>\n<audioContent label=\"au\" src=\"a.mp3\"/>\n<videoContent label=\"vi\" src=\"v.mp4\"/>\n</contents>\n"
			+ "</stateContainer>\n</contents>\n</environment>\n<tour>\n<chapter name=\"c\">\n<onRun>\n"
			+ "<setGeometry ref=\"vi\" pos=\"1.0000 2.0000 3.0000\"/>\n</onRun>\n<onStop/>\n</chapter>\n</tour>\n</manifest>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * FutureTask carries the result back from the event thread. An exception thrown by c surfaces
	 * from get wrapped in an ExecutionException.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	/**
	 * Depth-first search in document order that checks x itself first and returns the first
	 * element with that name, or null when none has it.
	 */
	static XMLElement find(XMLElement x, String name) {
		if (name.equals(x.name))
			return x;
		for (XMLPart p : x.elements)
			if (p instanceof XMLElement && find((XMLElement)p, name) != null)
				return find((XMLElement)p, name);
		return null;
	}

	/**
	 * Same search over a Swing component tree: c first, then its children in order, returning null
	 * if no component is an instance of type.
	 */
	static Component find(Component c, Class<?> type) {
		if (type.isInstance(c))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				if (find(child, type) != null)
					return find(child, type);
		return null;
	}

	/** File > Open, picking f in the editor's file chooser. */
	static void open(final DAROXmlEditor ed, File f) throws Exception {
		// The editor's file chooser is read from its field by reflection, so the test can wait
		// until it shows and then pick a file in it.
		Field fcField = DAROXmlEditor.class.getDeclaredField("fc");
		fcField.setAccessible(true);
		final JFileChooser fc = (JFileChooser)fcField.get(ed);
		// invokeLater, because open shows a modal chooser that would block the caller until it
		// closes.
		SwingUtilities.invokeLater(() -> ed.open(false));
		// Polls every 50 ms with no time limit until the chooser is on screen.
		while (!fc.isShowing())
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
		// The flush returns only after the work queued by the approval, loading the chosen file,
		// has run.
		onEdt(() -> null);
	}

	@Test
	public void opensSwitchesViewsAndSavesWhatItRead() throws Exception {
		File dir = tmp.getRoot(), file = new File(dir, "Manifest.xml");
		for (String s : new String[] {"p.png", "a.mp3", "v.mp4"})
			new File(dir, s).createNewFile();
		Files.write(file.toPath(), MANIFEST.getBytes("UTF-8"));
		final DAROXmlEditor ed = onEdt(() -> new DAROXmlEditor());
		onEdt(() -> null);
		String menus = "";
		for (Component c : ed.getJMenuBar().getComponents())
			menus += c instanceof JMenu ? ((JMenu)c).getText() + " " : "";
		// Menu titles are joined with a trailing space each, so the order of the menus is checked
		// along with their names.
		assertEquals("File Edit View Tools About ", menus);
		assertEquals("Source View", ed.tabbedPane.getTitleAt(1));
		assertNotNull(find(ed.xmlTreeView.getContent().root, "environment"));

		// audio and video in a stateContainer call Log while verifying; setGeometry has pos: no error is logged
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// errorLog is a static field that every later check reads. Autoflush makes each message
		// visible to log.toString at once.
		DAROXmlEditor.errorLog = new PrintStream(log, true);
		open(ed, file);
		// An empty log means opening produced no error output.
		assertEquals("", log.toString());
		DAROXMLDocument opened = ed.xmlTreeView.getContent();

		// an edit in the Tree View's attribute table, then Tree View -> Source View: the edited element's text is selected
		final XMLElement target = find(opened.root, "target");
		onEdt(() -> {
			ed.xmlTreeView.update(target);
			JTable table = (JTable)find(ed.xmlTreeView, JTable.class);
			// In the attribute table, column 1 holds the attribute name and column 4 its value, as
			// used here.
			for (int row = 0; row < table.getRowCount(); row++)
				if ("name".equals(table.getValueAt(row, 1)))
					table.setValueAt("t1", row, 4);
			return null;
		});
		final JTextArea text = (JTextArea)((JScrollPane)ed.xmlTextView.getComponent(0)).getViewport().getView();
		// Selecting target again before switching views makes the Source View select that
		// element's text, which must already show the t1 edit.
		onEdt(() -> { ed.xmlTreeView.update(target); ed.tabbedPane.setSelectedComponent(ed.xmlTextView); return null; });
		assertEquals("<target name=\"t1\"/>", text.getSelectedText());

		// an edit, then the caret in the audioContent: Source View -> Tree View hands both across
		onEdt(() -> {
			// replaceSelection overwrites the selected target text, so the Tree View must pick up
			// t2 when the view changes.
			text.replaceSelection("<target name=\"t2\"/>");
			// The caret is placed three characters into the audioContent start tag, inside that
			// element.
			text.setCaretPosition(text.getText().indexOf("<audioContent") + 3);
			ed.tabbedPane.setSelectedComponent(ed.xmlTreeView);
			return null;
		});
		assertEquals("t2", find(ed.xmlTreeView.getContent().root, "target").attributes.get("name"));
		assertEquals("audioContent", ed.xmlTreeView.getSelection().name);

		// Save writes the document: setGeometry's pos and an escaped '&' come back
		onEdt(() -> { ed.save(); return null; });
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(saved, saved.contains("<setGeometry ref=\"vi\" pos=\"1.0000 2.0000 3.0000\"/>"));
		// The saved text is parsed fresh with the opened document's error handler. The title comes
		// back unescaped, and no errors are recorded.
		DAROXMLDocument again = new DAROXMLDocument(new DAROXmlEditor.EditorCacheManager(file.toURI()), opened.eH, null);
		again.parse(saved);
		assertEquals("Tom & Jerry", again.meta.title);
		assertTrue(again.eH.getErrors().isEmpty());

		// a file with serious syntax errors: its text goes to the Source View, with one message
		File bad = new File(dir, "bad.xml");
		// An unclosed manifest and meta make the text unparsable.
		Files.write(bad.toPath(), "<manifest><meta>".getBytes("UTF-8"));
		open(ed, bad);
		// Forty tries allow up to 2 s for the dialog. The next call, with four tries, checks
		// within 200 ms that no second message follows.
		assertEquals("XML content contains serious syntax errors.", closeMessage(40));
		assertNull(closeMessage(4));
		assertEquals("<manifest><meta>", ed.xmlTextView.getRawContent());
		// getContent must throw InvalidXMLException for this text, while getRawContent still
		// returns it unchanged.
		try {
			ed.xmlTextView.getContent();
			fail();
		} catch (InvalidXMLException e) {
		}
		// leaving the Source View with it: one message, and the user stays with the text
		SwingUtilities.invokeLater(() -> ed.tabbedPane.setSelectedComponent(ed.xmlTreeView));
		assertNotNull(closeMessage(40));
		assertNull(closeMessage(4));
		// The Source View stays selected and keeps the raw text after that message.
		assertSame(ed.xmlTextView, ed.tabbedPane.getSelectedComponent());
		assertEquals("<manifest><meta>", ed.xmlTextView.getRawContent());
		onEdt(() -> { ed.dispose(); return null; });
	}

	/** Closes the message dialog showing (waiting up to tries * 50 ms for one) and returns its message. */
	static String closeMessage(int tries) throws Exception {
		// The sleep sits in the loop's update, so 50 ms pass only after a scan finds no dialog. A
		// dialog is matched when its first content component is a JOptionPane, the form
		// JOptionPane's own dialogs take.
		for (int i = 0; i < tries; i++, Thread.sleep(50))
			for (final Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane) {
					String m = ((JOptionPane)((JDialog)w).getContentPane().getComponent(0)).getMessage().toString();
					// The dialog is disposed on the event thread, then the flush lets the code
					// waiting on that modal dialog continue before the message is returned.
					SwingUtilities.invokeAndWait(() -> w.dispose());
					onEdt(() -> null);
					return m;
				}
		return null;
	}

	/** Answers the option dialog showing (waiting up to 5 s for it) with the given option, or closes its window for null, and returns its message. */
	static String answer(String option) throws Exception {
		// Up to 100 scans, 50 ms apart, about 5 s in all, before the AssertionError below.
		for (int i = 0; i < 100; i++) {
			for (final Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane) {
					final JOptionPane pane = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(() -> {
						// A null option sends WINDOW_CLOSING, as the title bar's close button
						// would. Otherwise setValue chooses the option whose text matches, as a
						// click on that button would.
						if (option == null)
							w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
						else
							pane.setValue(option);
					});
					onEdt(() -> null);
					return pane.getMessage().toString();
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog asked");
	}

	@Test
	public void newAsksBeforeDroppingTheDocument() throws Exception {
		final DAROXmlEditor ed = onEdt(() -> new DAROXmlEditor());
		onEdt(() -> null);
		// The first item of the first menu, File.
		final JMenuItem newItem = ((JMenu)ed.getJMenuBar().getComponent(0)).getItem(0);
		DAROXMLDocument before = ed.xmlTreeView.getContent();
		// Changing an attribute in the document in place is enough for New to report unsaved
		// changes.
		find(before.root, "meta").attributes.put("title", "changed");

		SwingUtilities.invokeLater(() -> newItem.doClick());
		assertTrue(answer("Cancel").contains("unsaved changes"));
		assertSame(before, ed.xmlTreeView.getContent());
		// closing the dialog with its window's close button keeps the document too
		SwingUtilities.invokeLater(() -> newItem.doClick());
		answer(null);
		assertSame(before, ed.xmlTreeView.getContent());

		SwingUtilities.invokeLater(() -> newItem.doClick());
		answer("OK");
		DAROXMLDocument fresh = ed.xmlTreeView.getContent();
		assertNotSame(before, fresh);
		assertNotNull(find(fresh.root, "environment"));
		// The fresh document has an environment but no title in its meta.
		assertNull(find(fresh.root, "meta").attributes.get("title"));
		onEdt(() -> { ed.dispose(); return null; });
	}

	@Test
	public void stateContainerAddedInTheEditorGetsItsContents() throws Exception {
		// The cache manager has no file location and there is no error handler, so the document is
		// built without any editor window.
		DAROXMLDocument d = new DAROXMLDocument(new DAROXmlEditor.EditorCacheManager(null), null, null);
		// Building the manifest node with true also creates its nested elements, including the
		// contents that the next line searches for.
		XMLElement manifest = d.buildNewNode(d.root, new XMLElement.Element("manifest", 1, 1), true);
		// A stateContainer added under contents must receive a contents child of its own.
		XMLElement sc = d.buildNewNode(find(manifest, "contents"), new XMLElement.Element("stateContainer", 0, -1), true);
		assertNotNull(find(sc, "contents"));
	}
}
