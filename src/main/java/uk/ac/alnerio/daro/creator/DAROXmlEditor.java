/*
 * Runs a Swing editor for DARO XML documents: a tree view and a source view share one tabbed pane,
 * with a log pane below them. New, Open and Save build, parse or write a DAROXMLDocument and hand
 * the same document to every view. Switching tabs copies the document and selection from the
 * previously active view into the newly selected one. EditorCacheManager fetches nothing; it
 * checks that referenced local files exist or that http addresses answer, and logs warnings. Parse
 * errors reach the red errorLog stream through MyXMLErrorHandler, and the views call back into the
 * frame through EditorListener.
 */
package uk.ac.alnerio.daro.creator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.SplashScreen;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.httpclient.util.URIUtil;

import uk.ac.alnerio.daro.core.data.CacheManager;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.InvalidXMLException;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLElement.Attribute;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLError;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLErrorHandler;
import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument.XMLPart;
import uk.ac.alnerio.daro.core.manifest.UIElement;
import uk.ac.alnerio.daro.creator.tools.QRGenerator;
import uk.ac.alnerio.daro.creator.tools.StateCalculator;
import uk.ac.alnerio.daro.creator.views.DAROXmlTextPane;
import uk.ac.alnerio.daro.creator.views.DAROXmlTreeView;
import uk.ac.alnerio.daro.creator.views.DAROXmlView;

/**
 * Application frame of the DARO XML editor with a tree view, a source view
 * and a log pane.
 * 
 */
@SuppressWarnings("serial")
public class DAROXmlEditor extends JFrame {
    /**
     * Cache manager used while editing: instead of content it returns a File named "##test##" plus
     * a running counter, and remembers which URI each name was handed out for.
     */
    public static class EditorCacheManager implements CacheManager {
        /**
         * Base for resolving relative references; null for a document that has never been opened
         * from or saved to a file.
         */
        public URI manifest;
        /**
         * Grows by one on each getFile or getFileArchive call, so names run "##test##0",
         * "##test##1", and so on, unique within this instance.
         */
        private long fileCounter = 0;
        
        /**
         * Absolute paths of names handed out by getFileArchive; getURI uses them to recognise
         * members of an archive.
         */
        private Set<String> archives = new HashSet<String>();
        /**
         * Maps the absolute path of each handed-out name to the URI it was requested for; getURI
         * reads it back.
         */
        private HashMap<String,URI> filemap = new HashMap<String, URI>();
        
        public EditorCacheManager(URI manifest) {
            super();
            this.manifest = manifest;
            
        }

        /**
         * The shorter overloads all end in the four-argument getFile, with preserveFilename false
         * and res null as defaults.
         */
        @Override
        public File getFile(URI uri, int priority, boolean preserveFilename) {
            return getFile(uri, priority, preserveFilename,null);
        }

        @Override
        public File getFile(URI uri, int priority) {
            return getFile(uri, priority, false,null);
        }

        @Override
        public void registerContent(File file, UIElement content) {
            
        }

        @Override
        public File getFile(URI uri, int priority, Integer res) {
            return getFile(uri, priority, false, res);
        }

        /**
         * Resolves the URI against the manifest, checks that the target is reachable, and logs a
         * warning if it is not. Only the "file" and "http" schemes are checked; any other scheme
         * passes silently. The returned File is only a name and is not created on disk.
         */
        @Override
        public File getFile(URI uri, int priority, boolean preserveFilename,
                Integer res) {
            // Without a manifest a relative reference has no base, so it is logged and recorded
            // unresolved.
            if ( manifest == null ) {
                warnLog.println("<Warning>: Could not verify file "+uri+". Save manifest at least once to fix relative path.");
            } else {
                // For example, manifest file:/home/u/a.xml and uri img/b.png resolve to
                // file:/home/u/img/b.png; an absolute uri comes back unchanged.
                uri = manifest.resolve(uri);
                
                    if ( uri.getScheme().equals("file") ) {
                        // getPath already decodes the URI's escapes, so '+' and '%' stay as named.
                        if ( ! new File(uri.getPath()).exists() )
                            warnLog.println("<Warning>: Local file "+uri.getPath()+" not found!");
                    } else if (uri.getScheme().equals("http")) {
                        URL url=null;
                        try {
                            url = new URL(uri.toString());
                            // The connection is opened and its input stream requested only to test
                            // reachability. Nothing is read from it, the stream is closed again, and
                            // any failure becomes a logged warning instead of an exception.
                            URLConnection uc = url.openConnection();
                            uc.connect();
                            uc.getInputStream().close();
                        } catch ( MalformedURLException e ) {
                            e.printStackTrace();
                        } catch ( Exception e ) {
                            warnLog.println("Warning: Could not connect to requested URL: "+url);
                        }

                    }
            }
            // The name is relative, so its absolute path, which is the key in filemap, depends on
            // the working directory.
            File result = new File("##test##"+fileCounter);
            fileCounter ++;
            
            // Keyed by absolute path because getURI looks files up the same way.
            filemap.put(result.getAbsolutePath(), uri);
            
            return result;
        }

        /**
         * Returns the URI recorded for the file's absolute path. Failing that, it walks up to the
         * file's top-most ancestor and, if that ancestor is a registered archive, builds
         * "name?archive=ancestor". Example: new File("##test##3", "x.png") has the ancestor
         * "##test##3"; if getFileArchive handed out that name, the result is the encoded absolute
         * path of x.png followed by "?archive=" and the encoded absolute path of "##test##3".
         */
        @Override
        public URI getURI(File file) {
            String name = file.getAbsolutePath();
            if ( filemap.containsKey(name) ) 
                return filemap.get(name);
            // Stays null when the file has no parent; archives.contains(null) is then false and
            // the method returns null.
            String parentPath = null;
            File f=file;
            while ( (f = f.getParentFile()) != null )
                parentPath = f.getAbsolutePath();
            
            try {
                if ( ! archives.contains(parentPath))
                    return null;
                // URIUtil.encodeQuery escapes characters that may not appear unescaped in a URI
                // query, such as spaces, so the URI constructor accepts the path.
                return new URI(URIUtil.encodeQuery(name)+"?archive="+URIUtil.encodeQuery(parentPath));
            } catch ( Exception e ) {
                // Any encoding or syntax failure ends in a null result rather than an exception.
                return null;
            }
        }

        /**
         * Hands out a name the same way as getFile and also marks it as an archive, so that getURI
         * can resolve files beneath it; no reachability check is made here.
         */
        @Override
        public File getFileArchive(URI uri, int priority, String type) {
            File result = new File("##test##"+fileCounter);
            fileCounter ++;
            archives.add(result.getAbsolutePath());
            filemap.put(result.getAbsolutePath(), uri);
            return result;
        }

        
    };
    
    /**
     * Callbacks through which a view drives the frame: selecting the source view, opening the
     * state calculator, clearing the log, and replacing the toolbar and the View and Edit menus.
     */
    public static interface EditorListener {
        public void requestTextEditor();
        public void showStateCalculator();
        public void clearLog();
        public void setToolBar(final JPanel tools);
        public void setViewMenu(final Component[] comps,final boolean isEnabled);
        public void setEditMenu(final Component[] comps,final boolean isEnabled);
    }
    
    /**
     * Gathers errors per XMLPart and echoes each one as a line in the red error log.
     */
    private class MyXMLErrorHandler implements XMLErrorHandler {
        /**
         * One list per part, in the order the errors were reported.
         */
        private Map<XMLPart, List<XMLError>> errors = new HashMap<XMLPart, List<XMLError>>();
        @Override
        public Map<XMLPart, List<XMLError>> getErrors() {
            return errors;
        }

        
        /**
         * Writes lines like "<Error>: image->src | description": the element's name (or the parent
         * element's name for a part that is not an element), then "->attribute" for attribute
         * errors.
         */
        @Override
        public void reportError(XMLPart x, XMLError error) {
            List<XMLError> er = errors.get(x);
            // The first error for a part creates its list; the put below stores it in the map.
            if ( er == null )
                er = new ArrayList<XMLError>();
            er.add(error);
            errorLog.print("<Error>: ");
            if ( x instanceof XMLElement )
                errorLog.print(((XMLElement)x).name);
            else if ( x.parent != null)
                errorLog.print(x.parent.name);
            
            if ( error instanceof Attribute.Error )
                errorLog.print("->"+((Attribute.Error)error).name);
            errorLog.print(" | ");
            errorLog.println(error.description);            
            errors.put(x, er);
        }

        /**
         * open() calls this before parsing so errors of an earlier document do not carry over;
         * save() asks for confirmation while the map is not empty.
         */
        @Override
        public void clear() {
            errors.clear();
        }
        
    }
    
    /**
     * One chooser for opening and saving, so the last directory is kept between the two.
     */
    private final JFileChooser fc = new JFileChooser();

    private JSplitPane mainSplittedPanel = null;
    /**
     * Share of the height given to the tabs when the divider is placed after construction.
     */
    double     mainSplitRatio    = 0.75;

    /**
     * Null for a new document; save() then asks for a target. Save As clears it for the duration
     * of one save.
     */
    private File      currentFile = null;

    /**
     * View whose content counts as current: tab switches copy from it, and save() writes raw text
     * when it is the source view.
     */
    private DAROXmlView activeView = null;
    
    private ConsolePane logPane = null;
    
    private StateCalculator calc = null;
    private QRGenerator qrgen = null;
    
    /**
     * Set in the constructor; EditorCacheManager and MyXMLErrorHandler write here, so they are
     * null until a frame has been built.
     */
    public static PrintStream warnLog;
    public static PrintStream errorLog;
    
    private XMLErrorHandler eH = new MyXMLErrorHandler();
    
    /**
     * Their contents are replaced by the views through EditorListener.setViewMenu and setEditMenu.
     */
    JMenu            viewMenu;
    JMenu            editMenu;
    /**
     * Holds the fixed New, Open and Save buttons and a separator, followed by the toolbar of the
     * current view.
     */
    JPanel           buttonPanel  = new JPanel();
    /**
     * Toolbar of the current view that is in buttonPanel now; it is removed before another is
     * added.
     */
    private JPanel   toolBar      = null;
    
    
    /**
     * Passed to both views as they are created. Its methods use tabbedPane, logPane and the menus,
     * which are assigned later, so callbacks must not run before the constructor has finished.
     */
    private EditorListener editl = new EditorListener() {
        @Override
        public void requestTextEditor() {
            tabbedPane.setSelectedComponent(xmlTextView);
        }

        @Override
        public void clearLog() {
            logPane.clear();
        }
        
        @Override
        public void showStateCalculator() {
            DAROXmlEditor.this.showStateCalculator();
        }

        
        @Override
        public void setViewMenu(final Component[] items, final boolean isEnabled) {
            // Rebuilt on the event thread, whichever thread the view calls from; the final
            // parameters are captured by the Runnable.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // Emptied first so the menu holds exactly the given items.
                    viewMenu.removeAll();
                    for (Component c : items)
                        viewMenu.add(c);
                    viewMenu.setEnabled(isEnabled);
                    viewMenu.revalidate();
                }
            });
        }

        @Override
        public void setEditMenu(final Component[] items, final boolean isEnabled) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    editMenu.removeAll();
                    for (Component c : items)
                        editMenu.add(c);
                    editMenu.setEnabled(isEnabled);
                    editMenu.revalidate();
                }
            });
        }

        @Override
        public void setToolBar(final JPanel tools) {
            // Removing the previous toolbar keeps at most one view toolbar in the panel.
            if ( toolBar != null)
                buttonPanel.remove(toolBar);
            DAROXmlEditor.this.toolBar = tools;
            buttonPanel.add(DAROXmlEditor.this.toolBar);
            // The whole window is revalidated and repainted so the new toolbar gets its layout and
            // appears.
            SwingUtilities.windowForComponent(toolBar).revalidate();
            SwingUtilities.windowForComponent(toolBar).repaint();
        }

    };

    /**
     * Both views start without content; reset(false), run from the constructor's invokeLater,
     * gives them their first document.
     */
    final DAROXmlTextPane        xmlTextView = new DAROXmlTextPane(null,editl);
    final DAROXmlTreeView       xmlTreeView = new DAROXmlTreeView(null,editl);
    final JTabbedPane            tabbedPane    = new JTabbedPane();

    SplashScreen splash;

    /**
     * Replaces the content of every view with a new, empty document whose root holds the mandatory
     * children. When isDirty is true the user is asked first, and anything but "OK" (option
     * index 0), i.e. "Cancel" or closing the dialog, aborts.
     */
    private void reset(boolean isDirty) {
        if (isDirty) {
            String[] options = { "OK", "Cancel" };
            if (JOptionPane
                    .showOptionDialog(
                            DAROXmlEditor.this,
                            "Do you really want to create a new file.\nAll unsaved changes to the current buffer\nwill be lost!",
                            "Warning", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, options,
                            options[0]) != 0)
                return;
        }

        // The new document has no manifest, so relative references in it can only produce warnings
        // until it is saved.
        try {
            DAROXMLDocument d = new DAROXMLDocument(new EditorCacheManager(null), eH, null);
            // Under the tree lock the child list cannot change during iteration; every tab must be
            // a DAROXmlView, or the cast fails.
            synchronized (tabbedPane.getTreeLock()) {
                for (Component c : tabbedPane.getComponents()) {
                    ((DAROXmlView)c).setContent(d);
                }
            }
            // Adds each mandatory child of the root as often as its minimum multiplicity asks; an
            // element with minMultiplicity 2 gets two nodes, one with 0 gets none.
            for ( XMLElement.Element el : d.root.allowed_elements )
                for ( int i=0 ; i< el.minMultiplicity ; i++)
                    d.buildNewNode(d.root, el, true);
            d = new DAROXMLDocument(d.root, d.mDTD,new EditorCacheManager(null), eH, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        ((DAROXmlView)tabbedPane.getSelectedComponent()).update((XMLElement)null);
        // With no current file, the next save asks for a target.
        currentFile = null;
        this.setTitle("DARO XML CreatOR");
    }

    /**
     * Loads a file into all views after an optional unsaved-changes prompt. Anything but "OK"
     * (index 0), i.e. "Cancel" or closing the dialog, aborts.
     */
    public void open(boolean isDirty) {
        if (isDirty) {
            String[] options = { "OK", "Cancel" };
            if (JOptionPane
                    .showOptionDialog(
                            DAROXmlEditor.this,
                            "Do you really want to open a new file.\nAll unsaved changes to the current buffer\nwill be lost!",
                            "Warning", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, options,
                            options[0]) != 0)
                return;
        }
        // Set again on each call because save() reconfigures the same chooser.
        fc.setApproveButtonText("Open");
        fc.setDialogTitle("Open File");
        fc.setFileFilter(new FileNameExtensionFilter("DARO XML(*.xml,*.dxml)","xml","dxml"));
        int returnVal = fc.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            try {
                // InputStreamReader without a charset decodes with the platform default.
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file)));
                StringBuffer text = new StringBuffer();
                String read;
                // readLine drops line endings; a newline is put back only when more input is
                // ready, so "a\nb\n" becomes "a\nb" and "\r\n" becomes "\n".
                while ((read = br.readLine()) != null) {
                    text.append(read);
                    if (br.ready())
                        text.append("\n");
                }
                br.close();
                // Errors from an earlier document must not mix with those of the file being
                // opened.
                eH.clear();
                DAROXMLDocument d = null; 
                try {
                    // Using the file as manifest resolves relative references against the file's
                    // location.
                    d = new DAROXMLDocument(new EditorCacheManager(file.toURI()), eH, null);
                    d.parse(text.toString());
                    
                    synchronized (tabbedPane.getTreeLock()) {
                        for (Component c : tabbedPane.getComponents()) {
                            ((DAROXmlView)c).setContent(d);
                        }
                    }
                    ((DAROXmlView)tabbedPane.getSelectedComponent()).update((XMLElement)null);
                } catch ( Exception e ) {
                    System.err.println(e.getMessage());
                    // If the document could not even be created, nothing is shown and the outer
                    // catch reports "Opening file failed!".
                    if ( d == null )
                        throw new IOException("Could not create new document!");
                    // When parsing fails, the raw text goes into the source view, which becomes
                    // active so the user can correct the XML there.
                    xmlTextView.setRawContent(text.toString());
                    activeView = xmlTextView;
                    tabbedPane.setSelectedComponent(xmlTextView);
                    JOptionPane.showMessageDialog(this, "XML content contains serious syntax errors.");
                }
                // Set even after a failed parse, so a later save writes back to the same file.
                currentFile = file;
                this.setTitle("DARO XML CreatOR - " + file);
            } catch (IOException e1) {
                JOptionPane
                        .showMessageDialog(null, "Opening file failed!");
            }
        }
    }

    /**
     * Saves the selected view's document to currentFile, asking for a target when there is none.
     * The user may keep saving despite minor or serious errors. Anything but "Yes" (index 0),
     * i.e. "No" or closing the dialog, aborts.
     */
    public void save() {
        DAROXMLDocument d = null;
        try {
            // getContent throws InvalidXMLException when the view's content does not parse, for
            // example broken XML in the source view; d then stays null.
            d = ((DAROXmlView)tabbedPane.getSelectedComponent()).getContent(); 
            // Errors gathered while the document was built or parsed count as minor; the user may
            // still save.
            if  ( ! d.eH.getErrors().isEmpty() ) {
                    String[] options = { "Yes", "No" };
                    if ( JOptionPane.showOptionDialog(
                            this,
                            "(Minor) Errors in document detected. Document may not work as intended\n"+
                            "this way. Do you still want to continue saving it?",
                            "Warning", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, options,
                            options[0]) != 0
                        )
                        return;
            }
        } catch ( InvalidXMLException e) {
            String[] options = { "Yes", "No" };
            if ( JOptionPane.showOptionDialog(
                    this,
                    "Serious XML errors detected. Document will not work with\n"+
                    "any browser. Do you still want to continue saving it?",
                    "Error", JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null, options,
                    options[0]) != 0
                )
                return;
        }
        File file = currentFile;
        if (file == null) {
            fc.setApproveButtonText("Save");
            fc.setDialogTitle("Save File");
            fc.setFileFilter(new FileNameExtensionFilter("DARO XML(*.xml,*.dxml)","xml","dxml"));
            // An open dialog whose approve button says "Save"; cancelling aborts the save.
            int returnVal = fc.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                file = fc.getSelectedFile();
            } else {
                return;
            }
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // The source view is saved as typed, so even text that does not parse can be stored;
            // the other views serialise the document.
            if ( activeView == xmlTextView ) {
                String text = xmlTextView.getRawContent(); 
                // PrintWriter encodes with the platform default charset.
                PrintWriter pr = new PrintWriter(os);
                pr.print(text);
                pr.close();
                // PrintWriter keeps write errors to itself; a failed write must not count as saved.
                if ( pr.checkError() )
                    throw new IOException();
            } else {
                // A null document here means getContent failed outside the source view; it ends up
                // as "Saving file failed!".
                if ( d== null )
                    throw new InvalidXMLException();
                // The cache manager is replaced so that verify checks relative references against
                // the target file.
                d.cm = new EditorCacheManager(file.toURI());
                d.verify();
                d.write(os);
            }
            // Only a completed write makes the target the current file and shows it in the title.
            currentFile = file;
            this.setTitle("DARO XML CreatOR - " + file);
        } catch (Exception e1) {
            JOptionPane.showMessageDialog(null,
                    "Saving file failed!");
        } finally {
            // If the FileOutputStream was never opened, os is null; the exception from close is
            // swallowed as well.
            try {
                os.close();
            } catch (Exception e) {
                //DO NOTHING
            }
        }
    }


    /**
     * Ends the JVM with status 0; used by the Exit menu item and by closing the window.
     */
    public void exit() {
        System.exit(0);
    }

    /**
     * Built on first use and then reused, so repeated calls show the same window.
     */
    public void showStateCalculator () {
        if ( calc == null )
            calc = new StateCalculator(this);
        calc.setVisible(true);
    }
    
    /**
     * Built on first use and then reused, like the state calculator.
     */
    public void showQRGenerator () {
        if ( qrgen == null )
            qrgen = new QRGenerator(this);
        qrgen.setVisible(true);
    }

    /**
     * Helper method to render a frame of the splash screen; currently draws
     * nothing.
     * 
     * @param g the Graphics2D instance of the opened SplashScreen
     * @param frame
     *            int value used to determine the rendered frame. 0 &lt;= i &lt;
     *            100
     */
    static void renderSplashFrame(Graphics2D g, int frame) {
    }

    /**
     * Builds the toolbar, the tabs, the log pane and the menus, drawing splash frames 0 to 80
     * between stages. The first document and the showing of the frame are deferred to the event
     * thread.
     */
    public DAROXmlEditor() throws IOException {
        super("DARO XML CreatOR");
        this.setSize(800, 600);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // If the icon cannot be read, image stays null and the frame keeps the default icon.
        BufferedImage image = null;
        try {
            image = ImageIO.read(DAROXmlEditor.class
                    .getResource("icons/icon.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setIconImage(image);

        // Shows a nice Splashscreen.
        splash = SplashScreen.getSplashScreen();
        Graphics2D g = null;
        if (splash != null) {
            g = splash.createGraphics();
        }
        if (g != null) {
            renderSplashFrame(g, 0);
            splash.update();
        } else {
            System.err.println("No splashscreen");
        }

        tabbedPane.setTabPlacement(SwingConstants.BOTTOM);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Toolbar buttons look flat; the mouse listener shows border and background only while the
        // pointer is over them.
        final JButton newButton = new JButton(new ImageIcon(
                DAROXmlEditor.class.getResource("icons/new.png")));
        newButton.setToolTipText("New");
        newButton.setBorderPainted(false);
        newButton.setOpaque(false);
        newButton.setContentAreaFilled(false);
        newButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                reset(true);
            }

        });
        // Entering turns on border, opacity and content fill; leaving turns them off again.
        newButton.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {
                newButton.setBorderPainted(true);
                newButton.setOpaque(true);
                newButton.setContentAreaFilled(true);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                newButton.setBorderPainted(false);
                newButton.setOpaque(false);
                newButton.setContentAreaFilled(false);

            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

        });
        newButton.setMargin(new Insets(0, 0, 0, 0));
        newButton.setBackground(Color.LIGHT_GRAY);
        // Five-pixel gaps space the buttons in the horizontal box layout.
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(newButton);

        final JButton openButton = new JButton(new ImageIcon(
                DAROXmlEditor.class.getResource("icons/open.png")));
        openButton.setToolTipText("Open");
        openButton.setBorderPainted(false);
        openButton.setOpaque(false);
        openButton.setContentAreaFilled(false);
        openButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                open(true);
            }

        });
        openButton.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {
                openButton.setBorderPainted(true);
                openButton.setOpaque(true);
                openButton.setContentAreaFilled(true);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                openButton.setBorderPainted(false);
                openButton.setOpaque(false);
                openButton.setContentAreaFilled(false);

            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

        });
        openButton.setMargin(new Insets(0, 0, 0, 0));
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(openButton);

        final JButton saveButton = new JButton(new ImageIcon(
                DAROXmlEditor.class.getResource("icons/save.png")));
        saveButton.setToolTipText("Save");
        saveButton.setBorderPainted(false);
        saveButton.setOpaque(false);
        saveButton.setContentAreaFilled(false);
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }

        });
        saveButton.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {
                saveButton.setBorderPainted(true);
                saveButton.setOpaque(true);
                saveButton.setContentAreaFilled(true);

            }

            @Override
            public void mouseExited(MouseEvent e) {
                saveButton.setBorderPainted(false);
                saveButton.setOpaque(false);
                saveButton.setContentAreaFilled(false);

            }

            @Override
            public void mousePressed(MouseEvent e) {

            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

        });
        saveButton.setMargin(new Insets(0, 0, 0, 0));
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(saveButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        // Caps the width at the preferred width while keeping the maximum height, so the box
        // layout stretches the separator vertically only.
        java.awt.Dimension dim = new Dimension(
                separator.getPreferredSize().width,
                separator.getMaximumSize().height);
        separator.setMaximumSize(dim);
        buttonPanel.add(separator);
        if (g != null) {
            renderSplashFrame(g, 20);
            splash.update();
        }

        // Create a panel with a BorderLayout.
        this.getContentPane().setLayout(new BorderLayout());

        this.getContentPane().add(buttonPanel, BorderLayout.NORTH);
        tabbedPane.addTab("Tree View",null,xmlTreeView,"Tree View on XML File");
        tabbedPane.addTab("Source View",null,xmlTextView,"Source View on XML File");
        // Moves content between views on a tab switch. The same view only takes the selection
        // again; a different view gets the old view's document and selection.
        tabbedPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent arg0) {
                DAROXmlView newView = (DAROXmlView) tabbedPane.getSelectedComponent();
                System.out.println("View changed! oldView:"+activeView.getClass()+" newView:"+newView.getClass());
                try {
                    // Reselecting the active view happens after a failed switch, when the catch
                    // below selects the source view again.
                    if ( newView == activeView ) {
                        newView.update(activeView.getSelection());
                    } else {
                        // getContent of the source view parses its text and can throw here.
                        newView.setContent(activeView.getContent());
                        newView.update(activeView.getSelection());
                    }
                    // Set only after a successful handover, so a failed switch leaves the old view
                    // active.
                    activeView = newView;
                } catch (InvalidXMLException e) {
                    // Returns to the source view, where the faulty text can be corrected.
                    tabbedPane.setSelectedComponent(xmlTextView);
                    JOptionPane.showMessageDialog(DAROXmlEditor.this, "XML content contains serious syntax errors. Please fix them first!");
                }
                
            }
        });
        tabbedPane.setSelectedIndex(0);
        if (g != null) {
            renderSplashFrame(g, 40);
            splash.update();
        }
        // Matches the tree tab, the one selected at index 0.
        activeView = xmlTreeView;
        this.logPane = new ConsolePane();
        // Warnings print in black and errors in red, both in the same log pane.
        warnLog = logPane.getStream(Color.black);
        errorLog = logPane.getStream(Color.red);
        // Tabs above, log below; setOneTouchExpandable adds arrows to collapse either side.
        mainSplittedPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabbedPane, logPane);
        mainSplittedPanel.setOneTouchExpandable(true);
        // A resize weight of 0.75 gives three quarters of any extra height to the tabs.
        this.mainSplittedPanel.setResizeWeight(0.75);
        this.getContentPane().add(mainSplittedPanel, BorderLayout.CENTER);

        if (g != null) {
            renderSplashFrame(g, 60);
            splash.update();
        }

        // Make windowListener to handle window events.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        // Set up the menu.
        JMenuBar  menuBar = new JMenuBar();
        JMenu     menu    = new JMenu("File");
        JMenuItem menuItem;

        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);
        // Ctrl+N, Ctrl+O and Ctrl+S trigger the same actions as the toolbar buttons.
        menuItem = new JMenuItem("New", KeyEvent.VK_N);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                java.awt.Event.CTRL_MASK));
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                reset(true);
            }

        });
        menu.add(menuItem);

        menuItem = new JMenuItem("Open File...", KeyEvent.VK_O);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                java.awt.Event.CTRL_MASK));
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                open(true);
            }

        });
        menu.add(menuItem);
        menu.addSeparator();

        menuItem = new JMenuItem("Save", KeyEvent.VK_S);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                java.awt.Event.CTRL_MASK));
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }

        });
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Save As...", KeyEvent.VK_A);
        // Save As uses Ctrl+Shift+S.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                java.awt.Event.CTRL_MASK + java.awt.Event.SHIFT_MASK));
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing currentFile makes save() ask for a target. If the user cancels or the
                // save fails, currentFile is still null and the old file is restored; on success
                // it holds the new file.
                File oldFile = currentFile;
                currentFile = null;
                save();
                if ( currentFile == null)
                    currentFile = oldFile;
            }

        });
        menu.add(menuItem);
        menu.addSeparator();

        menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                exit();
            }

        });
        menu.add(menuItem);
        menuBar.add(menu);
        
        editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);
        menuBar.add(editMenu);

        viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);
        menuBar.add(viewMenu);
        
        menu = new JMenu("Tools");
        menu.setMnemonic(KeyEvent.VK_T);
        menuBar.add(menu);
        
        menuItem = new JMenuItem("State Calculator",new ImageIcon(
                DAROXmlEditor.class.getResource("icons/stateCalc.png")));
        menuItem.setMnemonic(KeyEvent.VK_S);
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                showStateCalculator();
            }

        });
        menu.add(menuItem);
        
        menuItem = new JMenuItem("QR Generator",new ImageIcon(
                DAROXmlEditor.class.getResource("icons/qrgen.png")));
        menuItem.setMnemonic(KeyEvent.VK_Q);
        menuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                showQRGenerator();
            }

        });
        menu.add(menuItem);
        // The glue pushes the About menu to the right end of the menu bar.
        menuBar.add(Box.createHorizontalGlue());
        // The About menu has no items.
        menu = new JMenu("About");
        menu.setMnemonic(KeyEvent.VK_U);
        menuBar.add(menu);

        this.setJMenuBar(menuBar);

        if (g != null) {
            renderSplashFrame(g, 80);
            splash.update();
        }

        this.setLocationRelativeTo(null);
        this.setResizable(true);
        // Runs after the constructor: places the divider, gives every view an empty document
        // without asking, shows the frame and closes the splash.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                mainSplittedPanel.setDividerLocation(mainSplitRatio);  
                reset(false);
                DAROXmlEditor.this.setVisible(true);
                try {
                    // close throws IllegalStateException if the splash screen has already closed,
                    // which the catch absorbs.
                    if ( splash != null )
                        splash.close();
                } catch ( IllegalStateException e) {
                    // splash screen may automatically close
                }
            }
            
        });
    }

    /**
     * The main method creates the DAROXmlEditor application.
     * 
     * @throws InvalidXMLException 
     */
    public static void main(final String[] args) throws FileNotFoundException, InvalidXMLException, IOException {

        // what version
        System.out.println("This is the DARO CreatOR v0.1");

        // use the Metal look and feel if available
        try {
            // If Metal cannot be set, the default look and feel stays.
            UIManager
                    .setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } catch (Exception e) {
            // DO NOTHING
        }

        // The frame shows itself on the event thread once its first document is set. Showing it
        // from this thread as well deadlocked with that event thread's logging (AWT tree lock).
        new DAROXmlEditor();
    }
}
