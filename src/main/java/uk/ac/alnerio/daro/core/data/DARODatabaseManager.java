/*
 * Keeps one SQLite store behind a lazily created shared manager. The store holds two tables: site
 * rows and cache rows. Site rows are keyed by a URI string and hold a caching directory, item
 * metadata, preview bytes and insert time. Cache rows link a source URI and a directory to a
 * cached file name, a timestamp and a size. The nested schema class builds CREATE and DROP
 * statements from column constants, and the open helper runs them on first creation; on any
 * version change, up or down, it drops and recreates both tables, so all stored rows are lost.
 * Updates are a delete followed by an insert, and reads run parameterised queries and rebuild a
 * DAROItem or CachedFile from the first matching row.
 */
package uk.ac.alnerio.daro.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.ac.alnerio.daro.core.manifest.DAROItem;
import uk.ac.alnerio.daro.plugin.renderer.MBitmap;

/**
 * Provides access to well-defined set of routines for accessing an Android SQLite database.
 */
public class DARODatabaseManager
{
	/**
	 * The single shared instance. getInstance sets it on first use and nothing in this class
	 * clears it.
	 */
	static private DARODatabaseManager dbm = null;

	/**
	 * Owns the connection to the "DARO" database. Some methods ask it for a database directly,
	 * while others use the two handles cached below.
	 */
	private DARODatabaseHelper dbHelper;
	/**
	 * Opened once in the constructor and returned by getReadableDatabase, which getSiteCacheFolder
	 * and getSiteEntry use.
	 */
	private SQLiteDatabase readableDatabase = null;
	/**
	 * Opened once in the constructor and returned by getWritableDatabase, which the delete methods
	 * use.
	 */
	private SQLiteDatabase writableDatabase = null;

	/**
	 * Private so instances come only from getInstance. Asking the helper for both handles here
	 * makes SQLiteOpenHelper create or upgrade the database during the first getInstance call, not
	 * during a later query.
	 */
	private DARODatabaseManager(Context context)
	{
		dbHelper = new DARODatabaseHelper(context);
		readableDatabase = dbHelper.getReadableDatabase();
		writableDatabase = dbHelper.getWritableDatabase();

	}

	/**
	 * Returns the shared manager, creating it on first use.
	 * @param context
	 * @return
	 */
	static public DARODatabaseManager getInstance(Context context)
	{
		// Once dbm is set, the context passed on later calls is ignored.
		if (dbm == null)
			dbm = new DARODatabaseManager (context);
		return dbm;
	}

	/**
	 * Defines the tables used in the creation of the DARO Database
	 */
	public static final class DARODB
	{
		private DARODB() {} // Prevents instantiation

		// Database details
		static public String DATABASE_NAME = "DARO";
		/**
		 * SQLiteOpenHelper compares this number with the one stored in the file. Any difference
		 * calls onUpgrade or onDowngrade, and both reset every table. Changing the schema
		 * therefore needs a new number and throws away existing bookmarks and cache records.
		 */
		public static final int DATABASE_VERSION = 20130911;

		// Data types
		private static final String TEXT_TYPE = " TEXT";
		/**
		 * Each type fragment begins with a space so it can be appended straight after a column
		 * name when the CREATE statements are built.
		 */
		private static final String FLOAT_TYPE = " FLOAT";
		private static final String TIME_TYPE = " TIMESTAMP";
		private static final String INTEGER_TYPE = " INTEGER";
		private static final String IMAGE_TYPE = " BLOB";

		// Table Create and Delete Statements
		static private final String[] SQL_CREATE_DB =
			{ DARODB.DAROSiteTable.SQL_CREATE_TABLE, DARODB.DAROCacheTable.SQL_CREATE_TABLE
			};
		/**
		 * Run in this order by resetDatabase. Each statement uses IF EXISTS, so a table that is
		 * missing does not stop the reset.
		 */
		static private final String[] SQL_DELETE_DB =
			{ DARODB.DAROSiteTable.SQL_DELETE_TABLE, DARODB.DAROCacheTable.SQL_DELETE_TABLE
			};

		/**
		 * Site table provides caching directory and last-updated timestamp linked to a URI
		 */
		public static final class DAROSiteTable
		{
			// Table name
			public static final String TABLE_NAME = "Bookmarks";

			// Columns names
			public static final String COLUMN_NAME_URI = "key";
			/**
			 * The key column is declared PRIMARY KEY below, so there is at most one row per key
			 * string.
			 */
			public static final String COLUMN_TYPE_URI = TEXT_TYPE;

			public static final String COLUMN_NAME_DIR = "cacheDir";
			public static final String COLUMN_TYPE_DIR = TEXT_TYPE;

			/**
			 * SQLite stores this as text written by SimpleDateFormat in addSiteEntry. No code in
			 * this class reads it back.
			 */
			public static final String COLUMN_NAME_TIMESTAMP = "lastTouched";
			public static final String COLUMN_TYPE_TIMESTAMP = TIME_TYPE;

			public static final String COLUMN_NAME_TYPE = "type";
			public static final String COLUMN_TYPE_TYPE = TEXT_TYPE;

			/**
			 * Holds the bytes returned by the item's MBitmap, and getSiteEntry wraps them in a new
			 * MBitmap. An empty array is stored when no preview bytes were obtained.
			 */
			public static final String COLUMN_NAME_PREVIEW = "preview_image";
			public static final String COLUMN_TYPE_PREVIEW = IMAGE_TYPE;

			/**
			 * Holds the ServerType constant name written by addSiteEntry ("WEB", "HTTP", "FTP",
			 * "SQL", "ASSET" or "UNKNOWN"). getSiteEntry maps these names back to constants.
			 */
			public static final String COLUMN_NAME_SERVERTYPE = "servertype";
			public static final String COLUMN_TYPE_SERVERTYPE = TEXT_TYPE;

			/**
			 * Holds item.srcArgs as given. WEB rows also use this value as their key.
			 */
			public static final String COLUMN_NAME_SERVERARGS = "serverargs";
			public static final String COLUMN_TYPE_SERVERARGS = TEXT_TYPE;

			/**
			 * Written from the item's version and read back with Cursor.getFloat.
			 */
			public static final String COLUMN_NAME_VERSION = "version";
			public static final String COLUMN_TYPE_VERSION = FLOAT_TYPE;

			public static final String COLUMN_NAME_TITLE = "title";
			public static final String COLUMN_TYPE_TITLE = TEXT_TYPE;

			public static final String COLUMN_NAME_AUTHOR = "author";
			public static final String COLUMN_TYPE_AUTHOR = TEXT_TYPE;

			public static final String COLUMN_NAME_COMMENT = "comment";
			public static final String COLUMN_TYPE_COMMENT = TEXT_TYPE;

			/**
			 * Stored as given and passed back as the last DAROItem constructor argument.
			 */
			public static final String COLUMN_NAME_PREF_PLUGIN = "preferredPlugin";
			public static final String COLUMN_TYPE_PREF_PLUGIN = TEXT_TYPE;

			// DB Utilities
			private static final String COMMA_SEP = ",";

			// Create table SQL statement
			public static final String SQL_CREATE_TABLE = "CREATE TABLE " +
					TABLE_NAME +
					" (" +
					COLUMN_NAME_URI + COLUMN_TYPE_URI + " PRIMARY KEY" + COMMA_SEP +
					COLUMN_NAME_DIR + COLUMN_TYPE_DIR + COMMA_SEP +
					COLUMN_NAME_TIMESTAMP + COLUMN_TYPE_TIMESTAMP + COMMA_SEP +
					COLUMN_NAME_TYPE + COLUMN_TYPE_TYPE + COMMA_SEP +
					COLUMN_NAME_PREVIEW + COLUMN_TYPE_PREVIEW + COMMA_SEP +
					COLUMN_NAME_SERVERTYPE + COLUMN_TYPE_SERVERTYPE + COMMA_SEP +
					COLUMN_NAME_SERVERARGS + COLUMN_TYPE_SERVERARGS + COMMA_SEP +
					COLUMN_NAME_VERSION + COLUMN_TYPE_VERSION + COMMA_SEP +
					COLUMN_NAME_TITLE + COLUMN_TYPE_TITLE + COMMA_SEP +
					COLUMN_NAME_AUTHOR + COLUMN_TYPE_AUTHOR + COMMA_SEP +
					COLUMN_NAME_PREF_PLUGIN + COLUMN_TYPE_PREF_PLUGIN + COMMA_SEP +
					COLUMN_NAME_COMMENT + COLUMN_TYPE_COMMENT +
					" )";

			// Delete table SQL statement
			public static final String SQL_DELETE_TABLE =
					"DROP TABLE IF EXISTS " + TABLE_NAME;

			/**
			 * Private constructor: the class only holds constants.
			 */
			private DAROSiteTable() {}
		}

		/**
		 * Cache table links cached files to their source URI and caching directory
		 */
		public static final class DAROCacheTable
		{
			// Table name
			public static final String TABLE_NAME = "Cache";

			// Columns names
			public static final String COLUMN_NAME_CACHED = "cacheFile";
			/**
			 * Holds only the file name. getCacheEntry rebuilds the full path by joining it to the
			 * directory column.
			 */
			public static final String COLUMN_TYPE_CACHED = TEXT_TYPE;

			public static final String COLUMN_NAME_DIR = "cacheDir";
			public static final String COLUMN_TYPE_DIR = TEXT_TYPE;

			/**
			 * URI and cacheDir together form the primary key, so one source URI can be cached once
			 * in each directory. A second insert for the same pair fails, which is why
			 * updateCacheEntry deletes the row first.
			 */
			public static final String COLUMN_NAME_URI = "URI";
			public static final String COLUMN_TYPE_URI = TEXT_TYPE;

			public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
			public static final String COLUMN_TYPE_TIMESTAMP = TIME_TYPE;

			/**
			 * Read back with Cursor.getInt.
			 */
			public static final String COLUMN_NAME_SIZE = "size";
			public static final String COLUMN_TYPE_SIZE = INTEGER_TYPE;

			// DB Utilities
			private static final String COMMA_SEP = ",";

			// Create table SQL statement
			public static final String SQL_CREATE_TABLE = "CREATE TABLE " +
					TABLE_NAME +
					" (" +
					COLUMN_NAME_CACHED + COLUMN_TYPE_CACHED + COMMA_SEP +
					COLUMN_NAME_URI + COLUMN_TYPE_URI + COMMA_SEP +
					COLUMN_NAME_DIR + COLUMN_TYPE_DIR + COMMA_SEP +
					COLUMN_NAME_TIMESTAMP + COLUMN_TYPE_TIMESTAMP + COMMA_SEP +
					COLUMN_NAME_SIZE + COLUMN_TYPE_SIZE + COMMA_SEP +
					"  PRIMARY KEY (" + COLUMN_NAME_URI + COMMA_SEP + COLUMN_NAME_DIR +")" +
					" )";

			// Delete Table SQL statement
			public static final String SQL_DELETE_TABLE =
					"DROP TABLE IF EXISTS " + TABLE_NAME;

			/**
			 * Private constructor: the class only holds constants.
			 */
			private DAROCacheTable() {}
		}
	}

	/**
	 * Helper for creation of SQLite tables
	 */
	private static class DARODatabaseHelper extends SQLiteOpenHelper
	{

		/**
		 * Opens the database named DARODB.DATABASE_NAME with the default cursor factory, at the
		 * version that decides whether onCreate, onUpgrade or onDowngrade runs.
		 */
		private DARODatabaseHelper (Context ctx)
		{
			super (ctx, DARODB.DATABASE_NAME, null, DARODB.DATABASE_VERSION);
		}

		/**
		 * SQLiteOpenHelper calls this only when the database file has no tables yet. resetDatabase
		 * also calls it after dropping the tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Create tables
			for (String SQL_CREATE : DARODB.SQL_CREATE_DB)
			{
				Log.i("DARODatabase", "onCreate:" + SQL_CREATE);
				db.execSQL(SQL_CREATE);
			}
		}

		/**
		 * Every upgrade discards all stored rows instead of migrating them, whatever the two
		 * version numbers are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d("Test", "in onUpgrade. Old is: " + oldVersion + " New is: " + newVersion);
			resetDatabase(db);
		}

		/**
		 * Without this override, SQLiteOpenHelper's default onDowngrade throws. Here a lower
		 * version resets the tables the same way an upgrade does.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.d("Test", "in onDowngrade. Old is: " + oldVersion + " New is: " + newVersion);
			resetDatabase(db);
		}

		/**
		 * Drops both tables and then recreates them empty. Any SQL error propagates to the caller
		 * of onUpgrade or onDowngrade.
		 */
		public void resetDatabase (SQLiteDatabase db) throws SQLException
		{
			// Delete tables
			for (String SQL_DELETE: DARODB.SQL_DELETE_DB)
			{
				db.execSQL(SQL_DELETE);
			}

			// Re-create tables
			onCreate(db);
		}
	}

	/**
	 * Add an entry to the DAROSiteTable which links the DARO server with a caching directory
	 * @param item
	 * @param cacheDir
	 * @throws SQLException
	 */
	public void addSiteEntry(DAROItem item, File cacheDir)
    throws SQLException
	{
		// Obtains the database from the helper rather than the cached field, and writes one row
		// from the item's metadata and the caching directory. If cacheDir is null, an empty
		// directory string is stored; getSiteCacheFolder later turns that into a null folder.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

        /* Create a new map of values, where column names are the keys */
        ContentValues values = new ContentValues();

        /* Add values to bookmarks table */
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_DIR,
                cacheDir != null ? cacheDir.getAbsolutePath() : "");
        // Title, author and comment are copied as they are. A null value becomes SQL NULL.
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_TITLE, item.title);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_AUTHOR, item.author);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_COMMENT, item.comment);
        // Any failure while encoding the preview, including a null preview, stores an empty blob,
        // and a preview file that can't be decoded stores none, so the row is still written.
        try {
        	int maxSize = 512;
            byte[] arr = item.preview.getBytes(maxSize);
        	values.put(DARODB.DAROSiteTable.COLUMN_NAME_PREVIEW,arr);
        }
        catch (Exception e) {
        	Log.e("DARODatabaseManager","could not get byte array for preview!");
            values.put(DARODB.DAROSiteTable.COLUMN_NAME_PREVIEW, new byte[0]);        	
        }
        // key and serverType keep these starting values only if srcType matches none of the cases
        // below. A null srcType makes the switch throw NullPointerException.
        String key="";
        String serverType=null;
    	switch(item.srcType)
		{
    	case WEB:
    		serverType="WEB";
    		// WEB rows are keyed by their source arguments. Every other type is keyed by the
    		// file URI of Manifest.xml inside cacheDir, for example
    		// "file:/x/cache/abc/Manifest.xml".
    		key=item.srcArgs;
    		break;
    	case HTTP:
    		serverType="HTTP";
            // File.toURI resolves the path to an absolute file URI, so a relative or null cacheDir
            // is resolved against the process working directory.
            key=new File(cacheDir,"Manifest.xml").toURI().toString();
            break;
    	case FTP:
    		serverType="FTP";
            key=new File(cacheDir,"Manifest.xml").toURI().toString();
    		break;
    	case SQL:
    		serverType="SQL";
            key=new File(cacheDir,"Manifest.xml").toURI().toString();
    		break;
    	case ASSET:
    		serverType="ASSET";
    		key=new File(cacheDir,"Manifest.xml").toURI().toString();
    		break;
    	case UNKNOWN:
    		serverType="UNKNOWN";
    		key=new File(cacheDir,"Manifest.xml").toURI().toString();
    		break;			
		}
        // This key must equal the one updateSiteEntry computes, or the old row survives and the
        // new insert hits the primary key.
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_URI, key);
	    values.put(DARODB.DAROSiteTable.COLUMN_NAME_SERVERTYPE, serverType);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_SERVERARGS, item.srcArgs);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_VERSION, Float.valueOf(item.version));
        // Maps the item type to the lower-case names that getSiteEntry maps back. A value none of
        // the cases lists leaves type null, which is stored as NULL.
        String type = null;
        switch (item.type)
        {
        case POSTER:
        	type = "poster";
        	break;
        case MODEL:
        	type = "model";
        	break;
        case UNKNOWN:
        	type = "unknown";
        	break;
        }
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_TYPE,type);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_PREF_PLUGIN,item.preferredPlugin);
    	// The pattern has no zone, so the local default time zone is used. getCacheEntry parses
    	// the same pattern for cache rows.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Timestamp ts = new Timestamp(new Date().getTime());
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_TIMESTAMP,sdf.format(ts));
        // SQLiteDatabase.insert catches constraint errors and returns -1 instead of throwing. A
        // key that already exists therefore leaves the old row unchanged, so callers that need to
        // replace a row use updateSiteEntry.
        db.insert(DARODB.DAROSiteTable.TABLE_NAME, "", values);
	}

    /**
     * This stores a placeholder row holding only a key and a directory. Its server type "UNKNOWN"
     * reads back as UNKNOWN.
     */
    public void addSiteEntry(String key, File cacheDir)
            throws SQLException
    {
        // Uses the same insert as the item form, so an existing key keeps its old row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        /* Create a new map of values, where column names are the keys */
        ContentValues values = new ContentValues();

        /* Add values to bookmarks table */
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_DIR,
                cacheDir != null ? cacheDir.getAbsolutePath() : "");
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_TITLE,"");
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_AUTHOR,"");
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_COMMENT,"");
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_PREVIEW, new byte[0]);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_URI, key);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_SERVERTYPE, "UNKNOWN");
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_SERVERARGS, "");
        // Version 0 and type "unknown" read back as 0.0 and ItemType.UNKNOWN in getSiteEntry.
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_VERSION, 0);
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_TYPE,"unknown");
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_PREF_PLUGIN,"");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Timestamp ts = new Timestamp(new Date().getTime());
        values.put(DARODB.DAROSiteTable.COLUMN_NAME_TIMESTAMP,sdf.format(ts));
        db.insert(DARODB.DAROSiteTable.TABLE_NAME, "", values);

        Log.i("DARODatabaseManager", "Cache Folder found for "+key+": "+(cacheDir != null ? cacheDir.getAbsolutePath() : ""));
    }

	/**
	 * Update an entry in the DAROSiteTable which links the DARO server with a caching directory
	 * Attempt to delete any entry for this server and add this in.
	 * @param item
	 * @param cacheDir
	 * @throws SQLException
	 */
	public void updateSiteEntry(DAROItem item, File cacheDir) 
    throws SQLException
	{
		// Derives the key the same way addSiteEntry does: srcArgs for WEB and the Manifest.xml
		// file URI inside cacheDir for every other type.
		String key="";
		if (item.srcType==DAROItem.ServerType.WEB)
			key=item.srcArgs;
		else
			key = new File(cacheDir,"Manifest.xml").toURI().toString();
		// Deleting first lets the insert succeed, since the key is the primary key. The two steps
		// are not in one transaction, so an exception from addSiteEntry leaves no row for the key.
		deleteSiteEntry(key);
	    addSiteEntry(item,cacheDir);		
	}
	
    /**
     * Find the caching directory for a cached site URI
     * @param key
     * @return
     * @throws SQLException
     */
    public File getSiteCacheFolder (String key )
    throws SQLException
    {
        // Uses the handle cached by the constructor.
        SQLiteDatabase db = getReadableDatabase();

        /* Select columns */
        String[] projection = {
                "rowid _id",
                DARODB.DAROSiteTable.COLUMN_NAME_URI,
                DARODB.DAROSiteTable.COLUMN_NAME_DIR};

        /* Where statement */
        String selection = DARODB.DAROSiteTable.COLUMN_NAME_URI + " = ?";

        /* Where values */
        String[] selectionArgs = {key};

        // The "rowid _id" alias is selected but only the directory column is read.
        Cursor cursor = db.query(DARODB.DAROSiteTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);

        // A missing key throws SQLException with no message, whereas getSiteEntry returns null for
        // the same case.
        if (cursor.getCount() < 1) {
            cursor.close();
            Log.e("DARODatabaseManager", "No Cache Folder found for "+key);
            throw new SQLException();
        } else {
            cursor.moveToFirst();
            String dir= cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_DIR));
            File d=null;
            // An empty directory string, as stored when addSiteEntry got a null cacheDir, yields a
            // null File instead of a path.
            if (dir.length()>0)
            	d=new File(dir);
            cursor.close();
            Log.i("DARODatabaseManager", "Cache Folder found for "+key+": "+(d==null?d:d.getAbsolutePath()));
            return d;
        }
    }

    /**
     * Get a SiteEntry from the DAROSiteTable
     * @param key
     * @return
     * @throws SQLException
     */
    public DAROItem getSiteEntry(String key)
    throws SQLException
    {
        // Reads every stored metadata column for the key and rebuilds a DAROItem from them.
        SQLiteDatabase db = getReadableDatabase();

        /* Select columns */
        String[] projection = {
        		"rowid _id", 
        		DARODB.DAROSiteTable.COLUMN_NAME_URI, 
        		DARODB.DAROSiteTable.COLUMN_NAME_PREVIEW, 
        		DARODB.DAROSiteTable.COLUMN_NAME_TITLE, 
        		DARODB.DAROSiteTable.COLUMN_NAME_AUTHOR, 
        		DARODB.DAROSiteTable.COLUMN_NAME_COMMENT,
        		DARODB.DAROSiteTable.COLUMN_NAME_SERVERTYPE,
        		DARODB.DAROSiteTable.COLUMN_NAME_SERVERARGS,
        		DARODB.DAROSiteTable.COLUMN_NAME_VERSION, 
        		DARODB.DAROSiteTable.COLUMN_NAME_TYPE,
        		DARODB.DAROSiteTable.COLUMN_NAME_PREF_PLUGIN
        		};

        /* Where statement */
        String selection = DARODB.DAROSiteTable.COLUMN_NAME_URI + " = ?";

        /* Where values */
        String[] selectionArgs = {key};

        Cursor cursor = db.query(
        			DARODB.DAROSiteTable.TABLE_NAME, 
        			projection, selection, selectionArgs, null, null, null);
        // Returns null when nothing matches.
        if (cursor.isClosed() || cursor.getCount()<1) {
            cursor.close();
            return null;
        } else {

            // Reads only the first row. The key is the primary key, so at most one row can match.
            cursor.moveToFirst();
            DAROItem.ServerType serverType=null;
            String comment = "";

            /* Get preview bitmap */
            byte[] rawData = cursor.getBlob(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_PREVIEW));
            
            /* Get title */
            String title = cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_TITLE));
            
            /* Get author */
            String author = cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_AUTHOR));
            
            /* Get comment */
            comment = cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_COMMENT));
           
            /* Get ServerType */
            String serverTypeStr = cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_SERVERTYPE));
            // Mirrors the server type names written by addSiteEntry. A name outside this set still
            // yields UNKNOWN.
            if(serverTypeStr.equals("SQL"))
            	serverType=DAROItem.ServerType.SQL;
            else if(serverTypeStr.equals("HTTP"))
            	serverType=DAROItem.ServerType.HTTP;
            else if(serverTypeStr.equals("FTP"))
            	serverType=DAROItem.ServerType.FTP;
            else if(serverTypeStr.equals("WEB"))
            	serverType=DAROItem.ServerType.WEB;
            else if(serverTypeStr.equals("ASSET"))
            	serverType=DAROItem.ServerType.ASSET;
            else if(serverTypeStr.equals("UNKNOWN"))
            	serverType=DAROItem.ServerType.UNKNOWN;
            else
            {
            	serverType=DAROItem.ServerType.UNKNOWN;
            	// An unrecognised stored server type is kept by appending it to the comment, for
            	// example "note" becomes "note || FILE".
            	comment = comment + " || "+ serverTypeStr;
            	Log.e("DARODataBaseHelper", "ERROR: no valid serverType");
            }
            
            /* Get ServerArgs */
            String serverArgs = cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_SERVERARGS));

            /* Get Version */
            float version = cursor.getFloat(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_VERSION));

            /* Get type */
            DAROItem.ItemType type=null;
            // Any string other than "poster" or "model", including "unknown", yields
            // ItemType.UNKNOWN.
            String typeStr = cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_TYPE));
            if (typeStr.equals("poster"))
            	type = DAROItem.ItemType.POSTER;
            else if (typeStr.equals("model"))
            	type = DAROItem.ItemType.MODEL;
            else
            	type = DAROItem.ItemType.UNKNOWN;

            /* Get preferred plugin */
            String prefPlugin = cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROSiteTable.COLUMN_NAME_PREF_PLUGIN));
            
            cursor.close();
            
            /* Fix the item id */
            String itemId =null; //empty item id for external items
            // For non-WEB rows the key is a Manifest.xml URI, so the item id is the name of the
            // folder above that file. For example, "file:/x/cache/abc/Manifest.xml" has the parent
            // "file:/x/cache/abc", which gives "abc". WEB rows keep a null id.
            if (serverType != DAROItem.ServerType.WEB)
            {
            	File f=new File(key);
	            itemId = f.getParentFile().getName();
            }

            // The preview is always wrapped in a new MBitmap, even when the stored blob is empty.
            return new DAROItem(
    					itemId,
    					title, 
    					author, 
    					serverType, 
    					serverArgs,
    					new MBitmap(rawData), 
    					version, 
    					type, 
    					comment,
    					-1, //not set yet
    					null, //data is not added to db
    					null, //scripts are not added to db
    					prefPlugin
    					);
        }
    }

    /**
     * Stores the cached file's URI, its name and parent path, its timestamp formatted as text, and
     * its size. An existing (URI, directory) pair makes the insert return -1, so the old row
     * stays.
     */
    public void addCacheEntry (CachedFile cacheFile)
    throws SQLException
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        /* Create a new map of values, where column names are the keys */
        ContentValues values = new ContentValues();

        values.put(DARODB.DAROCacheTable.COLUMN_NAME_URI, cacheFile.uri.toString());
        values.put(DARODB.DAROCacheTable.COLUMN_NAME_CACHED, cacheFile.getName());
        // getCacheEntry looks rows up by cacheDir.getAbsolutePath(), so a row is only found again
        // if this parent path was absolute and written the same way.
        values.put(DARODB.DAROCacheTable.COLUMN_NAME_DIR, cacheFile.getParent());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The timestamp is formatted with milliseconds, so parsing it back in the same time zone
        // returns the same millisecond value.
        values.put(DARODB.DAROCacheTable.COLUMN_NAME_TIMESTAMP, sdf.format(new Timestamp(cacheFile.timestamp)));
        values.put(DARODB.DAROCacheTable.COLUMN_NAME_SIZE, cacheFile.size);

        Log.i("DARODatabaseManager", "addCacheEntry: "+cacheFile.uri.toString()+"|"+cacheFile.getName()+"|"+cacheFile.getParent()+"|"+sdf.format(new Timestamp(cacheFile.timestamp))+"|"+cacheFile.size);
        
        db.insert(DARODB.DAROCacheTable.TABLE_NAME, "", values);
    }

    /**
     * Replaces the row for the file's (URI, directory) pair. deleteCacheEntry must match the pair
     * exactly for addCacheEntry's insert to succeed.
     */
    public void updateCacheEntry (CachedFile cacheFile)
    throws SQLException
    {
    	Log.d("DARODatabaseManager","updateCacheEntry");
    	deleteCacheEntry(cacheFile);
    	addCacheEntry(cacheFile);
    }

    /**
     * Returns the handle opened in the constructor. After finalize has run it is closed.
     */
    public SQLiteDatabase getReadableDatabase()
    {
    	return readableDatabase;
    }

    /**
     * Returns the handle opened in the constructor. After finalize has run it is closed.
     */
    public SQLiteDatabase getWritableDatabase()
    {
    	return writableDatabase;
    }

    /**
     * Looks up the cache row for the URI in the given directory. cacheDir must not be null,
     * because its absolute path is part of the selection.
     */
    public CachedFile getCacheEntry(URI uri, File cacheDir)
    throws SQLException
    {
		Log.d("DARODatabaseManager", "getCacheEntry(" + uri + " " + cacheDir + ")");
    	SQLiteDatabase db = dbHelper.getReadableDatabase();

        /* Select columns */
        String[] projection = {
        		"rowid _id",
                DARODB.DAROCacheTable.COLUMN_NAME_URI,
                DARODB.DAROCacheTable.COLUMN_NAME_CACHED,
        		DARODB.DAROCacheTable.COLUMN_NAME_DIR,
                DARODB.DAROCacheTable.COLUMN_NAME_TIMESTAMP,
        		DARODB.DAROCacheTable.COLUMN_NAME_SIZE};

        /* Where statement */
        String selection = DARODB.DAROCacheTable.COLUMN_NAME_URI
        		+ " = ? AND "
        		+ DARODB.DAROCacheTable.COLUMN_NAME_DIR
        		+ " = ?";

        /* Where values */
        String[] selectionArgs = {uri.toString(), cacheDir.getAbsolutePath()};

        // Both selection arguments are compared as exact strings, so the URI must be formatted the
        // same way it was when the row was stored.
        Cursor cursor = db.query(DARODB.DAROCacheTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);

        // A missing row is reported as null, not as an exception.
        if (cursor.getCount() < 1){
            cursor.close();
            Log.i("DARODatabaseManager", "no entry found in database");
        	return null;
        }	
        
        
       	cursor.moveToFirst();
        
        // Rebuilds the full path from the stored directory and file name.
        File cacheFile = new File(
        		cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROCacheTable.COLUMN_NAME_DIR)),
        		cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROCacheTable.COLUMN_NAME_CACHED)));
        
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        long timestamp;
        // A stored timestamp that does not match the pattern gives a timestamp of 0 instead of
        // failing the lookup.
        try {
			timestamp =
					sdf.parse(cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROCacheTable.COLUMN_NAME_TIMESTAMP))).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("DARODatabaseManager", "Error: something went wrong while parsing timestamp from database: "+cursor.getString(cursor.getColumnIndexOrThrow(DARODB.DAROCacheTable.COLUMN_NAME_TIMESTAMP)));
        	timestamp = 0;
		}
        
        
        int size = cursor.getInt(cursor.getColumnIndexOrThrow(DARODB.DAROCacheTable.COLUMN_NAME_SIZE));
        
        // The result carries the caller's URI object, not one parsed from the stored string.
        CachedFile result = new CachedFile(cacheFile, uri, timestamp, size);
        cursor.close();
        Log.i("DARODatabaseManager", "entry found in database: "+cacheFile);
        return result;
    }
    

    /**
     * Delete a site entry from the database.
     * @param siteURI
     * @throws SQLException
     */
    public void deleteSiteEntry(String siteURI)
	throws SQLException
    {
    	// Deletes the site row whose key equals siteURI and logs whether a row was removed.
    	// String.valueOf turns a null key into the text "null".
    	SQLiteDatabase db = this.getWritableDatabase();
    	String selection = DARODB.DAROSiteTable.COLUMN_NAME_URI + "=?";
    	
    	int del = db.delete(DARODB.DAROSiteTable.TABLE_NAME, selection, new String[] {String.valueOf(siteURI)});
    	if (del > 0)
    		Log.i("DARODataBaseHelper", "site entry for " + siteURI + " deleted");
    	else
    		Log.i("DARODataBaseHelper", "site entry for " + siteURI + " not deleted");
    }
    
    
    
    public void deleteCacheEntry (CachedFile cacheFile)
    throws SQLException
    {
    	Log.d("DARODatabaseManager","deleteCacheEntry");
    	SQLiteDatabase db = this.getWritableDatabase();
    	String selection =
    			DARODB.DAROCacheTable.COLUMN_NAME_URI + "=? AND " +
    			DARODB.DAROCacheTable.COLUMN_NAME_DIR + "=?";

    	// The parent path is compared as a string. String.valueOf turns a null parent into "null",
    	// which matches no row stored with a real directory.
    	int del = db.delete(DARODB.DAROCacheTable.TABLE_NAME, selection,
    			new String[] {cacheFile.uri.toString(), String.valueOf(cacheFile.getParent())});
    	if (del > 0)
    	{
    		Log.i("DARODataBaseHelper", "cache entry for " + cacheFile.uri + " in " + cacheFile.getParent() + " deleted");
    	}
    }

    /**
     * Deletes every cache row whose directory equals cacheDir.toString(). That is the path as
     * given, so a relative cacheDir will not match rows stored with an absolute parent path.
     */
    public void deleteAllCacheEntriesInFolder(File cacheDir)
    		throws SQLException
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String selection = DARODB.DAROCacheTable.COLUMN_NAME_DIR + "=?";

    	int del = db.delete(DARODB.DAROCacheTable.TABLE_NAME, selection, new String[] {String.valueOf(cacheDir)});
    	if (del > 0)
    		Log.i("DARODataBaseHelper", "cache entries in folder " + cacheDir + " deleted");
    }

    /**
	 * Close the databases
	 */
	@Override
	protected void finalize () throws Throwable
	{
		// Closes both cached handles and then the helper. dbm still refers to the instance, so the
		// garbage collector does not run this while the class stays loaded.
		Log.w ("DARODatabaseManager", "finalize");
		readableDatabase.close();
		writableDatabase.close();
        dbHelper.close();
		super.finalize();
	}
}
