/*
 * Loads an AR manifest through a content provider and exposes its environments, targets, contents,
 * trackers and tour to a renderer by (environment, index) pairs. load() fetches the manifest file
 * through DAROCacheManager. That manager turns each file lookup into a query on the provider named
 * by DCPAuthority and observes the asset folder for changes. Parsing then fills environments,
 * flattens all their contents into one list and records where each environment's contents start.
 * peek() runs a parse through PeekCacheManager, whose peek=true requests sum the reported file
 * sizes into the returned item's size. Most accessors index contents through envContentOffset, so
 * they need a successful load() first; onDestroy() unregisters the observer.
 */
package uk.ac.alnerio.daro.core.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.ac.alnerio.daro.core.manifest.Content;
import uk.ac.alnerio.daro.core.manifest.DAROItem;
import uk.ac.alnerio.daro.core.manifest.Environment;
import uk.ac.alnerio.daro.core.manifest.ImageContent;
import uk.ac.alnerio.daro.core.manifest.InvalidManifestXMLException;
import uk.ac.alnerio.daro.core.manifest.Link;
import uk.ac.alnerio.daro.core.manifest.Loadable;
import uk.ac.alnerio.daro.core.manifest.ManifestXMLParser;
import uk.ac.alnerio.daro.core.manifest.Model;
import uk.ac.alnerio.daro.core.manifest.Playable;
import uk.ac.alnerio.daro.core.manifest.SurfaceTextureContent;
import uk.ac.alnerio.daro.core.manifest.Target;
import uk.ac.alnerio.daro.core.manifest.Tour;
import uk.ac.alnerio.daro.core.manifest.TourMediaPlayer;
import uk.ac.alnerio.daro.core.manifest.TrackerInfo;
import uk.ac.alnerio.daro.core.manifest.UIElement;
import uk.ac.alnerio.daro.plugin.renderer.TextHandler;
import uk.ac.alnerio.daro.plugin.renderer.Texture;

public class DAROContentManager {

    /**
     * Receives notifications addressed by an environment index and a content index within that
     * environment, the same pair the accessors below take.
     */
    public interface DAROContentListener {
        public void onEvent(int env, int i);

        public void contentChanged(int env, int i);
    }

    /**
     * Message what-value sent to the handler given to load() once a peek query reports no active
     * jobs left.
     */
    public static final int DOWNLOADS_FINISHED = 345631;


    /**
     * Return codes of getContentType; the order of its instanceof checks decides which code a
     * content gets.
     */
    private static final int UNKNOWN_CONTENT = -1;
    private static final int IMAGE_CONTENT = 0;
    private static final int MOVIE_CONTENT = 1;
    private static final int MODEL_CONTENT = 2;
    /**
     * Message what-value posted to the tour handler when the tour media player's visibility
     * changes.
     */
    private static final int TMP_VISIBILITY_CHANGED = 123;

    private DAROItem meta = null;
    private List<Environment> environments = new ArrayList<Environment>();
    /**
     * All contents of all environments in one list, environment by environment; a content's index
     * here is also the tag given to its UI event listeners.
     */
    private List<Content> contents = new ArrayList<Content>();

    /**
     * Start index of each environment's contents in contents, plus one end entry, so its length is
     * environments.size()+1; for example, environments with 3 and 2 contents give {0, 3, 5}.
     */
    private int[] envContentOffset = null;

    private Tour mTour = null;

    /**
     * Known trackers keyed by their type string, filled by load(), peek() and getTracker(),
     * cleared by unloadAllContents() and set to null by onDestroy().
     */
    private Map<String, TrackerInfo> trackers = null;

    /**
     * Receives DOWNLOADS_FINISHED from the cache manager and TMP_VISIBILITY_CHANGED from the tour
     * media listener.
     */
    private Handler mTourHandler = null;

    private URI manifest = null;

    private String localisation = null;

    private Context context = null;

    private DAROCacheManager cm = null;

    protected String DCPAuthority;
    /**
     * Cache folder given to load(); stopAllUpdates() hands it to the provider to stop its
     * downloads.
     */
    File assetFolder = null;

    /**
     * Holds the last texture returned by getTexture or getTextureFromFile until releaseTexture()
     * clears it.
     */
    private Texture textureBuffer = null;

    /**
     * Passed unchanged as the forceUpdate parameter of every provider request the cache managers
     * make.
     */
    private boolean forceUpdate;


    /**
     * Serves file requests by querying the content provider. As a ContentObserver on the asset
     * folder's file Uri and its descendants, it also forwards change notifications to registered
     * contents and reports when downloads have finished.
     */
    private class DAROCacheManager extends ContentObserver implements CacheManager {

        private Handler downloadStatusHandler;
        private URI manifest;
        private boolean forceUpdate;
        protected File cacheDir;

        /**
         * Maps a cached file's Uri to the contents that use it, so a change on that Uri can reach
         * them; the lists are Vectors, so adds and the copies taken in onChange don't clash.
         */
        Map<Uri, Collection<Content>> data;

        private DAROCacheManager(URI manifest, File assetFolder, boolean forceUpdate, Handler downloadStatusHandler) {
            // A null Handler makes change callbacks arrive on a binder thread rather than on a
            // looper.
            super(null);
            Log.v("DAROCacheManager", "constructor");
            this.forceUpdate = forceUpdate;
            this.manifest = manifest;
            this.cacheDir = assetFolder;
            this.downloadStatusHandler = downloadStatusHandler;

            // synchronized, as change callbacks read it on a binder thread
            this.data = Collections.synchronizedMap(new HashMap<Uri, Collection<Content>>());
            // Observing the folder Uri with descendants enabled means notifications for any file
            // beneath it reach onChange.
            context.getContentResolver().registerContentObserver(Uri.fromFile(assetFolder), true, this);
        }

        @Override
        protected void finalize() throws Throwable {
            Log.v("DAROCacheManager", "finalizing");
            super.finalize();
        }

        /**
         * Convenience overloads fill preserveFilename with false and dummy_res with null.
         */
        @Override
        public File getFile(URI path, int priority) {
            return getFile(path, priority, false, null);
        }

        @Override
        public File getFile(URI path, int priority, Integer dummy_res) {
            return getFile(path, priority, false, dummy_res);
        }

        /**
         * Notifies every content registered for the changed Uri. Then, when a status handler
         * exists, it asks the provider in peek mode about the same Uri to learn whether any jobs
         * are still running.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("DaroContentManager", "onChange(" + selfChange + "," + uri + ")");

            Collection<Content> values = data.get(uri);
            if (values != null) {
                // a copy, as registerContent may add to the list on another thread meanwhile
                for (Content c : new ArrayList<Content>(values))
                    c.onEvent(0, Content.DATA_CHANGED);
            }


            if (downloadStatusHandler != null) {

                // The request travels in the selection string: the file Uri followed by query
                // parameters naming the manifest, cache folder and forceUpdate flag. Uri.encode
                // keeps their own ':' and '/' characters from breaking the parameter list.
                Cursor c = context.getContentResolver().query(DAROContentProvider.getContentURI(DCPAuthority), null, uri.toString() + "?peek=true" + "&manifest=" + Uri.encode(manifest.toString()) + "&cacheDir=" + Uri.encode(cacheDir.getAbsolutePath()) + "&forceUpdate=" + (forceUpdate ? "true" : "false")
                        , null, null);
                if (c != null) {
                    c.moveToFirst();
                    // A value of 0 in the third column (active jobs) of the peek answer is what
                    // triggers DOWNLOADS_FINISHED; any other value sends nothing.
                    if (c.getLong(2) == 0) {
                        downloadStatusHandler.sendEmptyMessage(DOWNLOADS_FINISHED);
                    }
                    c.close();
                }
            }

            // The base implementation forwards to onChange(boolean), which returns early on API 16
            // and up, so a change isn't handled twice.
            super.onChange(selfChange, uri);
        }


        /**
         * Before API 16 no Uri is delivered, so every registered Uri is treated as changed and the
         * peek query runs once per Uri.
         */
        @Override
        public void onChange(boolean selfChange) {
            Log.d("DaroCacheManager", "onChange(" + selfChange + ")");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.v("DaroCacheManager", "Ingnoring this onChange here");
                // from API 16 on, onChange(boolean, Uri) handles changes and forwards here afterwards
                return;
            }
            // Iterates over a copy of the keys, as registerContent may add keys on another thread;
            // registered lists are never removed, so get() returns non-null here.
            for (Uri uri : new ArrayList<Uri>(data.keySet())) {
                Collection<Content> values = data.get(uri);
                for (Content c : new ArrayList<Content>(values))
                    c.onEvent(0, Content.DATA_CHANGED);
                if (downloadStatusHandler != null) {

                    Cursor c = context.getContentResolver().query(DAROContentProvider.getContentURI(DCPAuthority), null, uri.toString() + "?peek=true" + "&manifest=" + Uri.encode(manifest.toString()) + "&cacheDir=" + Uri.encode(cacheDir.getAbsolutePath()) + "&forceUpdate=" + (forceUpdate ? "true" : "false")
                            , null, null);
                    if (c != null) {
                        c.moveToFirst();
                        if (c.getLong(2) == 0) {
                            downloadStatusHandler.sendEmptyMessage(DOWNLOADS_FINISHED);
                        }
                        c.close();
                    }
                }
            }


            super.onChange(selfChange);
        }

        @Override
        public URI getURI(File f) {
            return null;
        }

        /**
         * Asks the provider for the local file of path and returns a File built from the path in
         * column 0, or null if the query returns no cursor. For example, priority -1 becomes
         * blocking=true with priority=1, while priority 2 is a non-blocking request at priority 2.
         * The optional parameters are added only when set.
         */
        @Override
        public File getFile(URI path, int priority, boolean preserveFilename,
                            Integer dummy_res) {
            // a negative priority requests a blocking download
            boolean blocking = priority < 0;
            priority = Math.abs(priority);
            Cursor c = context.getContentResolver().query(DAROContentProvider.getContentURI(DCPAuthority), null, path.toString() + "?manifest=" + Uri.encode(manifest.toString()) + "&cacheDir=" + Uri.encode(cacheDir.getAbsolutePath()) + "&priority=" + priority
                            + (preserveFilename ? "&preserveFilename=true" : "")
                            + (dummy_res != null ? "&dummy_res=" + dummy_res : "")
                            + "&blocking=" + (blocking ? "true" : "false") + "&forceUpdate=" + (forceUpdate ? "true" : "false")
                    , null, null);
            if (c == null) return null;
            // Only the first row is read; the file path is in column 0.
            c.moveToFirst();
            String filen = c.getString(0);
            Log.i("DAROCacheManager", "URI: " + path + " file:" + filen);
            c.close();
            return new File(filen);
        }

        /**
         * Same request with dummy_res left out.
         */
        @Override
        public File getFile(URI path, int priority, boolean preserveFilename) {
            return getFile(path, priority, preserveFilename, null);
        }

        /**
         * Asks the provider to stop downloads for the given cache folder. It uses
         * ContentResolver.call where API 11 offers it, and otherwise a query whose selection names
         * the method and whose selection argument is the folder path.
         */
        public void stopChanges(File cacheDir) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                context.getContentResolver().call(DAROContentProvider.getContentURI(DCPAuthority), "stopDownloads", cacheDir.getAbsolutePath(), null);
            else
                context.getContentResolver().query(DAROContentProvider.getContentURI(DCPAuthority), null, "##call stopDownloads##", new String[]{cacheDir.getAbsolutePath()}, null);
        }

        @Override
        public void registerContent(File cached, UIElement content) {
            // Collects the element's content items; each is added once under the file's Uri, so
            // registering the same pair twice changes nothing.
            List<Content> c = content.getContent(null);
            Log.i("DAROCacheManager", "registering " + content + " Content:" + c + "Uri:" + Uri.fromFile(cached));

            // A new key gets a fresh Vector, and an existing key's list is checked with contains
            // so duplicates are skipped. If the element yields no contents, no key is created.
            for (Content cc : c)
                if (!data.containsKey(Uri.fromFile(cached))) {
                    Vector<Content> tmp = new Vector<Content>();
                    tmp.add(cc);
                    data.put(Uri.fromFile(cached), tmp);
                } else {
                    if (!data.get(Uri.fromFile(cached)).contains(cc))
                        data.get(Uri.fromFile(cached)).add(cc);
                }
        }
        /**
         * Like getFile, but it adds the archive name as an unencoded parameter and sends neither
         * preserveFilename nor dummy_res.
         */
        @Override
        public File getFileArchive(URI path, int priority, String archive) {
            boolean blocking = priority < 0;
            priority = Math.abs(priority);

            Cursor c = context.getContentResolver().query(DAROContentProvider.getContentURI(DCPAuthority), null, path.toString() + "?manifest=" + Uri.encode(manifest.toString()) + "&cacheDir=" + Uri.encode(cacheDir.getAbsolutePath()) + "&priority=" + priority
                            + "&archive=" + archive
                            + "&blocking=" + (blocking ? "true" : "false") + "&forceUpdate=" + (forceUpdate ? "true" : "false")
                    , null, null);
            if (c == null) return null;
            c.moveToFirst();
            String filen = c.getString(0);
            Log.i("DAROCacheManager", "URI: " + path + " file:" + filen);
            c.close();
            return new File(filen);
        }

    }

    /**
     * Used for sizing: every request goes to the provider with peek=true, and column 0 of each
     * answer is summed into totalsize, which peek() stores as the item's size. It registers no
     * content and sends no priority.
     */
    private class PeekCacheManager implements CacheManager {

        private URI manifest;
        private boolean forceUpdate;
        private File cacheDir;

        /**
         * Running total over all peek answers since construction; load() and peek() each make a
         * fresh instance.
         */
        private long totalsize = 0;

        public PeekCacheManager(URI manifest, File assetFolder, boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
            this.manifest = manifest;
            this.cacheDir = assetFolder;
        }

        public long getTotalSize() {
            return totalsize;
        }

        @Override
        public File getFile(URI path, int priority) {
            return getFile(path, priority, null);
        }

        @Override
        public File getFile(URI path, int priority, Integer dummy_res) {

            // Only path, manifest, cache folder and forceUpdate are sent; priority and dummy_res
            // are not forwarded.
            Cursor c = context.getContentResolver().query(DAROContentProvider.getContentURI(DCPAuthority), null, path.toString() + "?peek=true" + "&manifest=" + Uri.encode(manifest.toString()) + "&cacheDir=" + Uri.encode(cacheDir.getAbsolutePath()) + "&forceUpdate=" + (forceUpdate ? "true" : "false"),
                    null, null);
            if (c == null) return null;
            c.moveToFirst();
            totalsize += Math.max(0, c.getLong(0)); // an unknown size (-1) adds nothing
            String filen = c.getString(0);
            c.close();
            return new File(filen);
        }

        @Override
        public File getFile(URI path, int priority, boolean preserveFilename) {
            return getFile(path, priority, preserveFilename, null);
        }

        @Override
        public File getFile(URI path, int priority, boolean preserveFilename, Integer dummy_res) {

            Cursor c = context.getContentResolver().query(DAROContentProvider.getContentURI(DCPAuthority), null, path.toString() + "?peek=true" + "&manifest=" + Uri.encode(manifest.toString()) + "&cacheDir=" + Uri.encode(cacheDir.getAbsolutePath())
                            + (preserveFilename ? "&preserveFilename=true" : "") + "&forceUpdate=" + (forceUpdate ? "true" : "false"),
                    null, null);
            if (c == null) return null;
            c.moveToFirst();
            totalsize += Math.max(0, c.getLong(0)); // an unknown size (-1) adds nothing
            String filen = c.getString(0);
            c.close();
            return new File(filen);
        }

        @Override
        public URI getURI(File f) {
            return null;
        }

        /**
         * A peek therefore leaves the observer's map unchanged.
         */
        public void registerContent(File cached, UIElement content) {
            //do nothing
        }

        /**
         * The archive name is dropped and the file is looked up as a plain peek request.
         */
        @Override
        public File getFileArchive(URI path, int priority, String archive) {
            return getFile(path, priority);
        }

    }


    /**
     * Only stores settings; no provider request happens until load() or peek().
     */
    public DAROContentManager(Context mCtx, String DCPAuthority, boolean forceUpdate) {
        context = mCtx;
        this.forceUpdate = forceUpdate;
        this.DCPAuthority = DCPAuthority;

        trackers = new HashMap<String, TrackerInfo>();
    }


    @Override
    protected void finalize() throws Throwable {
        Log.v("DAROContentManager", "finalize()");
        super.finalize();
    }

    /**
     * Stops change callbacks. Afterwards getCacheManager() returns null, and methods that use cm
     * or trackers, such as getTracker or getAvailableTrackers, would throw NullPointerException.
     */
    public void onDestroy() {
        context.getContentResolver().unregisterContentObserver(cm);
        cm = null;
        trackers = null;
    }

    /**
     * Fetches and parses the manifest, then builds the flattened content list and the offsets. It
     * throws IOException if assetFolder is missing or no manifest file is obtained, and
     * InvalidManifestXMLException for a malformed manifest. The handler given here receives the
     * download and tour media messages.
     */
    public void load(URI manifest, String localisation, File assetFolder, Handler tourHandler, TextHandler mTextHandler, UIElement.UIEventListener mContentHandler) throws IOException,
            InvalidManifestXMLException {

        this.manifest = manifest;
        this.assetFolder = assetFolder;
        mTourHandler = tourHandler;
        this.localisation = localisation;


        if (!assetFolder.exists()) {
            throw new IOException("Something went wrong opening asset. Folder does not exist!\n"
                    + assetFolder.getAbsolutePath());
        }

        // Unregistering the previous observer first keeps it from notifying contents of an earlier
        // load.
        if (cm != null) {
            context.getContentResolver().unregisterContentObserver(cm);
        }
        cm = new DAROCacheManager(manifest, assetFolder, forceUpdate, tourHandler);
        PeekCacheManager pm = new PeekCacheManager(manifest, assetFolder, forceUpdate);

        File manifestfile = null;

        // A localized manifest is tried first at the manifest URI with '-' and the localisation
        // appended, so "m" with "de" gives "m-de"; any failure in this block is only logged.
        if (localisation != null) {
            try {
                // Priority -1 requests a blocking download at priority 1.
                manifestfile = cm.getFile(new URI(manifest.toString() + "-" + localisation), -1);

                if (manifestfile != null) {
                    ManifestXMLParser parser = new ManifestXMLParser();
                    parser.parseForMeta(manifestfile, cm);
                }

                if (manifestfile == null) {
                    throw new Exception("File '" + new URI(manifest.toString() + "-" + localisation).toString()
                            + "' not found!");
                }

            } catch (Exception e) {
                Log.i("DAROContentManager", "load: could not load localized version of manifest: " + e.toString());
            }
        }

        // Without a localisation, or if its lookup threw before assigning a file, the base
        // manifest is requested the same blocking way.
        if (manifestfile == null) {
            manifestfile = cm.getFile(manifest, -1);
        }
        if (manifestfile != null && manifestfile.exists()) {

            meta = parseForMeta(manifestfile, cm);
            // Trackers go through the peek manager, so their file lookups are sent with peek=true
            // and register no content; a later tracker of the same type replaces an earlier one in
            // the map.
            List<TrackerInfo> availableTrackers = parseForTrackers(manifestfile, pm);
            for (TrackerInfo t : availableTrackers) {
                trackers.put(t.type, t);
            }
            // The same refs map is handed to the environment parse and then to the tour parse,
            // linking the two.
            Map<String, UIElement> refs = new HashMap<String, UIElement>();
            environments = parseForEnvironment(manifestfile, context, cm, refs);

            mTour = parseForTour(manifestfile, cm, refs, mTourHandler, mTextHandler);

            this.contents = new ArrayList<Content>();

            // Builds the offset table while flattening. Each environment's start is the list size
            // before its contents are appended, and the last entry holds the total. The loop also
            // resets every target's mLostTrackingSince to -1.
            this.envContentOffset = new int[environments.size() + 1];
            for (int i = 0; i < environments.size(); ++i) {
                List<Target> t = environments.get(i).targets;
                for (int j = 0; j < t.size(); ++j) {
                    t.get(j).mLostTrackingSince = -1;
                }
                envContentOffset[i] = contents.size();
                List<Content> envContent = environments.get(i).getContent(null);
                contents.addAll(envContent);
            }
            envContentOffset[environments.size()] = contents.size();

            // Each content gets the handler with its global index as tag; convertContentTag turns
            // such a tag back into an (environment, index) pair.
            for (int i = 0; i < contents.size(); ++i) {
                if (mContentHandler != null)
                    contents.get(i).addUIEventListener(mContentHandler, i);
            }


            // Tag -1 keeps these events apart from content indices; only VISIBILITY_CHANGED is
            // consumed and forwarded to the tour handler.
            if (mTour != null && mTour.mTourMedia != null) {
                mTour.mTourMedia.addUIEventListener(new UIElement.UIEventListener() {

                    @Override
                    public boolean onEvent(int tag, String string) {
                        if (string.equals(TourMediaPlayer.VISIBILITY_CHANGED)) {
                            Log.i("PosterActivity", "visibility changed to " + mTour.mTourMedia.isVisible());
                            mTourHandler.sendEmptyMessage(TMP_VISIBILITY_CHANGED);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }, -1);
            }
            return;
        } else {
            throw new IOException("Could not obtain Manifestfile!");
        }
    }


    /**
     * Null before load() or peek() and after onDestroy().
     */
    public CacheManager getCacheManager() {
        return cm;
    }

    /**
     * Adds the listener to every loaded content with its global index as tag, as load() does;
     * before load() the list is empty and nothing is added.
     */
    public void addContentHandler(UIElement.UIEventListener l) {
        for (int i = 0; i < contents.size(); ++i) {
            contents.get(i).addUIEventListener(l, i);
        }
    }

    /**
     * Removes the listener from every content; contents that never had it are passed it all the
     * same.
     */
    public void removeContentHandler(UIElement.UIEventListener l) {
        for (int i = 0; i < contents.size(); ++i) {
            contents.get(i).removeUIListener(l);
        }
    }

    /**
     * Does nothing before load() or peek(), or after onDestroy(), since cm is null then.
     */
    public void stopAllUpdates() {
        Log.i("DAROContentManager", "stopAllUpdates " + cm);
        if (cm != null)
            cm.stopChanges(assetFolder);
    }

    /**
     * Parses the manifest to describe it without building the content list. Environments and tour
     * go through a PeekCacheManager, so the returned item's size is the sum of the sizes reported
     * for the files they reference. Found trackers are still added to the trackers map, and the
     * item is not stored in the meta field.
     */
    public DAROItem peek(URI manifest, String localisation, File assetFolder) throws IOException,
            FileNotFoundException, InvalidManifestXMLException {

        Log.i("DAROContentManager", "peek: URI: " + manifest.toString());

        // An existing cache manager is reused; a new one gets no handler, so it sends no
        // DOWNLOADS_FINISHED messages.
        if (cm == null)
            cm = new DAROCacheManager(manifest, assetFolder, forceUpdate, null);
        PeekCacheManager pm = new PeekCacheManager(manifest, assetFolder, forceUpdate);


        File manifestfile = null;

        if (localisation != null) {
            try {
                manifestfile = cm.getFile(new URI(manifest.toString() + "-" + localisation), -1);


                if (manifestfile == null) {
                    throw new Exception("File '" + new URI(manifest.toString() + "-" + localisation).toString()
                            + "' not found!");
                }

            } catch (Exception e) {
                Log.i("DAROContentManager", "load: could not load localized version of manifest: " + e.toString());
            }
        }

        if (manifestfile == null) {
            manifestfile = cm.getFile(URI.create(manifest.toString()), -1);
        }

        if (manifestfile != null && manifestfile.exists()) {
            DAROItem meta = parseForMeta(manifestfile, cm);
            List<TrackerInfo> availableTrackers = parseForTrackers(manifestfile, pm);
            for (TrackerInfo t : availableTrackers) {
                trackers.put(t.type, t);
            }
            Map<String, UIElement> refs = new HashMap<String, UIElement>();
            parseForEnvironment(manifestfile, context, pm, refs);

            parseForTour(manifestfile, pm, refs, null, null);

            // The size is only complete after both peek parses have run.
            meta.size = pm.getTotalSize();

            return meta;
        }
        // Reached when no manifest file was obtained or the returned file doesn't exist.
        throw new FileNotFoundException(
                "Something went wrong when attempting to obtain the manifest file");
    }

    /**
     * Each parse wrapper here rethrows InvalidManifestXMLException unchanged and wraps any other
     * failure in IOException, so callers see only these two types.
     */
    private static List<Environment> parseForEnvironment(File manifest, Context ctx,
                                                         CacheManager cm, Map<String, UIElement> refs) throws IOException, InvalidManifestXMLException {
        List<Environment> envs;

        if (refs == null)
            throw new IOException("refs must not be null!!");
        try {
            ManifestXMLParser parser = new ManifestXMLParser();
            envs = parser.parseForEnvironments(manifest, ctx, cm, refs);

        } catch (InvalidManifestXMLException xe) {
            throw xe;
        } catch (Exception e1) {
            Log.e("PosterActivity", "Something went wrong while parsing environments");
            e1.printStackTrace();
            throw new IOException(e1);
        }
        Log.d("DAROContentManager", "environments.size()="
                + envs.size());
        return envs;
    }

    private static DAROItem parseForMeta(File manifest, CacheManager cm)
            throws IOException, InvalidManifestXMLException {
        DAROItem item;
        try {
            ManifestXMLParser parser = new ManifestXMLParser();
            item = parser.parseForMeta(manifest, cm);
        } catch (InvalidManifestXMLException xe) {
            throw xe;
        } catch (Exception e1) {
            Log.e("PosterActivity", "Something went wrong while parsing meta");
            e1.printStackTrace();
            throw new IOException(e1);
        }
        return item;
    }

    public DAROItem getMeta() {
        return this.meta;
    }

    /**
     * th and txth may be null, as peek() passes them.
     */
    private static Tour parseForTour(File manifest, CacheManager cm, Map<String, UIElement> refs, Handler th, TextHandler txth)
            throws IOException, InvalidManifestXMLException {
        Tour t;
        try {
            ManifestXMLParser parser = new ManifestXMLParser();
            t = parser.parseForTour(manifest, cm, refs, th, txth);
        } catch (InvalidManifestXMLException xe) {
            throw xe;
        } catch (Exception e1) {
            Log.e("PosterActivity", "Something went wrong while parsing Tour");
            e1.printStackTrace();
            throw new IOException(e1);
        }
        return t;
    }

    public boolean hasTour() {
        if (mTour != null) {
            return true;
        }
        return false;
    }

    public Tour getTour() {
        return mTour;
    }

    public int getEnvCount() {
        return environments.size();
    }

    public String getEnvName(int env) {
        return environments.get(env).name;
    }

    /**
     * Parses only the tracker of the given type, where parseForTrackers returns all of them.
     */
    private static TrackerInfo parseForTracker(File manifest, CacheManager cm, String type)
            throws IOException, InvalidManifestXMLException {
        TrackerInfo tracker;
        try {
            ManifestXMLParser parser = new ManifestXMLParser();
            tracker = parser.parseForTracker(manifest, cm, type);
        } catch (InvalidManifestXMLException xe) {
            throw xe;
        } catch (Exception e1) {
            Log.e("PosterActivity", "Something went wrong while parsing trackers");
            e1.printStackTrace();
            throw new IOException(e1);
        }
        return tracker;
    }


    private static List<TrackerInfo> parseForTrackers(File manifest, CacheManager cm)
            throws IOException, InvalidManifestXMLException {
        List<TrackerInfo> tracker;
        try {
            ManifestXMLParser parser = new ManifestXMLParser();
            tracker = parser.parseForTrackers(manifest, cm);
        } catch (InvalidManifestXMLException xe) {
            throw xe;
        } catch (Exception e1) {
            Log.e("PosterActivity", "Something went wrong while parsing trackers");
            e1.printStackTrace();
            throw new IOException(e1);
        }
        return tracker;
    }

    /**
     * Parses the specified tracker information from the manifest, downloading
     * the manifest if needed, and stores it in the known trackers.
     */
    public TrackerInfo getTracker(String trackerType) {

        // Resolves the manifest in the same order as load(), localized first and then base, both
        // blocking; manifest and cm must have been set by load() beforehand.
        Log.d("DAROContentManager", "getTracker(" + trackerType + ")");
        TrackerInfo result = null;

        File manifestfile = null;

        if (localisation != null) {
            try {
                manifestfile = cm.getFile(new URI(manifest.toString() + "-" + localisation), -1);


                if (manifestfile == null) {
                    throw new Exception("File '" + new URI(manifest.toString() + "-" + localisation).toString()
                            + "' not found!");
                }

            } catch (Exception e) {
                Log.i("DAROContentManager", "load: could not load localized version of manifest: " + e.toString());
            }
        }

        if (manifestfile == null) {
            manifestfile = cm.getFile(manifest, -1);
        }
        if (manifestfile != null && manifestfile.exists()) {
            try {
                result = parseForTracker(manifestfile, cm, trackerType);
                Log.d("DAROContentManager", "tracker parsed: " + result);
                // A null result is routed into the catch so it is logged like a parse error; the
                // method then returns null.
                if (result == null)
                    throw new Exception();
            } catch (Exception e1) {
                Log.e("DAROContentManager", "getTracker: Something went wrong while parsing trackers");
                e1.printStackTrace();
            }

            // Only a successful parse updates the map, replacing any earlier entry of that type.
            if (result != null)
                trackers.put(trackerType, result);

            return result;
        }
        Log.e("DAROContentManager", "getTracker: Could not obtain Manifestfile!");
        return null;
    }

    /**
     * Returns a new list, so a caller's changes don't reach the map.
     */
    public List<String> getAvailableTrackers() throws IOException {
        List<String> result = new ArrayList<String>();
        result.addAll(trackers.keySet());
        // fall back to vuforia when no trackers are known
        if (result.size() == 0)
            result.add("daro.tracker.vuforia");

        return result;
    }

    public int getTargetCount(int env) {
        return environments.get(env).targets.size();
    }

    public String getTargetName(int env, int i) {
        return environments.get(env).targets.get(i).name;
    }

    public Target getTarget(int env, int i) {
        return environments.get(env).targets.get(i);
    }

    /**
     * Returns the target's own geometry array, not a copy, so changes made by the caller reach the
     * target.
     */
    public float[] getTargetGeometry(int env, int i) {
        Log.d("DAROContentManager", "getTargetGeometry(" + env + "," + i + "):"
                + environments.get(env).targets.get(i).geometry);
        return environments.get(env).targets.get(i).geometry;
    }

    /**
     * Difference of consecutive offsets: with offsets {0, 3, 5}, env 1 gives 5 - 3 = 2. The offset
     * table is null before load().
     */
    public int getContentCount(int env) {
        return envContentOffset[env + 1] - envContentOffset[env];
    }

    /**
     * Only contents implementing Loadable are acted on; others are skipped.
     */
    public void loadAllContents() {
        for (int i = 0; i < contents.size(); ++i) {
            if (contents.get(i) instanceof Loadable)
                ((Loadable) contents.get(i)).load();
        }
    }

    /**
     * Also clears the trackers map, so getAvailableTrackers falls back to its default until
     * trackers are parsed again.
     */
    public void unloadAllContents() {
        for (int i = 0; i < contents.size(); ++i) {
            if (contents.get(i) instanceof Loadable)
                ((Loadable) contents.get(i)).unload();
        }
        trackers.clear();
    }

    /**
     * Only Link contents receive the Activity.
     */
    public void setLinkActivity(Activity newActivity) {
        for (int i = 0; i < contents.size(); ++i) {
            if (contents.get(i) instanceof Link)
                ((Link) contents.get(i)).setActivity(newActivity);
        }
    }

    public void resumeAllContent() {
        for (int i = 0; i < contents.size(); ++i) {
            if (contents.get(i) instanceof Playable)
                ((Playable)contents.get(i)).resumeContent();
        }
    }

    /**
     * The global index is envContentOffset[env] + i, and i is not checked against
     * getContentCount(env), so it must stay below that count to remain within the environment.
     */
    public float[] getContentGeometry(int env, int i) {
        if (contents == null)
            Log.e("bla", "contents null");
        if (envContentOffset == null)
            Log.e("bla", "offset null");
        if (envContentOffset != null)
            Log.e("bla", "" + env + "|" + i + "|" + envContentOffset.length + "|" + envContentOffset[env]
                    + "|" + contents.get(envContentOffset[env] + i));
        Log.d("DAROContentManager", "getContentGeometry(" + env + "," + i + "):"
                + contents.get(envContentOffset[env] + i).getAbsGeometry());
        return contents.get(envContentOffset[env] + i).getAbsGeometry();
    }

    /**
     * Walks the offsets until the next environment starts after tag. With offsets {0, 3, 5}, tag 4
     * passes env 0 (3 <= 4), stops at env 1 (5 > 4) and returns {1, 1}. tag must be below the
     * total content count, or the loop runs past the end of the array.
     */
    public int[] convertContentTag(int tag) {
        int currentEnv = 0;
        while (envContentOffset[currentEnv + 1] <= tag)
            currentEnv++;
        return new int[]{currentEnv, tag - envContentOffset[currentEnv]};
    }

    /**
     * SurfaceTextureContent is checked first, then ImageContent, then Model; anything else gives
     * UNKNOWN_CONTENT.
     */
    public int getContentType(int env, int i) {
        int envi = envContentOffset[env] + i;
        if (contents.get(envi) instanceof SurfaceTextureContent) {
            return MOVIE_CONTENT;
        }
        if (contents.get(envi) instanceof ImageContent) {
            return IMAGE_CONTENT;
        }
        if (contents.get(envi) instanceof Model) {
            return MODEL_CONTENT;
        }
        return UNKNOWN_CONTENT;
    }

    public boolean isLink(int env, int i) {
        int envi = envContentOffset[env] + i;
        return contents.get(envi) instanceof Link;
    }

    /**
     * Non-link content gives false; otherwise the link's own result is returned.
     */
    public boolean followLink(int env, int i) {
        int envi = envContentOffset[env] + i;
        if (!(contents.get(envi) instanceof Link))
            return false;
        return ((Link) contents.get(envi)).showLinkedContent();
    }

    /**
     * Passes the result Intent back to a link content; other content ignores it.
     */
    public void returnFromLink(int env, int i, Intent data) {
        int envi = envContentOffset[env] + i;
        if (!(contents.get(envi) instanceof Link))
            return;
        ((Link) contents.get(envi)).returnFromLinkedContent(data);
    }

    /**
     * Negative indices, such as the -1 tag used by the tour media listener, return false without
     * touching contents.
     */
    public boolean onEvent(int env, int i, String string) {
        if (i >= 0) {
            int envi = envContentOffset[env] + i;
            Log.i("DAROContentManager", "onEvent - env:" + env + " i:" + i + " event:" + string + " envi:" + envi);
            return contents.get(envi).onEvent(0, string);
        } else {
            return false;
        }
    }

    public Model getModel(int env, int i) {
        return (Model) contents.get(envContentOffset[env] + i);
    }

    /**
     * One texture per content, so the count equals the content count.
     */
    public int getTextureCount(int env) {
        return getContentCount(env);
    }

    /**
     * The texture is kept in textureBuffer as well as returned.
     */
    public Texture getTexture(int env, int i) {
        textureBuffer = contents.get(envContentOffset[env] + i).getTexture();
        return textureBuffer;
    }

    /**
     * Fetches the file non-blocking at priority 2 and registers it for the content, so later
     * provider changes to that file send DATA_CHANGED to it.
     */
    public Texture getTextureFromFile(String textureLocation, int env, int i) {
        File textureFile = cm.getFile(URI.create(Uri.encode(textureLocation)),
                2);
        // no file from the provider, no texture
        if (textureFile == null)
            return null;
        cm.registerContent(textureFile, contents.get(envContentOffset[env] + i));
        textureBuffer = Texture.loadTextureFromAsset(
                textureFile.getAbsolutePath(), "");
        return textureBuffer;
    }

    public void releaseTexture() {
        textureBuffer = null;
    }

    public boolean isVisible(int env, int i) {
        int envi = envContentOffset[env] + i;
        return contents.get(envi).isVisible();
    }

    public boolean hasSurfaceTexture(int env, int i) {

        int envi = envContentOffset[env] + i;
        return contents.get(envi) instanceof SurfaceTextureContent;
    }

    /**
     * Other content types ignore the call.
     */
    public void setupSurfaceTexture(int env, int i, int nativeTextureID) {
        int envi = envContentOffset[env] + i;
        if (contents.get(envi) instanceof SurfaceTextureContent) {
            ((SurfaceTextureContent)contents.get(envi)).setupSurfaceTexture(nativeTextureID);
        }
    }

    /**
     * For surface-texture content playable on a texture, it refreshes the frame if needed, writes
     * the transform into mtx, and writes width and height into contentSize[0] and [1], so
     * contentSize needs at least two slots. It returns false, leaving both arrays unchanged, for
     * other content or when not playable.
     */
    public boolean updateSurfaceTexture(int env, int i,  float[] mtx, int[] contentSize) {
        int envi = envContentOffset[env] + i;
        if (!(contents.get(envi) instanceof SurfaceTextureContent))
            return false;
        SurfaceTextureContent stc = (SurfaceTextureContent)contents.get(envi);

        if (!stc.isPlayableOnTexture())
            return false;

        if(stc.needsUpdate()){
            stc.updateContentData();
        }
        stc.getSurfaceTextureTransformMatrix(mtx);
        contentSize[0] = stc.getContentWidth();
        contentSize[1] = stc.getContentHeight();

        return true;
    }

    /**
     * Stamps mLostTrackingSince with uptime the first time an environment is seen untracked and
     * resets it to -1 while it tracks, so the value marks when tracking was lost.
     */
    public void checkTrackedStatus() {
        for (int i = 0; i < this.getEnvCount(); i++) {
            if (environments.get(i).isTracking) {
                environments.get(i).mLostTrackingSince = -1;
            } else {
                if (environments.get(i).mLostTrackingSince < 0)
                    environments.get(i).mLostTrackingSince = SystemClock.uptimeMillis();
                else {
                    long time = SystemClock.uptimeMillis();
                    long diff = time - environments.get(i).mLostTrackingSince;
                    diff = diff;
                }
            }
        }
    }

    /**
     * Stores each environment's state list as a long array under "env" plus its index, giving keys
     * such as "env0" and "env1".
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        for (int i = 0; i < environments.size(); i++) {
            List<Long> states = environments.get(i).getState();
            long[] sarr = new long[states.size()];
            for (int j = 0; j < sarr.length; j++) {
                sarr[j] = states.get(j);
            }
            Log.i("DAROContentManager", "onSaveInstanceState: env:" + i + " states:" + states);
            savedInstanceState.putLongArray("env" + i, sarr);
        }
    }

    /**
     * Expects a bundle from onSaveInstanceState for the same environments in the same order; a
     * missing key yields a null array, and the loop over it throws NullPointerException.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (int i = 0; i < environments.size(); i++) {
            long[] sarr = savedInstanceState.getLongArray("env" + i);
            List<Long> states = new ArrayList<Long>();
            for (int j = 0; j < sarr.length; j++) {
                states.add(sarr[j]);
            }
            Log.i("DAROContentManager", "onRestoreInstanceState: env:" + i + " states:" + states);
            environments.get(i).setState(states);
        }
    }
}
