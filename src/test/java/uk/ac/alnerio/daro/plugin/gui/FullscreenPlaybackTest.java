/*
 * Runs the viewer and the full-screen player under Robolectric, with ShadowMediaPlayer playing
 * registered media info instead of decoding files. The first test builds a one-video tour in a
 * temporary folder and starts the viewer. It double taps the playing video, runs
 * FullscreenPlayback with the intent the viewer asked for, pauses it and feeds its result intent
 * back. The video then has to hold the returned position, also after its player is rebuilt. The
 * second test plays audio, video and tour media twice, with stop() in between, under the shadow's
 * on-device state checks.
 */
package uk.ac.alnerio.daro.plugin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.ac.alnerio.daro.core.manifest.AudioContent;
import uk.ac.alnerio.daro.core.manifest.TourMediaPlayer;
import uk.ac.alnerio.daro.core.manifest.VideoContent;

/** FullscreenPlayback through the viewer: a double tap on a playing video plays it in full screen; the paused result comes back to the content. Media contents play again after stop(). */
@RunWith(RobolectricTestRunner.class)
public class FullscreenPlaybackTest {
	/**
	 * Holds the tour folder, the asset folder and the movie file; JUnit deletes it after each
	 * test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void doubleTapPlaysVideoFullscreenAndItsPausedPositionComesBack() throws Exception {
		File tour = tmp.newFolder("tour");
		// The example picture serves as both the preview and the tracker's target file. The movie
		// is a single byte, because the shadow player only needs the media info registered for its
		// path: 60000 ms long, with no preparation delay.
		Files.copy(new File("src/main/assets/examples/tour/picture.png").toPath(), new File(tour, "picture.png").toPath());
		File movie = new File(tour, "movie.mp4");
		Files.write(movie.toPath(), new byte[] {0});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Files.write(new File(tour, "Manifest.xml").toPath(), ("<manifest id=\"v\" type=\"POSTER\"><meta title=\"Video\" preview=\"picture.png\"/>"
				+ "<tracker type=\"daro.tracker.raw\"><targetfile name=\"t\" src=\"picture.png\" type=\"image\"/></tracker>"
				+ "<environment name=\"Screen\"><targets><target name=\"t\"/></targets><contents>"
				+ "<videoContent src=\"movie.mp4\" autoPlay=\"true\"/></contents></environment></manifest>").getBytes());
		// Uses the same extras and start-up steps as PluginActivityTest; running() waits for
		// loading and drives the GL callbacks once.
		ActivityController<PluginActivity> c = Robolectric.buildActivity(PluginActivity.class,
				PluginActivityTest.extras(new File(tour, "Manifest.xml").toURI().toString(), tmp.newFolder())).setup();
		PluginActivity a = c.get();
		PluginActivityTest.running(a);
		VideoContent video = (VideoContent) PluginActivityTest.contents(a).get(0);
		// Advances the main looper's clock by 1.5 s, so the autoPlay video has started and played
		// on to about 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(video.isPlaying());

		// Two taps at 0 and 150 ms on the same point form a double tap, which asks for
		// FullscreenPlayback as an activity for result.
		for (long t : new long[] {0, 150}) {
			PluginActivityTest.touch(a, t, MotionEvent.ACTION_DOWN, 200, 400);
			PluginActivityTest.touch(a, t + 50, MotionEvent.ACTION_UP, 200, 400);
		}
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(request.getBooleanExtra("shouldPlayImmediately", false));
		// Pauses and stops the viewer, as Android does when the full-screen activity covers it.
		c.pause().stop();

		FullscreenPlayback player = Robolectric.buildActivity(FullscreenPlayback.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The full-screen player takes over the orientation the viewer requested.
		assertEquals(a.getRequestedOrientation(), player.getRequestedOrientation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); // a touch pauses
		player.finish();
		Intent result = shadowOf(player).getResultIntent();
		int returned = result.getIntExtra("currentSeekPosition", -1);
		// The player starts where the viewer was, about 1500 ms, and plays 1 s of looper time
		// before the touch pauses it, so the position lands in [2500, 2600).
		assertTrue("played on from 1500 for 1 s: " + returned, returned >= 2500 && returned < 2600);
		assertFalse(result.getBooleanExtra("playing", true));

		c.restart();
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
		c.resume();
		// The state's upper 32 bits hold the code 2 and its lower bits the position. For example,
		// a returned position of 2500 gives 8589934592 + 2500 = 8589937092.
		assertEquals((2L << 32) + returned, (long) video.getState(null).get(0)); // paused at the returned position
		// A surface change reloads the contents and so creates a new media player; that player
		// must stay paused at the returned position instead of restarting.
		PluginActivityTest.renderer(a).onSurfaceChanged(null, 480, 800); // loads the contents again
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.isPlaying());
		assertEquals((2L << 32) + returned, (long) video.getState(null).get(0)); // the new player waits there
	}

	/** Audio, video and tour media play again after stop(); as on a device, a stopped player that seeks or starts fails. */
	@Test
	public void stoppedMediaPlayAgain() throws Exception {
		// An empty file is enough, because the shadow player plays the media info registered for
		// its path.
		File movie = tmp.newFile("movie.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioContent audio = new AudioContent(null, movie.getAbsolutePath(), null);
		VideoContent video = new VideoContent(null, movie.getAbsolutePath(), null);
		TourMediaPlayer tour = new TourMediaPlayer(movie.getAbsolutePath());
		// A video needs a surface texture before it can load; setupSurfaceTexture(1) supplies one.
		assertFalse(video.load()); // no surface texture yet: nothing is loaded
		video.setupSurfaceTexture(1);
		assertTrue(audio.load() && video.load() && tour.load());
		shadowOf(Looper.getMainLooper()).idle();
		// Each mMediaPlayer is read by reflection from the object's own class. EMULATE makes calls
		// that are invalid in the player's current state behave as on a device.
		for (Object m : new Object[] {audio, video, tour})
			shadowOf((MediaPlayer) PluginActivityTest.field(m, m.getClass(), "mMediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The second round passes only if stop() left each player able to play again, because
		// seeking or starting a stopped player fails under EMULATE.
		for (int i = 0; i < 2; i++) {
			assertTrue(audio.play(AudioContent.CURRENT_POSITION) && video.play(VideoContent.CURRENT_POSITION) && tour.play(TourMediaPlayer.CURRENT_POSITION));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertTrue(audio.isPlaying() && video.isPlaying() && tour.isPlaying());
			assertTrue(audio.stop() && video.stop() && tour.stop());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
