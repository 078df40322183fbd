/*
 * Full-screen media player activity started for a result. onCreate reads the start position, the
 * autoplay flag and the orientation from the intent and prepares a MediaPlayer asynchronously,
 * while the SurfaceView callbacks attach and detach the display. onPrepared seeks and may start
 * playback; after that a tap toggles pause, and the end of the medium finishes the activity.
 * mPrepared guards every query to the player, so finish can report before preparation.
 */
package uk.ac.alnerio.daro.plugin.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import uk.ac.alnerio.daro.core.R;

/**
 * Plays a medium (extra "movieName": a file path or URL) in full screen from "currentSeekPosition"
 * (ms), at once when "shouldPlayImmediately" is set, in the "requestedOrientation" of the caller. A
 * touch pauses and resumes. On the way out the result carries "currentSeekPosition" and "playing".
 */
public class FullscreenPlayback extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final String LOGTAG = "FullscreenPlayback";

	private MediaPlayer mMediaPlayer = null;
	private boolean mPrepared = false;
	/**
	 * Milliseconds to seek to once prepared; it is also handed back unchanged if the activity ends
	 * before preparation.
	 */
	private int mSeekPosition = 0;
	private boolean mShouldPlay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setRequestedOrientation(intent.getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		mSeekPosition = intent.getIntExtra("currentSeekPosition", 0);
		mShouldPlay = intent.getBooleanExtra("shouldPlayImmediately", false);

		setContentView(R.layout.fullscreen_layout);
		((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		try {
			mMediaPlayer.setDataSource(intent.getStringExtra("movieName"));
			// prepareAsync returns at once; onPrepared later sets mPrepared.
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(LOGTAG, "Could not open " + intent.getStringExtra("movieName") + ": " + e);
			// The player is not prepared here, so finish returns the requested position and flag.
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// The seek waits until preparation because a player cannot seek before it is prepared.
		mp.seekTo(mSeekPosition);
		if (mShouldPlay)
			mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reacting only to ACTION_UP toggles once per tap, not on both down and up.
		if (event.getAction() == MotionEvent.ACTION_UP && mPrepared) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.pause();
			else
				mMediaPlayer.start();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Every way out hands the position and whether the medium was playing back to the caller. */
	@Override
	public void finish() {
		Intent result = new Intent();
		// Until preparation the player has no meaningful position, so the values from the intent
		// are returned.
		result.putExtra("currentSeekPosition", mPrepared ? mMediaPlayer.getCurrentPosition() : mSeekPosition);
		result.putExtra("playing", mPrepared ? mMediaPlayer.isPlaying() : mShouldPlay);
		setResult(RESULT_OK, result);
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isPlaying is asked only of a prepared player; playback pauses while the activity is not
		// in front.
		if (mPrepared && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// finish has already read the player's state by the time the activity is destroyed.
		mMediaPlayer.release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaching stops the player from drawing to a surface that no longer exists.
		mMediaPlayer.setDisplay(null);
	}
}
