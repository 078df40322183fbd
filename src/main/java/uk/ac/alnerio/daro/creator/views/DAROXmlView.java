package uk.ac.alnerio.daro.creator.views;

import javax.swing.JPanel;

import uk.ac.alnerio.daro.core.manifest.DAROXMLDocument;

/**
 * Base for panels that show a DAROXMLDocument. Reading content or the selection may throw
 * InvalidXMLException.
 */
public abstract class DAROXmlView extends JPanel {
	/**
	 * Sets the content of the view
	 */
	public abstract void setContent(DAROXMLDocument xml);
	
	/**
	 * Returns the content of the view
	 */
	public abstract DAROXMLDocument getContent() throws DAROXMLDocument.InvalidXMLException;

	/**
	 * Returns the selected element of the view
	 */
	public abstract DAROXMLDocument.XMLElement getSelection() throws DAROXMLDocument.InvalidXMLException;

	
	public abstract void update(DAROXMLDocument.XMLElement e);


}
