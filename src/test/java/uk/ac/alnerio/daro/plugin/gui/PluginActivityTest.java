/*
 * Runs the AR viewer activity under Robolectric on the bundled example tour and checks it through
 * its views, touches, menus and renderer callbacks. start() builds the activity with the extras
 * Android would pass. running() waits until loading finishes, then calls the renderer's GL
 * callbacks in the order a GL host does. The static helpers are shared with
 * FullscreenPlaybackTest. They send multi-pointer touches straight to onTouchEvent, read private
 * fields by reflection, and poll with until() while idling the main looper, so work posted from
 * background threads runs.
 */
package uk.ac.alnerio.daro.plugin.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import cameratracker.CameraTracker;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.ac.alnerio.daro.core.R;
import uk.ac.alnerio.daro.core.data.DAROContentManager;
import uk.ac.alnerio.daro.core.manifest.AudioContent;
import uk.ac.alnerio.daro.core.manifest.Content;
import uk.ac.alnerio.daro.plugin.renderer.PluginGLView;
import uk.ac.alnerio.daro.plugin.renderer.PluginRenderer;
import uk.ac.alnerio.daro.plugin.renderer.TextHandler;
import uk.ac.alnerio.daro.plugin.tracker.SensorTracker;
import uk.ac.alnerio.daro.plugin.tracker.Tracker;

/** The viewer on the example manifest src/main/assets/examples/tour: Poster (a linked picture), Hall (audio guide, light switch). */
@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
	/** Index of the light in the Hall's contents: guide, the button's four images, light. */
	static final int LIGHT = 5;
	/**
	 * Gives each test a fresh asset folder for the viewer; JUnit deletes it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A plugin subclass handing in the camera tracker, as a plugin does. */
	public static class CameraPlugin extends PluginActivity {
		/**
		 * Lets the base class set up its trackers first, then replaces the tracker with a
		 * CameraTracker. This makes the tracking toggle visible.
		 */
		@Override
		protected void onCreateTracker(Bundle savedInstanceState) {
			super.onCreateTracker(savedInstanceState);
			tracker = new CameraTracker();
		}
	}

	/**
	 * Polls up to 1000 times at 10 ms intervals, about 10 s, idling the main looper each time so
	 * results posted from other threads get handled. The final assert fails the test when the
	 * condition never became true.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * getDeclaredField looks only at c itself, not its superclasses, so callers pass the class
	 * that declares the field. The cast to T is unchecked and fails only where the caller uses the
	 * value.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static String text(PluginActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Pointer ids start at 0, as in a plain gesture that began with the first finger.
	 */
	static void touch(PluginActivity a, long t, int action, float... xy) {
		touchFrom(0, a, t, action, xy);
	}

	/** A touch whose pointers carry the ids firstId, firstId + 1, ... */
	static void touchFrom(int firstId, PluginActivity a, long t, int action, float... xy) {
		// xy holds x, y pairs, so (230, 440, 330, 440) gives two pointers, with ids firstId and
		// firstId + 1; an odd trailing value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = firstId + i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// The event has down time 0, event time t and pressure-free coordinates. It goes straight
		// to the activity's onTouchEvent, bypassing view dispatch.
		a.onTouchEvent(MotionEvent.obtain(0, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The extras Android hands the viewer. */
	static Intent extras(String uri, File assetFolder) {
		return new Intent().putExtra("uri", uri).putExtra("localisation", "en").putExtra("dcp_authority", "uk.ac.alnerio.daro.provider")
				.putExtra("assetFolder", assetFolder.getAbsolutePath());
	}

	/**
	 * Made absolute so toURI yields a complete file URI to the manifest.
	 */
	static final File TOUR = new File("src/main/assets/examples/tour").getAbsoluteFile();

	/** Starts the viewer on the example manifest, then drives the GL callbacks as the GL host would. */
	<T extends PluginActivity> ActivityController<T> start(Class<T> cls) throws Exception {
		// setup() takes the activity through create, start and resume before waiting for it to
		// run.
		ActivityController<T> c = Robolectric.buildActivity(cls, extras(new File(TOUR, "Manifest.xml").toURI().toString(), tmp.newFolder())).setup();
		running(c.get());
		return c;
	}

	static void running(PluginActivity a) throws Exception {
		// The loading status view turning GONE signals that loading finished. Only then does the
		// renderer get surface created, a 480×800 surface change and one frame, followed by an
		// idle to run what those posted.
		until(() -> a.findViewById(R.id.loading_status) != null && a.findViewById(R.id.loading_status).getVisibility() == View.GONE);
		PluginRenderer r = renderer(a);
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 480, 800);
		r.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PluginRenderer renderer(PluginActivity a) throws Exception {
		// mRenderer is private to PluginActivity, so it is read by reflection.
		return field(a, PluginActivity.class, "mRenderer");
	}

	static List<Content> contents(PluginActivity a) throws Exception {
		// Reads the content manager's private content list, which the tests index directly.
		return field(a.cm, DAROContentManager.class, "contents");
	}

	@Test
	public void launchReachesRunningStateWithOverlay() throws Exception {
		PluginActivity a = start(PluginActivity.class).get();
		// Checks that the GL view is visible, that the overlay shows chapter 0 of the first
		// environment, and that two environments were loaded.
		assertTrue(findGLView(a.getWindow().getDecorView()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tour_controls).getVisibility());
		assertEquals("Poster", text(a, R.id.env_label));
		assertEquals("= CHAPTER 0 =\nThe poster\n", text(a, R.id.tour_controls));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.activate_tracking).getVisibility()); // no camera tracker
		assertEquals(2, a.cm.getEnvCount());
	}

	@Test
	public void missingManifestShowsErrorDialogAndCloseFinishes() throws Exception {
		// The manifest URI points to a file that does not exist in the temporary folder.
		ActivityController<PluginActivity> c = Robolectric.buildActivity(PluginActivity.class,
				extras(new File(tmp.getRoot(), "Missing.xml").toURI().toString(), tmp.newFolder())).setup();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().contains("Could not obtain Manifestfile!"));
		// Pressing the dialog's positive button finishes the activity.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void touchesAndHelpWhileLoadingAreLeftAlone() throws Exception {
		ActivityController<PluginActivity> c = Robolectric.buildActivity(PluginActivity.class, extras(new File(TOUR, "Manifest.xml").toURI().toString(), tmp.newFolder()));
		// While this monitor is held, setup, taps and the help item all arrive during loading and
		// must be ignored without throwing. Leaving the block releases it, so loading can finish
		// and running() returns.
		synchronized (field(c.get(), PluginActivity.class, "mShutdownLock")) { // holds the trackers' creation back
			c.setup();
			touch(c.get(), 0, MotionEvent.ACTION_DOWN, 200, 400);
			touch(c.get(), 50, MotionEvent.ACTION_UP, 200, 400);
			Menu menu = new RoboMenu(c.get());
			c.get().onCreateOptionsMenu(menu);
			assertTrue(c.get().onOptionsItemSelected(menu.findItem(R.id.action_help)));
		}
		running(c.get());
	}

	/**
	 * Depth-first search that returns true only for a visible PluginGLView. A hidden one ends its
	 * own branch but does not stop the search of the remaining siblings.
	 */
	static boolean findGLView(View v) {
		if (v instanceof PluginGLView) return v.getVisibility() == View.VISIBLE;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (findGLView(((android.view.ViewGroup) v).getChildAt(i))) return true;
		return false;
	}

	@Test
	public void environmentButtonsAndGesturesNavigate() throws Exception {
		PluginActivity a = start(PluginActivity.class).get();
		// The tour has two environments, so stepping forward from the Hall wraps to the Poster,
		// and stepping back returns to the Hall.
		a.findViewById(R.id.next_env).performClick();
		assertEquals("Hall", text(a, R.id.env_label));
		assertEquals(1, a.fakeTracker.getActiveEnv());
		a.findViewById(R.id.next_env).performClick(); // wraps around
		a.findViewById(R.id.prev_env).performClick();
		assertEquals("Hall", text(a, R.id.env_label));
		a.findViewById(R.id.prev_env).performClick();
		assertEquals("Poster", text(a, R.id.env_label));

		// one finger moves the active environment's view
		touch(a, 0, MotionEvent.ACTION_DOWN, 200, 400);
		// Moving the finger by (+30, +40) shifts the active view's translation to -30 in x and 40
		// in y; the other environment's view stays at 0.
		touch(a, 10, MotionEvent.ACTION_MOVE, 230, 440);
		float[] v = a.fakeTracker.getEnvView(0);
		assertEquals(-30, v[12], 1e-3);
		assertEquals(40, v[13], 1e-3);
		assertEquals(0, a.fakeTracker.getEnvView(1)[12], 1e-3);
		// a second finger: spreading them apart zooms, turning them rotates about z
		touch(a, 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 440, 330, 440);
		touch(a, 30, MotionEvent.ACTION_MOVE, 230, 440, 230, 640);
		v = a.fakeTracker.getEnvView(0);
		assertEquals(2, v[16], 1e-3);
		assertEquals(0, v[0], 1e-3);
		// a third finger: moving it tilts the view about an axis in the screen plane
		touch(a, 40, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 440, 230, 640, 430, 540);
		// The third finger moves 100 px left; this tilts the view, lowering v[10], while the
		// two-finger scale stays 2.
		touch(a, 50, MotionEvent.ACTION_MOVE, 230, 440, 230, 640, 330, 540);
		v = a.fakeTracker.getEnvView(0);
		assertTrue(v[10] < 0.9);
		assertEquals(2, v[16], 1e-3);
		// three fingers turning unevenly: the turn about z is the edges' smallest, here the 1-3 edge's
		touch(a, 55, MotionEvent.ACTION_MOVE, 230, 440, 240, 630, 340, 540);
		// The 1-3 edge goes from (100, 100) to (110, 100) in dx, dy. Its turn is atan2(100, 110) -
		// π/4, about 0.7378 - 0.7854 = -0.0476 rad, and this is the smallest among the edges.
		assertEquals(Math.atan2(100, 110) - Math.PI / 4, a.rot2dAngle, 1e-6);
		// Lifts pointer index 2, then 1, then the last finger; afterwards no pointer positions are
		// kept.
		for (int up = 2; up > 0; up--)
			touch(a, 60, MotionEvent.ACTION_POINTER_UP | (up << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 440, 230, 640, 330, 540);
		touch(a, 70, MotionEvent.ACTION_UP, 230, 440);
		assertTrue(a.usedPointerLastPositions.isEmpty());
	}

	@Test
	public void menuKeyDialogAndHelp() throws Exception {
		PluginActivity a = start(PluginActivity.class).get();
		// The menu key opens a dialog whose first item turns the flash on.
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.menu_flash_on), d.getListView().getAdapter().getItem(0).toString());

		Menu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		View help = a.findViewById(R.id.instructions);
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.action_help)));
		assertEquals(View.VISIBLE, help.getVisibility());
		// Any touch on the instructions overlay hides it again.
		help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.GONE, help.getVisibility());
	}

	@Test
	public void rendererCallbacksLoadContentsAndFollowContentEvents() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(TOUR, "guide.wav").getPath()),
				new ShadowMediaPlayer.MediaInfo(10, 0)); // the stand-in player knows the guide (10 ms) as a device would
		PluginActivity a = start(PluginActivity.class).get();
		PluginRenderer r = renderer(a);
		// Content 0 of environments 0 and 1 must get different texture ids.
		assertTrue(r.getTextureID(0, 0) != r.getTextureID(1, 0));
		AudioContent guide = (AudioContent) contents(a).get(1);
		assertNotNull(field(guide, AudioContent.class, "mMediaPlayer")); // loaded
		assertNotNull(field(guide, AudioContent.class, "mIntent")); // linked to the activity
		assertTrue(r.isTracking(0, 0));
		// isTracking(0, 0) follows content 0's visibility.
		contents(a).get(0).setVisible(false);
		assertFalse(r.isTracking(0, 0));
	}

	@Test
	public void tourChapterButtonPlaysNextAndPreviousChange() throws Exception {
		PluginActivity a = start(PluginActivity.class).get();
		// Clicking the tour controls plays chapter 0; its subtitle is typed out, and once the
		// chapter ends the next one shows on its own.
		a.findViewById(R.id.tour_controls).performClick();
		until(() -> text(a, R.id.subText).equals("Welcome\u2588"));
		until(() -> text(a, R.id.tour_controls).startsWith("= CHAPTER 1 =")); // the next chapter follows
		assertTrue(a.cm.isVisible(1, LIGHT)); // setState switched the light on
		// The previous and next buttons change only the chapter shown, here between chapter 0 and
		// chapter 1.
		a.findViewById(R.id.prev_chapter).performClick();
		assertEquals("= CHAPTER 0 =\nThe poster\n", text(a, R.id.tour_controls));
		a.findViewById(R.id.next_chapter).performClick();
		assertEquals("= CHAPTER 1 =\nThe hall\n", text(a, R.id.tour_controls));
	}

	@Test
	public void tapReachesContentAndDoubleTapFollowsLink() throws Exception {
		PluginActivity a = start(PluginActivity.class).get();
		// Two taps 150 ms apart on the poster's picture follow its link with an ACTION_VIEW
		// intent.
		touch(a, 0, MotionEvent.ACTION_DOWN, 200, 400);
		touch(a, 50, MotionEvent.ACTION_UP, 200, 400);
		touch(a, 150, MotionEvent.ACTION_DOWN, 200, 400);
		touch(a, 200, MotionEvent.ACTION_UP, 200, 400);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/daro/picture.html", view.getDataString());

		a.findViewById(R.id.next_env).performClick(); // the Hall: press and release the button
		assertFalse(a.cm.isVisible(1, LIGHT));
		// A single tap on the Hall's button switches the light on through its state container.
		touch(a, 1000, MotionEvent.ACTION_DOWN, 200, 400);
		touch(a, 1050, MotionEvent.ACTION_UP, 200, 400);
		assertTrue(a.cm.isVisible(1, LIGHT)); // the button drove the state container
		// two fingers press the button's image, then its pressed image; each release acts on its own
		boolean[] moved = {false};
		for (Content content : contents(a))
			content.addUIEventListener((tag, event) -> moved[0] |= event.equals(Content.IS_MOVED), 0);
		// The first finger presses the button at (200, 400) and a second finger presses it again
		// at (220, 400). The ACTION_POINTER_UP carries index 0, so the first finger lifts and its
		// release switches the light off.
		touch(a, 3000, MotionEvent.ACTION_DOWN, 200, 400);
		touch(a, 3010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 220, 400);
		touch(a, 3020, MotionEvent.ACTION_POINTER_UP, 200, 400, 220, 400);
		assertFalse(a.cm.isVisible(1, LIGHT));
		touchFrom(1, a, 3030, MotionEvent.ACTION_MOVE, 230, 410); // the second finger, now at index 0
		assertTrue(moved[0]); // moved the button, not the view
		assertEquals(0, a.fakeTracker.getEnvView(1)[12], 1e-3);
		// The remaining finger's release acts on its own and switches the light back on.
		touchFrom(1, a, 3040, MotionEvent.ACTION_UP, 230, 410);
		assertTrue(a.cm.isVisible(1, LIGHT));
	}

	@Test
	public void trackingModeToggleWithCameraTracker() throws Exception {
		CameraPlugin a = start(CameraPlugin.class).get();
		View toggle = a.findViewById(R.id.activate_tracking);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		// With a camera tracker the viewer starts in tracking mode, and the environment label is
		// hidden.
		assertTrue(a.mTrackerMode);
		assertEquals(View.GONE, a.findViewById(R.id.env_label).getVisibility());

		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Item 1 of the menu-key dialog sets the camera tracker's focus mode to normal.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(Tracker.FOCUS_MODE_NORMAL, ((CameraTracker) a.tracker).focusMode);

		toggle.performClick(); // free navigation, starting at the environment the camera tracks
		assertFalse(a.mTrackerMode);
		assertEquals("Hall", text(a, R.id.env_label));
		assertEquals(1, a.fakeTracker.getActiveEnv());
		toggle.performClick();
		// Toggling back returns to tracking mode and hides the label again.
		assertTrue(a.mTrackerMode);
		assertEquals(View.GONE, a.findViewById(R.id.env_label).getVisibility());
	}

	@Test
	public void recreatedViewerKeepsChapterTrackingModeAndEnvironmentStates() throws Exception {
		ActivityController<CameraPlugin> c = start(CameraPlugin.class);
		c.get().findViewById(R.id.activate_tracking).performClick(); // free navigation in the Hall
		c.get().findViewById(R.id.next_chapter).performClick();
		touch(c.get(), 0, MotionEvent.ACTION_DOWN, 200, 400); // the switch turns the light on
		touch(c.get(), 50, MotionEvent.ACTION_UP, 200, 400);
		assertTrue(c.get().cm.isVisible(1, LIGHT));
		// recreate() destroys the activity and builds a new one from its saved state, so running()
		// is needed again. The chapter, the free navigation mode and the light's state must all
		// survive this.
		c.recreate();
		CameraPlugin a = c.get();
		running(a);
		assertEquals("= CHAPTER 1 =\nThe hall\n", text(a, R.id.tour_controls));
		assertFalse(a.mTrackerMode);
		assertTrue(a.cm.isVisible(1, LIGHT));
		c.pause().stop().destroy(); // audio content is unlinked without throwing
	}

	@Test
	public void trackersProjectAndAnswerForTargetsOutsideTheTracker() throws Exception {
		PluginActivity a = start(PluginActivity.class).get();
		float[] p = a.fakeTracker.getProjectionMatrix();
		// A perspective matrix has p[10] = -(f+n)/(f-n) and p[14] = -2fn/(f-n), so p[14]/(p[10]-1)
		// = n and p[14]/(p[10]+1) = f. For example, with n = 1 and f = 100, p[10] ≈ -1.0202 and
		// p[14] ≈ -2.0202, giving 1 and 100.
		assertEquals(1, p[14] / (p[10] - 1), 1e-3); // near plane at 1, in front of the far plane
		assertTrue(p[14] / (p[10] + 1) > 1);
		assertNull(a.fakeTracker.getTargetTexture("hall")); // the Hall's target is not the raw tracker's
		assertNull(a.fakeTracker.getTargetModel("hall"));

		// The abstract GL and focus methods are stubbed, so only init() and deinit() are
		// exercised, switching isInitialized on and off.
		SensorTracker s = new SensorTracker(null, a) {
			public void onSurfaceCreated() {}
			public void onSurfaceChanged(GL10 gl, int width, int height) {}
			public boolean requiresAlpha() { return false; }
			public boolean setFocusMode(int mode) { return true; }
		};
		assertTrue(s.init());
		assertTrue(s.isInitialized());
		s.deinit();
		assertFalse(s.isInitialized());
	}

	@Test
	public void subtitleAnimationIsCutShortByTheNextPushOrClear() throws Exception {
		TextHandler h = new TextHandler(200); // no view attached
		// The 19 characters at 200 ms each take 3.8 s to type, which is why the comment speaks of
		// four seconds.
		h.push("Welcome to the hall"); // types for four seconds
		Thread.sleep(300);
		long t = System.currentTimeMillis();
		h.push("Listen to the guide");
		// A new push must cut the running animation short rather than wait for it, so it returns
		// within 500 ms.
		assertTrue(System.currentTimeMillis() - t < 500);
		Thread.sleep(300);
		t = System.currentTimeMillis();
		h.clear();
		assertTrue(System.currentTimeMillis() - t < 500);
		ReentrantLock lock = field(h, TextHandler.class, "textLock");
		// Waits up to 2 s (200 × 10 ms) for the lock to be released and the text to be empty.
		for (int n = 0; n < 200 && (lock.isLocked() || !"".equals(field(h, TextHandler.class, "currentText"))); n++)
			Thread.sleep(10);
		assertFalse(lock.isLocked()); // the clear ran to its end, also without a view
		assertEquals("", field(h, TextHandler.class, "currentText"));
	}
}
