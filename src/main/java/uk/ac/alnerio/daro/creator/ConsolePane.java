package uk.ac.alnerio.daro.creator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Panel showing text written to its print streams.
 */
public class ConsolePane extends JPanel {

	private static final long serialVersionUID = 9213081450317884871L;
    /**
     * JTextComponent that handles output. 
     */
    private JTextComponent text = null;
    
    /**
     * Document for text.
     */
    private Document doc = null;

    public ConsolePane() {
      setLayout(new BorderLayout());

      /**
       * Create the screen components.
       */
      text = new JTextPane();
      doc = text.getDocument();
      // Read-only, so the pane only shows what is written through the streams.
      text.setEditable(false);
      JScrollPane jsp = new JScrollPane(text);
      add(jsp, BorderLayout.CENTER);
    }

    /**
     * Return a PrintStream writing to this console.
     * @param textColor foreground color for the output text, may be null.
     * @return PrintStream backed by a ConsoleOutputStream.
     */
    public PrintStream getStream(Color textColor) {
    	// Autoflush makes println call flush, which moves the text into the document right away.
    	// No mirror stream is attached.
    	return new PrintStream(new ConsoleOutputStream(textColor, null), true);
    }

    /**
     * Clear any text currently on the JTextComponent.
     */
    public void clear() {
      // Emptying the document also makes the next handleAppend drop any held line separator.
      text.setText("");
    }

	/**
   * ConsoleOutputStream class.
   * Extends ByteArrayOutputStream and completes an OutputStream use in place of
   * System.out or System.err PrintStream's.
   */
  private class ConsoleOutputStream extends ByteArrayOutputStream {

    /**
     * System-specific line separator.
     */
    private final String EOL = System.getProperty("line.separator");

    /**
     * SimpleAttributeSet holding attributes for this OutputStream.
     */
    private SimpleAttributeSet attributes;

    /**
     * Optional PrintStream that output is also written to.
     */
    private PrintStream printStream;

    /**
     * Cache for entered text.
     */
    private StringBuffer buffer = new StringBuffer(80);

    /**
     * Boolean indicating whether this is the first line.
     */
    private boolean isFirstLine;

    /**
     * Create a ConsoleOutputStream.
     * @param textColor foreground color for the output text.
     * @param printStream PrintStream to also write output to.
     */
    public ConsoleOutputStream(Color textColor, PrintStream printStream) {
      // Did we get a text color?
      if (textColor != null) {
        // Create an attribute set for the color and set its attributes.
        attributes = new SimpleAttributeSet();
        StyleConstants.setForeground(attributes, textColor);
      }

      // Save the PrintStream.
      this.printStream = printStream;
      // Lets clearBuffer put a newline before the first write when the document already has text.
      isFirstLine = true;
    }

    /**
     * On flush, create a string from the contents of the internal buffer
     * and append it to the console area.
     * @see java.io.OutputStream#flush()
     */
    public void flush() {
      // Create a string from the ByteArrayOutputStream buffer.
      String message = toString();

      // Nothing to do for empty strings.
      if (message.length() == 0) {
        // Autoflush can call flush with nothing written, and that must not insert anything.
        return;
      }

      handleAppend(message);

      // Clear out the output stream buffer.
      reset();
    }

    /**
     * Append the text to the console. A bare line separator is kept in the
     * buffer and written together with the next message.
     * @param message the text to add to the output.
     */
    private void handleAppend(String message) {
      // Reset the buffer if the document has been cleared.
      if (doc.getLength() == 0) {
    	  // truncate buffer  
    	  buffer.setLength(0);
      }

      // Are we entering a new line?
      if (EOL.equals(message)) {
        // A message that is exactly the separator is held back and written in front of the next
        // message, so the pane does not end with an empty line. A message with text plus separator
        // is written at once.
        buffer.append(message);
      } else {
        // Append and write out the buffer.
        buffer.append(message);
        clearBuffer();
      }
    }

    /**
     * Insert the buffer into the scroll pane.
     */
    private void clearBuffer() {
      // Add the line to the end of the pane.
      // If text is already present, start the first line on a new line.
      if (isFirstLine && doc.getLength() != 0) {
        // Only the first write from this stream gets this newline. Afterwards isFirstLine stays
        // false.
        buffer.insert(0, "\n");
      }
      isFirstLine = false;

      // Get a String from the StringBuffer.
      String line = buffer.toString();

      // Add the buffer to the end of the current document.
      try {
    	int offset = doc.getLength();
        // attributes is null when no color was given, so the default style applies.
        doc.insertString(offset, line, attributes);
        // keep scrollbar at end (trigger auto-scroll)
        text.setCaretPosition(doc.getLength());
      } catch (BadLocationException e) {
      }

      // Did we also specify a PrintStream to write to?
      if (printStream != null) {
        // Mirrors exactly the text that went into the document, including any added newline.
        printStream.print(line);
      }

      // Reset the buffer.
      buffer.setLength(0);
    }
  }
}
