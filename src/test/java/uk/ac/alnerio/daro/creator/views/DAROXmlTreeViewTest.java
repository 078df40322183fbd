/*
 * Drives the XML editor's tree view on the Swing event thread, acting as a user would. Each test
 * starts the editor and reads the tree's shown rows as element names. It then selects rows and
 * clicks menu items, and checks the tree, the attribute table, the menus and the document the view
 * writes out. Each change goes through onEdt, which runs it and then lets the events it queued
 * run, so later reads see the updated rows. The first test opens a manifest from a temporary file
 * through the real file chooser; the second works on the document the editor builds at startup.
 */
package uk.ac.alnerio.daro.creator.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement;
import uk.ac.alnerio.daro.creator.DAROXmlEditor;

/** The tree view inside the editor (run under a display, e.g. xvfb-run). */
public class DAROXmlTreeViewTest {
	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards; the first test writes its
	 * manifest file into it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both are set by start(): view is the first DAROXmlTreeView found under the editor's frame.
	 */
	private DAROXmlEditor editor;
	private DAROXmlTreeView view;

	/**
	 * One meta, and one environment whose contents hold two imageContent elements but which has no
	 * targets. The first test relies on the missing targets being marked and on the second image
	 * being there to remove.
	 */
	private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<!DOCTYPE manifest PUBLIC \"-//MLabs//DAROXML 1.0//EN\">\n<manifest>\n<meta title=\"Old\"/>\n"
			+ "<environment name=\"e\">\n<contents>\n<imageContent src=\"a.png\"/>\n<imageContent src=\"b.png\"/>\n"
			+ "</contents>\n</environment>\n</manifest>";

	/** Starts the editor as main does and waits for its startup document. */
	private void start() throws Exception {
		// The constructor must run on the event thread; its checked exception is rewrapped because
		// a Runnable cannot throw it, and invokeAndWait then reports it to the test.
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor = new DAROXmlEditor();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Lets the events queued by the constructor, such as loading the startup document, run
		// before the view is searched for.
		flush();
		view = find(editor, DAROXmlTreeView.class);
	}

	/**
	 * invokeAndWait returns only after everything queued before it has run, so three empty rounds
	 * also let events posted by those events run, up to two levels deep.
	 */
	private static void flush() throws Exception {
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Depth-first and pre-order: a child is checked before its own subtree, and its whole subtree
	 * before the next sibling. Returns null when no component of the type exists.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	private void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		flush();
	}

	/** Opens f through File > Open: the file dialog is approved once it shows. */
	private void open(File f) throws Exception {
		// The chooser keeps editor.open from returning until it closes, so a second thread polls
		// every 50 ms for a showing dialog that holds a JFileChooser. It then approves the chooser
		// through invokeLater, which the dialog's event loop still dispatches.
		new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JFileChooser.class) != null) {
						JFileChooser fc = find((JDialog) w, JFileChooser.class);
						SwingUtilities.invokeLater(() -> {
							fc.setSelectedFile(f);
							fc.approveSelection();
						});
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the polling without approving anything.
					return;
				}
			}
		}).start();
		// The poller is started first so that it is already running when the dialog appears.
		onEdt(() -> editor.open(false));
	}

	/**
	 * Counts only the rows getRowCount reports, so elements inside collapsed subtrees are left
	 * out; names come in display order.
	 */
	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.tree.getRowCount(); i++)
			names.add(element(i).name);
		return names;
	}

	/**
	 * The cast assumes the tree's nodes are DefaultMutableTreeNode objects whose user objects are
	 * XMLElement; any other node type fails here.
	 */
	private XMLElement element(int row) {
		return (XMLElement) ((javax.swing.tree.DefaultMutableTreeNode) view.tree.getPathForRow(row).getLastPathComponent()).getUserObject();
	}

	/** Selects the first (n = 0) or last row showing name, as a click does. */
	private void select(String name, int n) throws Exception {
		// For any n other than 0 the last match is taken; with two imageContent rows, n = 1 picks
		// the second. A name that is not shown gives index -1.
		onEdt(() -> view.tree.setSelectionRow(n == 0 ? rows().indexOf(name) : rows().lastIndexOf(name)));
	}

	/**
	 * Renders the row as unselected, expanded, not a leaf and without focus, so selection colours
	 * cannot hide the red mark on the first row showing the name.
	 */
	private boolean marked(String name) {
		int row = rows().indexOf(name);
		return view.tree.getCellRenderer().getTreeCellRendererComponent(view.tree, view.tree.getPathForRow(row).getLastPathComponent(),
				false, true, false, row, false).getForeground().equals(Color.red);
	}

	/**
	 * Column 1 holds the attribute name; the tests read the type from column 2, the default from
	 * column 3 and edit the value in column 4. Returns -1 when no row matches.
	 */
	private int attrRow(String name) {
		for (int r = 0; r < view.attrTable.getRowCount(); r++)
			if (name.equals(view.attrTable.getValueAt(r, 1)))
				return r;
		return -1;
	}

	/**
	 * Looks only at the menu's direct items, so entries inside submenus are not found; returns
	 * null when no text matches.
	 */
	private static JMenuItem item(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		return null;
	}

	/**
	 * Serialises the view's current document, edits included, and decodes it as UTF-8 so the tests
	 * can search the text.
	 */
	private String written() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		view.getContent().write(out);
		return out.toString("UTF-8");
	}

	@Test
	public void treeViewBrowsesMarksAndEditsAnOpenedManifest() throws Exception {
		start();
		File f = tmp.newFile("m.xml");
		Files.write(f.toPath(), MANIFEST.getBytes("UTF-8"));
		open(f);
		// After opening, the tree shows every element expanded, with the document node first.
		assertEquals("[#DOCUMENT#, manifest, meta, environment, contents, imageContent, imageContent]", rows().toString());
		// the missing targets are marked
		assertTrue(marked("environment"));
		assertFalse(marked("meta"));

		// Index 1 is the Edit menu and index 2 the View menu, as the items checked below confirm.
		JMenu edit = editor.getJMenuBar().getMenu(1), viewMenu = editor.getJMenuBar().getMenu(2);
		assertSame(view.addMenu, edit.getMenuComponent(0));
		assertTrue(item(edit, "Remove") != null && item(edit, "Verify") != null && item(edit, "State Calculator") != null);
		assertTrue(item(viewMenu, "Source View") != null && item(viewMenu, "Expand All") != null);
		// The tool bar sits in the editor's window but outside the view component itself.
		assertSame(editor, SwingUtilities.getWindowAncestor(view.tools));
		assertFalse(SwingUtilities.isDescendingFrom(view.tools, view));

		// attribute: the table shows type and default, an edit reaches the document
		select("meta", 0);
		// The title attribute has the type Text and an empty default; the value typed into column
		// 4 is the one later written as title="New".
		int title = attrRow("title");
		assertEquals("Text", view.attrTable.getValueAt(title, 2));
		assertEquals("", view.attrTable.getValueAt(title, 3));
		onEdt(() -> view.attrTable.setValueAt("New", title, 4));

		// add the missing targets (with its required target) to the environment; a second contents is not allowed
		select("environment", 0);
		// The environment already has a contents element and only one is allowed, so its Add entry
		// is disabled.
		assertFalse(item(view.addMenu, "contents").isEnabled());
		// Adding targets also creates its required target child; this makes the environment
		// complete, so its mark goes away.
		onEdt(() -> item(view.addMenu, "targets").doClick());
		assertFalse(marked("environment"));
		assertTrue(rows().contains("target"));

		// an invalid value is marked in the table and on its element
		select("imageContent", 0);
		int size = attrRow("size");
		assertEquals("Vec3F", view.attrTable.getValueAt(size, 2));
		// Sets a value that the Vec3F type rejects; the mark shows both on the table cell and on
		// the element in the tree.
		onEdt(() -> view.attrTable.setValueAt("1 2", size, 4));
		assertTrue(marked("imageContent"));
		assertEquals(Color.red, view.attrTable.prepareRenderer(view.attrTable.getCellRenderer(attrRow("size"), 4), attrRow("size"), 4).getForeground());

		// remove the second image through Edit > Remove
		select("imageContent", 1);
		// Remove acts on the current selection, which is the second imageContent, the one with
		// b.png.
		onEdt(() -> item(edit, "Remove").doClick());
		assertEquals(1, rows().stream().filter("imageContent"::equals).count());

		String xml = written();
		assertTrue(xml, xml.contains("<meta title=\"New\"/>"));
		assertTrue(xml, xml.contains("<targets>\n<target/>\n</targets>"));
		assertTrue(xml, xml.contains("size=\"1 2\""));
		assertFalse(xml, xml.contains("b.png"));
		DAROXMLDocument d = view.getContent();
		// The error handler keys its errors by element object; the imageContent that remains still
		// carries the bad size value.
		assertTrue(d.eH.getErrors().containsKey(element(rows().indexOf("imageContent"))));
	}

	@Test
	public void addAndRemoveKeepTheMultiplicityOfTheNewDocument() throws Exception {
		start();
		List<String> rows = rows();
		// The rows are sorted, so only the set of names in the startup document is compared, not
		// their order in the tree.
		Collections.sort(rows);
		assertEquals("[#DOCUMENT#, contents, environment, manifest, meta, target, targets]", rows.toString());
		select("manifest", 0);
		// The manifest already has its one meta, so meta cannot be added, while a tracker is
		// missing and can be.
		assertFalse(item(view.addMenu, "meta").isEnabled());
		assertTrue(item(view.addMenu, "tracker").isEnabled());
		// Remove stays disabled for elements the document requires: the manifest, its only
		// environment, and meta. A second environment can be removed.
		assertFalse(view.removeAction.isEnabled());
		select("environment", 0);
		assertFalse(view.removeAction.isEnabled());
		select("manifest", 0);
		onEdt(() -> item(view.addMenu, "environment").doClick());
		select("environment", 1);
		assertTrue(view.removeAction.isEnabled());
		select("meta", 0);
		assertFalse(view.removeAction.isEnabled());
		// a stateContainer without initState (it is optional) carries no error
		select("contents", 0);
		// Adds a stateContainer to contents; it has no initState, and nothing marks it.
		onEdt(() -> item(view.addMenu, "stateContainer").doClick());
		assertTrue(rows().contains("stateContainer"));
		assertFalse(marked("stateContainer"));
	}
}
