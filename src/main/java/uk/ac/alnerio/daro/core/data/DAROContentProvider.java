package uk.ac.alnerio.daro.core.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * This class serves external assets that are required for presentations. It
 * maps those to local files. The main use of the DAROContentProvider is
 * caching of files.
 * 
 * NOTE: This class is only used internally and therefore external use should
 * be avoided.
 * 
 * The preferred way is to use the functions of a CacheManager.
 * 
 * @see CacheManager
 */
public class DAROContentProvider extends ContentProvider implements
		DownloadTask.DownloadListener {
	public static class DAROContentCursor extends AbstractCursor {
		public static final String COLUMN_URI = "uri";
		public static final String COLUMN_SIZE = "size";
		public static final String COLUMN_JOBS = "nJobsActive";

		private String[] uri;
		private long[] size;
		private long nJobsActive;

		public DAROContentCursor(String[] uri, long[] size, long nJobsActive) {
			this.uri = uri;
			this.size = size;
			this.nJobsActive = nJobsActive;
		}

		@Override
		public String[] getColumnNames() {
			return new String[] { COLUMN_URI, COLUMN_SIZE, COLUMN_JOBS };
		}

		@Override
		public int getCount() {
			return uri.length;
		}

		@Override
		public double getDouble(int column) {
			return 0;
		}

		@Override
		public float getFloat(int column) {
			return 0;
		}

		@Override
		public int getInt(int column) {
			return 0;
		}

		@Override
		public long getLong(int column) {
			switch (column) {
			case 2:
				return nJobsActive;
			default:
				return size[mPos];
			}

		}

		@Override
		public short getShort(int column) {
			return 0;
		}

		@Override
		public String getString(int column) {
			return uri[mPos];
		}

		@Override
		public boolean isNull(int column) {
			if (uri[mPos] != null)
				return false;
			else
				return true;
		}

	}

	private static final String BASE_PATH = "cache";
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/todos";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/todo";

	private DARODatabaseManager database;

	public static final int MAX_THREAD = 3;
	
	public static final int MAX_PRIORITY = 10;

	private Map<String, DARODownloadManager> dm;

	public static final String PRE_HC_STOP_DOWNLOADS_CALL = "##call stopDownloads##";

	public static final String ON_CHANGE_URIS = "##onChange URIs##";

	public static final String stopDownloads = "stopDownloads";
	private Map<Uri, Archive> archives;

	public static Uri getContentURI(String authority) {
		return Uri.parse("content://" + authority + "/" + BASE_PATH);

	}

	/**
	 * When the DAROContentProvider is instantiated, it will make sure that the
	 * {@link DARODatabaseManager} is set up and will create the map of
	 * {@link DARODownloadManager} instances
	 */
	@Override
	public boolean onCreate() {
		// database access
		database = DARODatabaseManager.getInstance(getContext());
		dm = new HashMap<String, DARODownloadManager>();
		archives = new HashMap<Uri, Archive>();

		return true;
	}

	private class Archive {
		public File file;
		public String type;

		public Archive(File file, String type) {
			this.file = file;
			this.type = type;
		}
	}

	private void unpackArchive(File file, String type) {
		Log.d("DAROContentManager", "unpackArchive(" + file + "," + type + ")");
		try {
			PackerUtils.unpack(file, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * The URI passed as selection argument for this function can contain the
	 * following parameters: manifest the base uri the source is resolved
	 * against, cacheDir target directory, priority download priority (not
	 * needed when blocking or peeking), blocking download file in blocking
	 * mode, forceUpdate if true then the cached file is checked against the
	 * source and redownloaded if different, archive the archive type of the
	 * source file, preserveFilename keep the source's file name in the cache,
	 * dummy_res raw resource to be used during download, peek only look up
	 * the cache without downloading.
	 * 
	 * @param u
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return a cursor with the cached file, or null
	 */
	@Override
	public Cursor query(Uri u, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		if (selection.equals(PRE_HC_STOP_DOWNLOADS_CALL)) {
			// download management called via query instead of call
			call(stopDownloads, selectionArgs[0], null);
			return null;
		} else if (selection.equals(ON_CHANGE_URIS)) {
			// Does nothing ATM
			return null;
		}

		Log.d("DAROContentProvider", "query: selection: " + selection);
		Uri uri = Uri.parse(selection);
		Log.i("DAROContentProvider",
				"uri: " + uri + " manifest: "
						+ uri.getQueryParameter("manifest") + " manifest: "
						+ Uri.decode(uri.getQueryParameter("manifest")));

		boolean peekOnly = (uri.getQueryParameter("peek") == null) ? false : uri
				.getQueryParameter("peek").equals("true");

		try {
			// decode source path
			URI manifest = new URI(uri.getQueryParameter("manifest"));
			File cacheFolder = new File(uri.getQueryParameter("cacheDir"));
			DARODownloadManager dml = dm.get(uri.getQueryParameter("cacheDir"));
			if (!peekOnly && dml == null) {
				dml = new DARODownloadManager(MAX_THREAD, MAX_PRIORITY, this);
				dm.put(uri.getQueryParameter("cacheDir"), dml);
			}
			Integer dummy_res = (uri.getQueryParameter("dummy_res") == null) ? null
					: Integer.parseInt(uri.getQueryParameter("dummy_res"));

			// Following keywords are given by the uri
			URI sourceUri;
			boolean blocking = uri.getQueryParameter("blocking") == null ? false
					: uri.getQueryParameter("blocking").equals("true");

			Log.d("DAROContentProvider",
					"query -> blocking: " + blocking + " | "
							+ uri.getQueryParameter("blocking"));
			String archive = uri.getQueryParameter("archive");
			if( archive != null ){
				Log.d("DAROContentProvider",
						"query -> archive: " + archive );
			}
			boolean forceUpdate = uri.getQueryParameter("forceUpdate") == null ? false
					: uri.getQueryParameter("forceUpdate").equals("true");
			Log.d("DAROContentProvider",
					"query -> forceUpdate: " + forceUpdate + " | "
							+ uri.getQueryParameter("forceUpdate"));
			boolean preserveFilename = uri.getQueryParameter("preserveFilename") == null ? false
					: uri.getQueryParameter("preserveFilename").equals("true");

			// Download options
			int priority = (blocking || peekOnly) ? 0 : Integer
					.parseInt(uri.getQueryParameter("priority"));

			long checkFileTimeStamp = forceUpdate ? 0 : -1;
			int checkFileSize = -1;

			Log.d("DAROContentProvider", "scheme:"
					+ uri.getScheme()
					+ " auth:"
					+ uri.getAuthority()
					+ " path:"
					+ uri.getPath());

			// A peek without a path only reports the number of active jobs
			if (peekOnly && uri.getPath() == null) {
				return new DAROContentCursor(new String[] {}, new long[] {},
						(dml == null) ? 0 : dml.getnJobs());
			}

			URI uri_ = new URI(uri.getScheme(), uri.getAuthority(),
					uri.getPath(), null, null);
			Log.d("DAROContentProvider", "uri:" + uri_.toString());
			sourceUri = manifest.resolve(uri_);

			// determine whether it is local or remote network access that is to
			// be resolved
			if (sourceUri.getScheme().equals("file")) {
				// local content is resolved in a blocking mode
				CachedFile cachedFile = database.getCacheEntry(sourceUri,
						cacheFolder);
				File d_file = new File(Uri.decode(sourceUri.getPath()));
				if (cachedFile == null) {
					Log.d("DAROContentProvider", "new file to be cached");
					if (peekOnly) {
						cachedFile = new CachedFile(d_file, sourceUri,
								d_file.lastModified(), (int) d_file.length());
					} else {
						// special case -> the file needs to be added to the database
						if (!d_file.exists()) {
							throw new IOException("error: requested file "
									+ d_file.toString() + " (" + sourceUri
									+ ") not found by ContentProvider!");
						}
						cachedFile = new CachedFile(d_file, sourceUri,
								d_file.lastModified(),
								(int) d_file.length());

						assert cachedFile != null;
						database.addCacheEntry(cachedFile);
						// unpack, if required
						if (archive != null)
							unpackArchive(cachedFile, archive);
					}
				} else {
					Log.d("DAROContentProvider", "cached file to be updated");
					if (forceUpdate) {
						boolean timeError = cachedFile.timestamp != -1
								&& d_file.lastModified() != cachedFile.timestamp;
						boolean sizeError = cachedFile.size != -1
								&& (int) d_file.length() != cachedFile.size;
						if (timeError || sizeError) {
							if (peekOnly) {
								cachedFile.size = 0;
							} else {
								cachedFile.size = (int) d_file.length();
								cachedFile.timestamp = d_file.lastModified();
								database.updateCacheEntry(cachedFile);
							}
						}
					}
					// unpack
					if (archive != null)
						unpackArchive(cachedFile, archive);
				}
				Log.d("DAROContentProvider", "end of query");
				return new DAROContentCursor(
						new String[] { cachedFile.getAbsolutePath() },
						new long[] { cachedFile.size },
						(dml == null) ? 0 : dml.getnJobs() // nJobsActive
				);
			} else if (sourceUri.getScheme().equals("http")) {
				Log.d("DAROContentProvider", "HTTP query");
				// remote content is fetched asynchronously unless blocking

				// Request file from the database cache
				CachedFile cachedFile = database.getCacheEntry(sourceUri,
						cacheFolder);
				// the source's current time and size, read from its headers as DownloadTask does,
				// where a peek reports them or a forced update compares them
				if (cachedFile == null ? peekOnly : (forceUpdate || (peekOnly && cachedFile.size == -1))) {
					URLConnection source = new URL(sourceUri.toString()).openConnection();
					checkFileTimeStamp = source.getLastModified();
					checkFileSize = source.getContentLength();
				}
				if (cachedFile == null) {
					// new file to be added to database cache
					Log.d("DAROContentProvider",
							"new file to be cached. peekonly:" + peekOnly
									+ " blocking: " + blocking);
					if (peekOnly) {
						cachedFile = new CachedFile(new File(""), sourceUri,
								-1, checkFileSize);
					} else {
						// Creates a new empty file in the cache folder and returns the cached file
						cachedFile = preserveFilename ? (new CachedFile(
								new File(cacheFolder,
										new File(Uri.decode(sourceUri
												.getPath())).getName()),
								sourceUri, 1, -1))
								: CachedFile.createRandomFile(sourceUri,
										cacheFolder, new File(Uri.decode(sourceUri
											.getPath())).getName(), 1, -1);
						database.addCacheEntry(cachedFile);
						if (archive != null) {
							archives.put(Uri.fromFile(cachedFile),
									new Archive(cachedFile, archive));
						}
						if (blocking) {
							try {
								dml.download(new URL(sourceUri.toString()),
										cachedFile, true);
							} catch (InterruptedException ie) {
								Log.d("DAROContentProvider",
										"could not obtain file - end of query");
								return null;
							}
						} else {
							// It is important, that the dummy-res has been
							// pasted before passing the download

							if (dummy_res != null) {
								copyResource(dummy_res, cachedFile, archive);
							}
							dml.download(new URL(sourceUri.toString()),
									cachedFile, priority, false);

						}
					}
				} else { // Check force Update flag, by timestamp and size
					Log.d("DAROContentProvider", "update cached file "
							+ forceUpdate + " timestamp:" + cachedFile.timestamp
							+ " size:" + cachedFile.size);
					if (cachedFile.size == -1
							|| (forceUpdate // Only if forceUpdate is true
											// then check whether this is the
											// latest entry
									&& ((cachedFile.timestamp != 0 && checkFileTimeStamp != cachedFile.timestamp) 
											|| (checkFileSize != -1 && cachedFile.size != -1 && checkFileSize != cachedFile.size)))) {
						// Warning: cached file will be deleted and newly
						// loaded!
						Log.d("DAROContentProvider",
								"cached file really needs update | blocking:"
										+ blocking);
						if (peekOnly) {
							cachedFile.size = checkFileSize;
						} else {
							if (cachedFile.isDirectory()) {
								FileUtils.deleteDirectory(cachedFile);
							} else {
								cachedFile.delete();
							}
							archives.remove(Uri.fromFile(cachedFile));
							cachedFile.createNewFile();
							if (archive != null) {
								archives.put(Uri.fromFile(cachedFile),
										new Archive(cachedFile, archive));
							}
							if (blocking) {
								try {
									dml.download(new URL(sourceUri.toString()),
											cachedFile, true);
								} catch (InterruptedException ie) {
									Log.d("DAROContentProvider",
											"could not obtain file - end of query");
									return null;
								}
							} else {
								// It is important, that the dummy-res has been
								// pasted before passing the download
								if (dummy_res != null) {
									copyResource(dummy_res, cachedFile, archive);
								}
								dml.download(new URL(sourceUri.toString()),
										cachedFile, priority, true);

							}
						}
					}
				}
				// return a new cursor object containing the cached file
				Log.d("DAROContentProvider", "end of query");
				return new DAROContentCursor(
						new String[] { cachedFile.getAbsolutePath() },
						new long[] { cachedFile.size },
						(dml == null) ? 0 : dml.getnJobs() // nJobsActive
				);
			} else {
				throw new URISyntaxException(uri.toString(),
						"only http protocol supported at the moment.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	protected void copyResource(int dummyres, File targetFile, String archive) {
		try {
			File file = null;
			// delete any existing file
			targetFile.delete();
			if (archive != null) {

				// the placeholder stands in the cached file until the archive arrives
				targetFile.getParentFile().mkdirs();
				file = targetFile;
			} else {
				file = targetFile;
			}
			file.createNewFile();

			// copy resource out to file
			InputStream in = getContext().getResources().openRawResource(
					dummyres);
			FileOutputStream out = new FileOutputStream(file);

			// Transfer bytes from in to out
			byte[] buff = new byte[1024];
			int read = 0;
			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException ioe) {
			Log.w("DAROContentProvider",
					"copyResource: Could not open dest file");
		} catch (Resources.NotFoundException nfe) {
			Log.w("DAROContentProvider",
					"copyResource: could not find res");
		} catch (Exception e) {
			Log.w("DAROContentProvider",
					"copyResource: Something went wrong.");
		}
	}

	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		return 0;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extra) {
		if (method.equals(stopDownloads)) {
			if (dm.get(arg) != null) {
				dm.get(arg).stop();
			} else {
				Log.w("DAROContentProvider",
						"call (stopDownloads) DownloadManager for " + arg
								+ " :" + dm.get(arg));
			}
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		return null;
	}

	@Override
	public void downloadFinished(DownloadTask task) {
		Log.d("DAROContentProvider", "downloadFinished");
		CachedFile result = (CachedFile) task.destination;
		result.timestamp = task.timestamp;
		long tmpsize = task.size;
		if (tmpsize <= Integer.MAX_VALUE)
			result.size = (int) tmpsize;

		database.updateCacheEntry(result);
		// checks for archive status
		Archive ar = archives.get(Uri.fromFile(task.destination));
		if (ar != null) {
			Log.d("DAROContentProvider", "is archive. unpacking ...");
			unpackArchive(ar.file, ar.type);
		}

		Log.i("DAROContentProvider", "Download of " + task.url + " into file "
				+ task.destination + " finished");
		notifyChange(Uri.fromFile(task.destination));
	}

	@Override
	public void downloadFailed(DownloadTask task, Exception e) {
		// remove the cache entry and the partial file
		database.deleteCacheEntry((CachedFile) task.destination);
		archives.remove(Uri.fromFile(task.destination));
		task.destination.delete();
		Log.e("DAROContentProvider", "Download of " + task.url + " into file "
				+ task.destination + " failed!");

	}
}
