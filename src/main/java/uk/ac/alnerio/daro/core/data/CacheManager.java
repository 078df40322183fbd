package uk.ac.alnerio.daro.core.data;

import java.io.File;
import java.net.URI;

import uk.ac.alnerio.daro.core.manifest.UIElement;

/**
 * Gives access to files in the DARO-Cache. It also enables to register new
 * content to the files. Any access to DARO assets should ideally be conducted
 * through a CacheManager
 */
public interface CacheManager {
	/**
	 * Requests the file linked to the passed URI and returns the cached file.
	 * 
	 * @param uri
	 *            Should point to remote HTTP target, or simple ContentProvider
	 * @param priority
	 *            download priority
	 * @param forceUpdate
	 *            whether the cached file should be checked for updates
	 * @return The cached file or null
	 */
	File getFile(URI uri, int priority, boolean forceUpdate);

	/**
	 * Similar to {@link CacheManager#getFile(URI, int, boolean)}, with a dummy
	 * resource to be used while the file is loaded.
	 * 
	 * @param uri
	 * @param priority
	 * @param forceUpdate
	 * @param dummyRes
	 * @return The cached file or null
	 */
	File getFile(URI uri, int priority, boolean forceUpdate, Integer dummyRes);

	/**
	 * Requests the file linked to the passed URI and returns the cached file.
	 * 
	 * @param uri
	 *            Should point to remote HTTP target, or simple ContentProvider
	 * @param priority
	 *            download priority
	 * @param dummyRes
	 *            the resource ID for the content that is used while the file
	 *            is loaded
	 * @return The cached file or null
	 */
	File getFile(URI uri, int priority, Integer dummyRes);

	/**
	 * @param uri
	 * @param priority
	 * @return The cached file or null
	 */
	File getFile(URI uri, int priority);

	/**
	 * Requests the archive file linked to the passed URI and returns the
	 * cached file.
	 * 
	 * @param uri
	 *            Should point to remote HTTP target, or simple ContentProvider
	 * @param priority
	 *            download priority
	 * @param archivingScheme
	 *            the type of the archive
	 * @return The cached file or null
	 */
	File getFileArchive(URI uri, int priority, String archivingScheme);

	/**
	 * Registers a UIElement to the downloaded content. Can be used to remember
	 * certain states within a certain resource
	 * 
	 * @param inFile
	 *            the file to be observed
	 * @param el
	 *            the UIElement that represents the state or context to be
	 *            registered
	 */
	void registerContent(File inFile, UIElement el);

	/**
	 * Gets a remote URI from a local file. More precisely: if inFile is a valid
	 * local file, returns the corresponding remote URI from which inFile was
	 * loaded. Otherwise, returns null.
	 * 
	 * @param inFile
	 * @return remote URI from which inFile was downloaded, null if not valid
	 */
	URI getURI(File inFile);
}
