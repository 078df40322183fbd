package uk.ac.alnerio.daro.core.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Provides only zip support (which is part of java) instead of other archive types like tar, 7z,
 * gz, tar.gz, bz2, tar.bz2, ...
 */
public class PackerUtils {
	public static final String ZIP = "zip";
	public static final String TAR = "tar";
	/**
	 * These names are declared, but unpack accepts only ZIP.
	 */
	public static final String tgz = "tgz";
	/**
	 * unpacks an archive file into a folder that replaces the archive at its location.
	 * 
	 * @param archive that should be unpacked
	 * @param type archive type, only {@link #ZIP} is supported
	 * @throws IOException
	 */
	public static void unpack(final File archive, final String type) throws IOException {
		if (type.equals(ZIP)) {
			// Extracting into a fresh sibling folder means the archive is deleted only after unzip
			// succeeds. If unzip throws, the archive is left in place.
			File folder = CachedFile.createRandomFolder(archive.getParentFile());
			try {
				unzip(archive, folder);
			} catch (IOException e) {
				throw e;
			}
			archive.delete();
			// The folder takes the archive's path, so the archive file becomes a directory with
			// the same name.
			FileUtils.moveDirectory(folder, archive);
			return;
		}
		throw new IOException("Archive type '" + type + "' unfortunately not supported (yet)");
	}

	private static void unzip(final File archive, final File destFolder) throws IOException {
		final int BUFFER = 1024;
		byte[] buffer = new byte[BUFFER];
		Log.i("PackerUtils", "unzipping " + archive + " into " + destFolder.getAbsolutePath());
		destFolder.mkdirs();
		// The trailing separator stops a sibling such as "dest2" from passing the prefix check for
		// "dest".
		String destPath = destFolder.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(archive));
		ZipEntry ze = null;

		try {
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				File newFile = new File(destFolder, fileName);
				// skip entries that would end up outside the destination folder
				if (!newFile.getCanonicalPath().startsWith(destPath)) {
					Log.w("PackerUtils", "skipping entry outside target folder: " + fileName);
					continue;
				}
				Log.i("PackerUtils", "extracting: " + newFile.getAbsolutePath());
				// Parent directories are created here because an entry's directories may appear later
				// in the archive, or not at all.
				new File(newFile.getParent()).mkdirs();
				if (ze.isDirectory()) {
					continue;
				}
				FileOutputStream fos = new FileOutputStream(newFile);
				int len = 0;
				try {
					// read returns -1 at the end of the current entry, not at the end of the archive.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				} finally {
					fos.close();
				}
			}
			zis.closeEntry();
		} finally {
			zis.close();
		}
	}
}
