package uk.ac.alnerio.daro.core.data;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class CachedFile extends File {

	public URI uri;
	public long timestamp;
	public int size;
	private static final long serialVersionUID = 5607631004019722866L;

	public CachedFile(File file, URI uri, long timestamp, int size) {
		super(file.getAbsolutePath());
		this.uri = uri;
		this.timestamp = timestamp;
		this.size = size;
	}

	/**
	 * Creates a new file with a random name and the given suffix
	 * 
	 * @param uri
	 *            source uri
	 * @param dir
	 *            target directory
	 * @param suffix
	 *            suffix to be used e.g. .jpg
	 * @return
	 */
	public static CachedFile createRandomFile(URI uri, File dir, String suffix,
			long timestamp, int size) throws IOException {
		Log.i("CachedFile", "Trying to create random file in "
				+ dir.getAbsolutePath());
		File inFile = null;
		inFile = File.createTempFile("dcf_", suffix, dir);
		Log.i("CachedFile", "Created random file for " + uri + " :"
				+ inFile.getAbsolutePath());
		return new CachedFile(inFile, uri, timestamp, size);
	}

	public static File createRandomFolder(File cacheDir) throws IOException {
		File out = null;
		try {
			// reserve a unique name, then replace the file by a folder
			out = File.createTempFile("dcf_", ".folder", cacheDir);
		} catch (IOException e) {
			throw new IOException(e);
		}
		out.delete();
		if (!out.mkdirs()) {
			// if directory could not be created:
			throw new IOException("Folder could not be created!");
		}
		Log.i("CachedFile", "Created random folder in " + cacheDir + " :"
				+ out.getAbsolutePath());
		return out;
	}

}
