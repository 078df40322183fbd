package uk.ac.alnerio.daro.plugin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.ac.alnerio.daro.core.manifest.VideoContent;

@RunWith(RobolectricTestRunner.class)
public class FullscreenPlaybackTest {
	private static final String MOVIE = "/sdcard/movie.mp4";

	private static long state(VideoContent video) {
		return video.getState(null).get(0);
	}

	@Test
	public void videoPlaysFullscreenFromItsPositionAndResumesFromTheReturnedOne() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
		viewer.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		VideoContent video = new VideoContent(null, MOVIE, null);
		video.setActivity(viewer);
		video.setupSurfaceTexture(1);
		video.load();
		shadowOf(Looper.getMainLooper()).idle();
		video.play(1500);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(video.showLinkedContent());
		Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(1500, request.getIntExtra("currentSeekPosition", -1));
		video.unload(); // the viewer pauses

		FullscreenPlayback player = Robolectric.buildActivity(FullscreenPlayback.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		player.finish();

		Intent result = shadowOf(player).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		int returned = result.getIntExtra("currentSeekPosition", -1);
		assertTrue("played on from 1500 for 2 s: " + returned, returned >= 3500 && returned < 3600);
		assertTrue(result.getBooleanExtra("playing", false));

		// back in the viewer, which loads its contents again, the content plays on from there
		video.returnFromLinkedContent(result);
		video.load();
		shadowOf(Looper.getMainLooper()).idle();
		long resumed = state(video) - (3L << 32);
		assertTrue("playing from " + returned + ": " + resumed, resumed >= returned && resumed < returned + 100);
	}

	@Test
	public void aTouchPausesAndTheResultSaysSo() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent request = new Intent().putExtra("movieName", MOVIE).putExtra("currentSeekPosition", 700)
				.putExtra("shouldPlayImmediately", false);
		FullscreenPlayback player = Robolectric.buildActivity(FullscreenPlayback.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		player.finish();

		Intent result = shadowOf(player).getResultIntent();
		int position = result.getIntExtra("currentSeekPosition", -1);
		assertTrue("paused after 1 s from 700: " + position, position >= 1700 && position < 1800);
		assertFalse(result.getBooleanExtra("playing", true));
	}
}
