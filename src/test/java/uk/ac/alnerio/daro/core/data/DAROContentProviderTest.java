/*
 * Robolectric tests of DAROContentProvider and the classes behind it. Before each test the
 * provider is registered, a fresh cache folder is made and a local HttpServer serves the files
 * map. The server handler records the order of requests, holds the first request of each /slow
 * path on the gate semaphore, answers 404 for unknown paths and sends /chunked paths without a
 * length. query builds the provider query with the manifest and cacheDir parameters plus options,
 * and the tests check returned paths, cache entries in the database and request counts.
 */
package uk.ac.alnerio.daro.core.data;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.ac.alnerio.daro.core.manifest.Content;
import uk.ac.alnerio.daro.core.manifest.DAROItem;

/** The cache provider through ContentResolver, peek, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class DAROContentProviderTest {
	static final String AUTH = "uk.ac.alnerio.daro.provider";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx;
	ContentResolver resolver;
	File cache;
	HttpServer server;
	String base;
	/** served files by path (/chunked* without their length); paths in the order first requested; the first request of /slow* waits for the gate */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final List<String> order = new ArrayList<String>();
	final Semaphore gate = new Semaphore(0);

	@Before public void setUp() throws Exception {
		Robolectric.setupContentProvider(DAROContentProvider.class, AUTH);
		ctx = RuntimeEnvironment.getApplication();
		resolver = ctx.getContentResolver();
		cache = tmp.newFolder("cache");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			boolean first;
			// The handler runs on pool threads, so checking for a first request and recording it
			// happen under one lock.
			synchronized (order) { first = !order.contains(p); order.add(p); }
			// Only the first request of a slow path waits, so a retry of it is not held.
			if (first && p.startsWith("/slow")) gate.acquireUninterruptibly();
			byte[] b = files.get(p);
			ex.getResponseHeaders().add("Last-Modified", "Wed, 16 Dec 2026 12:00:00 GMT");
			// For HttpServer a length of 0 sends the body chunked and -1 sends no body.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : p.startsWith("/chunked") ? 0 : b.length);
			if (b != null) ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After public void tearDown() {
		// Enough permits let any handler still waiting at the gate return before the server stops.
		gate.release(100);
		server.stop(0);
	}

	Cursor query(String src, String options) {
		// src is resolved against the manifest's URL; both parameters are encoded so that paths
		// survive in the query.
		return resolver.query(DAROContentProvider.getContentURI(AUTH), null, src + "?manifest=" + Uri.encode(base + "Manifest.xml")
				+ "&cacheDir=" + Uri.encode(cache.getAbsolutePath()) + options, null, null);
	}

	static String path(Cursor c) {
		// Reads column 0 of the first row as the local path and closes the cursor.
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	int hits(String p) {
		synchronized (order) { return (int) order.stream().filter(p::equals).count(); }
	}

	CachedFile entry(String src) {
		return DARODatabaseManager.getInstance(ctx).getCacheEntry(URI.create(src), cache);
	}

	void await(java.util.function.BooleanSupplier done) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 seconds, then asserts so a timeout fails the
		// test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	String manifest(String title, String contents) {
		return "<manifest id=\"t\" type=\"POSTER\"><meta title=\"" + title + "\" preview=\"a.png\"/>"
				+ "<environment name=\"e\"><contents>" + contents + "</contents></environment></manifest>";
	}

	@Test public void fileRequestReturnsFileAndCacheEntry() throws Exception {
		File f = new File(cache, "f.txt");
		Files.write(f.toPath(), "abc".getBytes());
		Cursor c = query(f.toURI().toString(), "&blocking=true");
		c.moveToFirst();
		assertEquals(3, c.getLong(0));
		assertEquals(3, c.getLong(c.getColumnIndexOrThrow(DAROContentProvider.DAROContentCursor.COLUMN_SIZE)));
		assertEquals(f.getAbsolutePath(), path(c));
		assertEquals(3, entry(f.toURI().toString()).size);
	}

	@Test public void fileRelativeToManifestInFolderWithSpaceIsReturned() throws Exception {
		File dir = tmp.newFolder("my tour");
		File f = new File(dir, "f.txt");
		Files.write(f.toPath(), "abc".getBytes());
		assertEquals(f.getAbsolutePath(), path(resolver.query(DAROContentProvider.getContentURI(AUTH), null, "f.txt?manifest="
				+ Uri.encode(new File(dir, "Manifest.xml").toURI().toString()) + "&cacheDir=" + Uri.encode(cache.getAbsolutePath()) + "&blocking=true", null, null)));
	}

	@Test public void blockingHttpDownloadIsCachedAndFailureRetriedOnceThenRemoved() throws Exception {
		files.put("/b.txt", "hello".getBytes());
		File f = new File(path(query("b.txt", "&blocking=true")));
		assertEquals(cache, f.getParentFile());
		assertEquals("hello", read(f));
		assertEquals(5, entry(base + "b.txt").size);
		// a task given a temporary file downloads into it and then moves it into place
		File t = tmp.newFile(), d = tmp.newFile();
		DownloadTask task = new DownloadTask(URI.create(base + "b.txt").toURL(), d, t, 2000, 2000, new DARODownloadManager(1, 1, null));
		task.start();
		task.join();
		assertEquals("hello", read(d));

		assertNull(query("missing.txt", "&blocking=true"));
		// Two requests are one attempt and one retry; after that no cursor and no entry remain,
		// and the cache folder holds only b.txt.
		assertEquals(2, hits("/missing.txt"));
		assertNull(entry(base + "missing.txt"));
		assertEquals(1, cache.list().length);
	}

	@Test public void queuedDownloadsStartByPriority() throws Exception {
		for (String p : new String[] {"/slow1", "/slow2", "/slow3", "/p1", "/p3", "/p5"}) files.put(p, p.getBytes());
		for (int i = 1; i <= 3; i++) query("slow" + i, "&priority=0").close(); // fills the three download threads
		File p5 = new File(path(query("p5", "&priority=5")));
		File p1 = new File(path(query("p1", "&priority=1")));
		File p3 = new File(path(query("p3", "&priority=3")));
		query("p5", "&priority=0").close(); // asked again, with a higher priority
		// No queued download has reached the server while the three slow ones are held.
		assertEquals(0, hits("/p1") + hits("/p3") + hits("/p5"));
		// One permit frees one thread, which then takes the queued downloads one by one in
		// priority order.
		gate.release(1);
		await(() -> p3.length() > 0);
		// A smaller number goes first: p5, asked again with priority 0, comes before p1 and p3.
		assertTrue(order.indexOf("/p5") < order.indexOf("/p1") && order.indexOf("/p1") < order.indexOf("/p3"));
		// Each served file's body is its own path, so the content shows which file arrived.
		assertEquals("/p1", read(p1));
	}

	@Test public void zipArchiveArrivesUnpacked() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("d/t.txt"));
			z.write("zipped".getBytes());
		}
		files.put("/z.zip", zip.toByteArray());
		assertEquals("zipped", read(new File(path(query("z.zip", "&archive=zip&blocking=true")), "d/t.txt")));
	}

	@Test public void stopDownloadsDropsQueueAndRunningDownloads() throws Exception {
		for (String p : new String[] {"/slow1", "/slow2", "/slow3", "/w"}) files.put(p, p.getBytes());
		for (int i = 1; i <= 3; i++) query("slow" + i, "&priority=0").close();
		File w = new File(path(query("w", "&priority=4")));
		// Stops the downloads for this cache folder, queued and running.
		resolver.call(DAROContentProvider.getContentURI(AUTH), DAROContentProvider.stopDownloads, cache.getAbsolutePath(), null);
		assertNull(entry(base + "w"));
		assertFalse(w.exists());
		gate.release(3);
		// The slow downloads released from the gate were stopped, so none of them ends up with a
		// cache entry, and w was never requested.
		await(() -> entry(base + "slow1") == null && entry(base + "slow2") == null && entry(base + "slow3") == null);
		assertEquals(0, hits("/w"));
	}

	@Test public void forcedUpdateFetchesChangedManifestAgain() throws Exception {
		files.put("/a.png", new byte[] {1});
		files.put("/Manifest.xml", manifest("one", "").getBytes());
		DAROContentManager m = new DAROContentManager(ctx, AUTH, true);
		m.load(URI.create(base + "Manifest.xml"), null, cache, null, null, null);
		assertEquals("one", m.getMeta().title);
		files.put("/Manifest.xml", manifest("second", "").getBytes());
		// A new manager on the same URL picks up the changed title, so the first manifest is not
		// reused.
		m = new DAROContentManager(ctx, AUTH, true);
		m.load(URI.create(base + "Manifest.xml"), null, cache, null, null, null);
		assertEquals("second", m.getMeta().title);
	}

	@Test public void finishedDownloadNotifiesItsContentThenReportsDownloadsFinished() throws Exception {
		files.put("/slow.png", new byte[] {1, 2});
		// The preview is a local file, while the content slow.png has to come through the gate.
		Files.write(new File(cache, "a.png").toPath(), new byte[] {1});
		File mf = new File(cache, "Manifest.xml");
		Files.write(mf.toPath(), manifest("t", "<imageContent src=\"" + base + "slow.png\"/>").getBytes());
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		HandlerThread ht = new HandlerThread("status");
		ht.start();
		Handler h = new Handler(ht.getLooper(), msg -> events.add("msg " + msg.what));
		new DAROContentManager(ctx, AUTH, false).load(mf.toURI(), null, cache, h, null, (tag, e) -> events.add(tag + " " + e));
		// Nothing is reported while slow.png is still waiting at the gate.
		assertTrue(events.isEmpty());
		gate.release(1);
		// The listener for content 0 hears of its data first, and only then does the handler get
		// the finished message.
		assertEquals("0 " + Content.DATA_CHANGED, events.poll(5, TimeUnit.SECONDS));
		assertEquals("msg " + DAROContentManager.DOWNLOADS_FINISHED, events.poll(5, TimeUnit.SECONDS));
		ht.quit();
	}

	/** A manifest naming a tracker file t.dat besides its contents. */
	String trackedManifest(String title, String contents) {
		// Puts a tracker element in front of the environment element.
		return manifest(title, contents).replace("<environment", "<tracker type=\"daro.tracker.raw\"><targetfile name=\"t\" src=\"t.dat\" type=\"image\"/></tracker><environment");
	}

	@Test public void peekReturnsMetaAndTotalSizeOfWhatTheManifestNames() throws Exception {
		// a file:// tour, loaded: its contents are cached, its tracker file is not
		Files.write(new File(cache, "a.png").toPath(), new byte[3]);
		Files.write(new File(cache, "b.png").toPath(), new byte[5]);
		Files.write(new File(cache, "t.dat").toPath(), new byte[7]);
		File mf = new File(cache, "Manifest.xml");
		Files.write(mf.toPath(), trackedManifest("Peeked", "<imageContent src=\"a.png\"/><imageContent src=\"b.png\"/>").getBytes());
		new DAROContentManager(ctx, AUTH, false).load(mf.toURI(), null, cache, null, null, null);
		DAROContentManager m = new DAROContentManager(ctx, AUTH, false);
		DAROItem meta = m.peek(mf.toURI(), null, cache);
		assertEquals("Peeked", meta.title);
		// 3 + 5 + 7 = 15: the two contents and the tracker file, with a.png counted once although
		// it is also the preview.
		assertEquals(15, meta.size);
		assertEquals(new ArrayList<String>(meta.supportedTracker), m.getAvailableTrackers());

		// a tour served over HTTP, never loaded: the sizes its server gives (an unknown one adds nothing), nothing downloaded
		files.put("/a.png", new byte[1]);
		files.put("/c.png", new byte[11]);
		files.put("/t.dat", new byte[13]);
		files.put("/chunked.png", new byte[17]);
		files.put("/Manifest.xml", trackedManifest("Remote", "<imageContent src=\"c.png\"/><imageContent src=\"chunked.png\"/>").getBytes());
		meta = new DAROContentManager(ctx, AUTH, false).peek(URI.create(base + "Manifest.xml"), null, cache);
		assertEquals("Remote", meta.title);
		// 11 for c.png plus 13 for t.dat; chunked.png has no length and adds 0, and a.png, named
		// only as preview here, is not counted.
		assertEquals(24, meta.size);
		assertNull(entry(base + "c.png"));
		assertNull(entry(base + "t.dat"));
	}

	@Test public void bookmarkAddReadUpdateDeleteAndCacheFolder() throws Exception {
		DARODatabaseManager db = DARODatabaseManager.getInstance(ctx);
		File site = tmp.newFolder("site");
		String key = new File(site, "Manifest.xml").toURI().toString();
		DAROItem item = new DAROItem("t", "Title", "Me", DAROItem.ServerType.HTTP, base + "Manifest.xml", null, 1, DAROItem.ItemType.POSTER, "c", 0, null, null, "p");
		db.addSiteEntry(item, site);
		assertEquals("Title", db.getSiteEntry(key).title);
		item.title = "Renamed";
		db.updateSiteEntry(item, site);
		// The stored posterIdTag becomes the cache folder's name.
		assertEquals(Arrays.asList("Renamed", "site"), Arrays.asList(db.getSiteEntry(key).title, db.getSiteEntry(key).posterIdTag));
		// The key is the URI of Manifest.xml inside the folder, and it leads back to that folder.
		assertEquals(site, db.getSiteCacheFolder(key));
		db.deleteSiteEntry(key);
		assertNull(db.getSiteEntry(key));

		// a peeked manifest's meta has no source type
		File peeked = tmp.newFolder("peeked");
		db.addSiteEntry(new DAROItem("t", "Peeked", "Me", DAROItem.ServerType.UNKNOWN, "", null, 1, DAROItem.ItemType.POSTER, "c", 0, null, null, "p"), peeked);
		item = db.getSiteEntry(new File(peeked, "Manifest.xml").toURI().toString());
		assertEquals(Arrays.asList("Peeked", DAROItem.ServerType.UNKNOWN, "c"), Arrays.asList(item.title, item.srcType, item.comment));
	}
}
