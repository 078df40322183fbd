/*
 * Contract for content that can be frozen and later resumed.
 */
package uk.ac.alnerio.daro.core.manifest;

public interface Playable {
	
	public void freezeContent();
	public void resumeContent();
}
