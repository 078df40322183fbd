/*
 * Contract for objects that load, unload and reload, reporting success.
 */
package uk.ac.alnerio.daro.core.manifest;

public interface Loadable {
	public boolean load();
	public boolean unload();
	public boolean reload();
}
