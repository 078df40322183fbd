/*
 * Holds a named target's geometry and tracking flag; mLostTrackingSince starts at -1.
 */
package uk.ac.alnerio.daro.core.manifest;

public class Target {
	public float[] geometry;

	public String  	name;
	public long 	mLostTrackingSince;
	public boolean 	isTracking;

	public Target(String name, float[] geom) {
		this.geometry = geom;
		this.name = name;
		mLostTrackingSince = -1;
		isTracking = false;
	}
	
}
