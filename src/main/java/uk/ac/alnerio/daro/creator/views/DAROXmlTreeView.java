/*
 * Shows a DAROXMLDocument as a tree of its elements and a table of the selected element's
 * attributes, and lets the user add and remove elements, edit attribute values and run
 * verification again. update rebuilds the tree through show and then hands this view's actions to
 * the editor's menus and toolbar through the EditorListener. Every edit ends in changed, which
 * drops the document's raw text and composition spans, clears the log, verifies the document and
 * rebuilds the tree with a chosen element selected. A tree selection runs showSelection, which
 * refills the table and the Add menu and decides whether Remove is enabled. Red text comes from
 * the error handler, so it reflects the last verify.
 */
package uk.ac.alnerio.daro.creator.views;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.InvalidXMLException;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement.Attribute;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLError;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLPart;
import uk.ac.alnerio.daro.creator.DAROXmlEditor.EditorListener;

/**
 * Tree view on a DAROXMLDocument: its elements as a tree (text parts are kept but not shown) and
 * the selected element's attributes as a table. Allowed children are added and removed within
 * their multiplicity, and elements and values with errors are shown in red.
 */
@SuppressWarnings("serial")
public class DAROXmlTreeView extends DAROXmlView {
    /**
     * getValueAt's switch, the value renderer and isCellEditable all rely on Value being column 4.
     */
    private static final String[] COLUMNS = { "Group", "Attribute", "Type", "Default", "Value" };

    /**
     * Replaced by setContent without touching the tree; the tree shows the new document on the
     * next update.
     */
    private DAROXMLDocument d;
    private final EditorListener editl;

    /**
     * show builds a new set of nodes on every call, so nodes do not survive a rebuild and a
     * selection is found again by element identity.
     */
    final DefaultTreeModel treeModel = new DefaultTreeModel(null);
    final JTree tree = new JTree(treeModel);
    final AttributeTableModel attrModel = new AttributeTableModel();
    final JTable attrTable = new JTable(attrModel);
    final JMenu addMenu = new JMenu("Add");
    final JPanel tools = new JPanel();

    /**
     * Enabled only when showSelection found that the selected element may be removed; afterwards
     * the parent is selected.
     */
    final Action removeAction = new AbstractAction("Remove") {
        @Override
        public void actionPerformed(ActionEvent e) {
            XMLElement el = getSelection();
            el.parent.elements.remove(el);
            changed(el.parent);
        }
    };

    /**
     * Keeps the current selection and recolours elements and values from the fresh verification
     * result.
     */
    final Action verifyAction = new AbstractAction("Verify") {
        @Override
        public void actionPerformed(ActionEvent e) {
            changed(getSelection());
        }
    };

    final Action textAction = new AbstractAction("Source View") {
        @Override
        public void actionPerformed(ActionEvent e) {
            editl.requestTextEditor();
        }
    };

    final Action stateAction = new AbstractAction("State Calculator") {
        @Override
        public void actionPerformed(ActionEvent e) {
            editl.showStateCalculator();
        }
    };

    final Action expandAction = new AbstractAction("Expand All") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Expanding a row adds its children as rows below it, so getRowCount grows while the
            // loop runs and every nested row is reached.
            for (int i = 0; i < tree.getRowCount(); i++)
                tree.expandRow(i);
        }
    };

    final Action collapseAction = new AbstractAction("Collapse All") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Going from the last row up means collapsing a row never moves rows not yet visited;
            // the loop stops before row 0, so the root stays expanded with its direct children
            // showing.
            for (int i = tree.getRowCount() - 1; i > 0; i--)
                tree.collapseRow(i);
        }
    };

    /**
     * Builds the panels only. The editor creates its views while its own fields are initialised,
     * before the log, the menus and the window exist, so no listener method is called here.
     */
    public DAROXmlTreeView(DAROXMLDocument d, EditorListener editl) {
        this.d = d;
        this.editl = editl;

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel,
                    boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                // Every node holds an XMLElement, because node() creates nodes only for elements.
                XMLElement el = (XMLElement) ((DefaultMutableTreeNode) value).getUserObject();
                setText(el.name);
                String tip = null;
                // Descriptions are joined with " | ", so errors "a" and "b" give "a | b"; any
                // error at all makes tip non-null.
                for (XMLError er : errorsOf(el))
                    tip = (tip == null ? "" : tip + " | ") + er.description;
                // The super call resets the foreground for each row, so only rows with errors stay
                // red even though the renderer is reused.
                if (tip != null)
                    setForeground(Color.red);
                setToolTipText(tip);
                return this;
            }
        });
        // A JTree shows per-cell tooltips only once it is registered with the ToolTipManager; a
        // null tip shows none.
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Keeps the table, the Add menu and the Remove action in step with the tree
                // selection.
                showSelection();
            }
        });

        attrTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        attrTable.getColumnModel().getColumn(4).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                setForeground(attrModel.isValid(row) ? Color.black : Color.red);
                return this;
            }
        });
        // The State Calculator is offered for state values only.
        attrTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int row = attrTable.getSelectedRow();
                // The selected row is -1 when nothing is selected, which disables the action.
                stateAction.setEnabled(row >= 0 && Attribute.State.class.isAssignableFrom(attrModel.attrs.get(row).type));
            }
        });
        // Starts disabled because no table row is selected yet.
        stateAction.setEnabled(false);

        tools.setLayout(new BoxLayout(tools, BoxLayout.X_AXIS));
        // The menus built in update use these same Action objects, so an action enabled or
        // disabled here is enabled or disabled in the menus as well.
        for (Action a : new Action[] { removeAction, verifyAction, textAction, stateAction })
            tools.add(new JButton(a));

        setLayout(new BorderLayout());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(attrTable));
        // The tree takes 40 percent of any extra width and the table takes the rest.
        split.setResizeWeight(0.4);
        add(split, BorderLayout.CENTER);
        // With no tree built yet nothing is selected, so the table is empty and Add and Remove
        // start disabled.
        showSelection();
    }

    @Override
    public void setContent(DAROXMLDocument xml) {
        d = xml;
    }

    /**
     * Verifies the edited document (the log is cleared first) and returns it with its own error
     * handler.
     */
    @Override
    public DAROXMLDocument getContent() throws InvalidXMLException {
        // The log is cleared first, so it shows only the errors from this verification.
        editl.clearLog();
        try {
            d.verify();
        } catch (IOException e) {
            throw new InvalidXMLException(e.getMessage());
        }
        // The same instance is returned because the tree edits it in place.
        return d;
    }

    @Override
    public XMLElement getSelection() {
        TreePath path = tree.getSelectionPath();
        return path == null ? null : (XMLElement) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    /**
     * Shows the document with e selected (none for null) and hands the view's actions to the
     * editor's Edit and View menus and toolbar.
     */
    @Override
    public void update(XMLElement e) {
        // The tree is rebuilt before the menus are handed over, so the enabled states set by
        // showSelection are current.
        show(e);
        editl.setEditMenu(new Component[] { addMenu, new JMenuItem(removeAction), new JPopupMenu.Separator(),
                new JMenuItem(verifyAction), new JMenuItem(stateAction) }, true);
        editl.setViewMenu(new Component[] { new JMenuItem(expandAction), new JMenuItem(collapseAction),
                new JPopupMenu.Separator(), new JMenuItem(textAction) }, true);
        editl.setToolBar(tools);
    }

    private void show(XMLElement e) {
        // A null document gives an empty tree.
        treeModel.setRoot(d == null ? null : node(d.root));
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
        // If e is not in the tree, nothing stays selected; setSelectionPath below fires the
        // selection listener.
        tree.clearSelection();
        if (e != null && treeModel.getRoot() != null) {
            // Nodes are matched by identity, so e must be the same object as one in the document,
            // such as the one passed to changed.
            Enumeration<?> en = ((DefaultMutableTreeNode) treeModel.getRoot()).depthFirstEnumeration();
            while (en.hasMoreElements()) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
                if (n.getUserObject() == e)
                    tree.setSelectionPath(new TreePath(n.getPath()));
            }
        }
        // Called again in case no selection event fired, for example when nothing was selected
        // before and nothing is selected now, so the table and menus still match the rebuilt tree.
        showSelection();
    }

    private DefaultMutableTreeNode node(XMLElement el) {
        // Text parts stay in el.elements but get no node.
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(el);
        for (XMLPart p : el.elements)
            if (p instanceof XMLElement)
                n.add(node((XMLElement) p));
        return n;
    }

    /**
     * Fills the attribute table and the Add menu for the selected element. A child can be added
     * while fewer than its maxMultiplicity (-1: no limit) are present, and the selection removed
     * while more than its minMultiplicity are present.
     */
    private void showSelection() {
        final XMLElement el = getSelection();
        attrModel.show(el);
        addMenu.removeAll();
        addMenu.setEnabled(el != null && !el.allowed_elements.isEmpty());
        // The root has no parent and is never removable; any other element is removable unless a
        // matching rule below says otherwise.
        boolean removable = el != null && el.parent != null;
        if (el != null) {
            for (final XMLElement.Element a : el.allowed_elements) {
                JMenuItem item = new JMenuItem(a.name);
                // With maxMultiplicity 2 and two children of that name present, the item is
                // disabled; -1 keeps it enabled.
                item.setEnabled(a.maxMultiplicity == -1 || count(el, a.name) < a.maxMultiplicity);
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // The new element comes back selected after verification; if building
                            // it throws, the trace is printed and the tree is left as it was.
                            changed(d.buildNewNode(el, a, true));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                addMenu.add(item);
            }
            // When several allowed entries share the name, the last one decides; with
            // minMultiplicity 1, one present child cannot be removed but one of two can, and with
            // no matching entry the element stays removable.
            if (el.parent != null)
                for (XMLElement.Element a : el.parent.allowed_elements)
                    if (a.name.equals(el.name))
                        removable = count(el.parent, el.name) > a.minMultiplicity;
        }
        removeAction.setEnabled(removable);
    }

    /**
     * Counts direct children only; text parts and deeper elements are ignored.
     */
    private static int count(XMLElement parent, String name) {
        int n = 0;
        for (XMLPart p : parent.elements)
            if (p instanceof XMLElement && ((XMLElement) p).name.equals(name))
                n++;
        return n;
    }

    /**
     * The document's text no longer matches its elements, so raw and its spans are dropped. The
     * document is verified again and shown with select selected.
     */
    private void changed(XMLElement select) {
        // The spans in composition point into the old text, so both go; a null raw is what makes
        // the source view write the document out again.
        d.raw = null;
        d.composition.clear();
        editl.clearLog();
        try {
            // A failed verification is only printed; the tree is still rebuilt and shown.
            d.verify();
        } catch (Exception e) {
            e.printStackTrace();
        }
        show(select);
    }

    private List<XMLError> errorsOf(XMLElement el) {
        // Errors are kept per element; an element with none gets an empty list.
        List<XMLError> errors = d.eH.getErrors().get(el);
        return errors == null ? new ArrayList<XMLError>() : errors;
    }

    /**
     * The selected element's allowed attributes, grouped by their key in allowed_attributes.
     */
    class AttributeTableModel extends AbstractTableModel {
        /**
         * The two lists run in parallel, so row i shows groups(i) and attrs(i).
         */
        final List<String> groups = new ArrayList<String>();
        final List<Attribute> attrs = new ArrayList<Attribute>();
        XMLElement el;

        void show(XMLElement e) {
            el = e;
            groups.clear();
            attrs.clear();
            // Rows follow the iteration order of allowed_attributes, with each group's attributes
            // in array order.
            if (e != null)
                for (Map.Entry<String, Attribute[]> g : e.allowed_attributes.entrySet())
                    for (Attribute a : g.getValue()) {
                        groups.add(g.getKey());
                        attrs.add(a);
                    }
            // Makes the JTable ask again for row count and values.
            fireTableDataChanged();
        }

        /**
         * A value is valid when its type's String constructor takes it and verify reported no
         * error for the attribute.
         */
        boolean isValid(int row) {
            Attribute a = attrs.get(row);
            // A reported error on this attribute's name makes the value invalid, whatever its
            // text.
            for (XMLError er : errorsOf(el))
                if (er instanceof Attribute.Error && a.name.equals(((Attribute.Error) er).name))
                    return false;
            try {
                // An absent value is valid; a present one must be accepted by the type's String
                // constructor, and a missing constructor or a rejected value both count as
                // invalid.
                if (el.attributes.get(a.name) != null)
                    a.type.getConstructor(String.class).newInstance(el.attributes.get(a.name));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int getRowCount() {
            return attrs.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            Attribute a = attrs.get(row);
            switch (column) {
            case 0:
                return groups.get(row);
            case 1:
                return a.name;
            case 2:
                return a.type.getSimpleName();
            case 3:
                return a.default_value;
            default:
                // Null when the element has no value for the attribute.
                return el.attributes.get(a.name);
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 4;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // The edited text is stored as is and verified through changed, which also rebuilds
            // the tree and the table with the same element selected.
            el.attributes.put(attrs.get(row).name, (String) value);
            changed(el);
        }
    }
}
