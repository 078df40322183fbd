/*
 * Checked manifest error. Wrapping another exception keeps only its message, not the cause.
 */
package uk.ac.alnerio.daro.core.manifest;

public class InvalidManifestXMLException extends Exception {
	
	private static final long serialVersionUID = 4434345815032815245L;
	
	public InvalidManifestXMLException(Exception e) {
		super(e.getMessage());
	}
	
	public InvalidManifestXMLException(String s) {
		super(s);
	}
}
