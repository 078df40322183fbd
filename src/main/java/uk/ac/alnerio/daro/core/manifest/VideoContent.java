/*
 * Plays a video file with an Android MediaPlayer that draws onto the inherited surface texture,
 * or, below API 14, marks the video fullscreen-only and hands playback to a FullscreenPlayback
 * activity through an Intent. load creates the player and prepares it asynchronously. The
 * MediaPlayer callbacks then move mCurrentState through READY, PLAYING, REACHED_END and ERROR and
 * publish the Player:: event strings to listeners. mSeekPosition and mWasPlaying carry the
 * position and whether playback was running across unload and load, stop, the fullscreen activity
 * and saved state, so onPrepared can resume there. mMediaPlayerLock guards the player, and load
 * takes it before mSurfaceTextureLock.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import uk.ac.alnerio.daro.plugin.gui.FullscreenPlayback;

public class VideoContent extends SurfaceTextureContent implements MediaPlayer.OnPreparedListener, 
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		Link, Loadable, Playable {
	private static final String TAG = "VideoContent";
	/**
	 * ON_TEXTURE is set by a successful load on API 14 or higher and FULLSCREEN_ONLY below it.
	 * UNKNOWN holds before load, after unload and when no surface texture was ready.
	 */
	public enum MEDIA_TYPE {
		ON_TEXTURE(0),
		FULLSCREEN_ONLY(1),
		UNKNOWN(2);

		private int type = 0;
		private MEDIA_TYPE(int val) {
			type = val;
		}
		public int getNumericType() { return type; }
	}
	
	public enum MEDIA_STATE {
		REACHED_END(0),
		PAUSED(1),
		STOPPED(2),
		PLAYING(3),
		READY(4),
		NOT_READY(5),
		ERROR(6);
		
		private int type = 0;
		private MEDIA_STATE(int val) {
			type = val;
		}
		public int getNumericType() { return type; }
	}
	
	/**
	 * These strings are passed to publishNewEvent as the player changes state;
	 * VideoPlayerContainer matches them to drive its control button.
	 */
	public static final String PLAYER_READY = "Player::ready";
	public static final String PLAYER_ERROR = "Player::errorOccured";
	public static final String PLAYER_REACHED_END = "Player::reachedEnd";
	public static final String PLAYER_STARTED = "Player::playing";
	public static final String PLAYER_PAUSED = "Player::paused";
	public static final String PLAYER_STOPPED = "Player::stopped";

	private MediaPlayer mMediaPlayer = null;
	private Surface mSurface = null;
	private MEDIA_TYPE mVideoType = MEDIA_TYPE.UNKNOWN;
	/**
	 * Written only by onBufferingUpdate, and only for the current player.
	 */
	private int mCurrentBufferingPercentage = 0;
	public String mMovieName = "";
	/**
	 * Stays null until setActivity gets a non-null activity; showLinkedContent returns false while
	 * it is null.
	 */
	Intent mIntent = null;
	private Activity mActivity = null;
	private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
	// if mSeekPosition is not negative, it defines the position the movie has to be played from.
	// if mSeekPosition is CURRENT_POSITION (-1), playback continues from the player's current position.
	private int mSeekPosition = 0;
	/**
	 * Tells onPrepared and resumeContent whether to start playback. unload, getState, setState and
	 * returnFromLinkedContent set it, and stop clears it.
	 */
	public boolean mWasPlaying = false;
	
	/**
	 * Created in init, which the constructor calls, so every locking method depends on init having
	 * run first.
	 */
	private ReentrantLock mMediaPlayerLock = null;
	public static final int CURRENT_POSITION = -1;
	/**
	 * Set true by load and unload and false by updateContentData; setDirty follows each change
	 * with updateVisible.
	 */
	private boolean isDirty = true;
	
	/**
	 * Video content from the given file name with the given geometry.
	 * 
	 * @param fileName video file name.
	 * @param geometry geometry of the content.
	 */
	public VideoContent(UIElement parent, String fileName, float[] geometry) {
		super(parent, geometry);
		mMovieName = fileName;
		init();
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the player and its Surface if they are still held when the object is collected.
		deinit();
		super.finalize();
	}

	@Override
	public boolean init() {
    	super.init();
		mCurrentState = MEDIA_STATE.NOT_READY;
		mSeekPosition = 0;
		// init makes a new lock on each call, so init must not run while another thread holds the
		// old lock.
		mMediaPlayerLock = new ReentrantLock();
		return true;
	}

	@Override
	public boolean deinit() {
		unload();
		super.deinit();	
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean load() {
		setDirty(true);
		boolean result = false;
		// Lock order is player then surface texture, released in reverse; the texture cannot
		// change while a Surface is being built on it.
		mMediaPlayerLock.lock();
		mSurfaceTextureLock.lock();
		// A second load returns false and leaves the existing player in place.
		if( mCurrentState == MEDIA_STATE.READY || mMediaPlayer != null ) {
			Log.e(TAG, "Already loaded.");
		} else {
			// playback on a texture needs API 14 or higher
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				if( mSurfaceTexture == null ) {
					Log.e(TAG, "Can't load file to ON_TEXTURE because the Surface Texture is not ready");
				} else {
					try {
						mMediaPlayer = new MediaPlayer();
						Log.i(TAG, "Trying to set up media player with src from file " + mMovieName);
						mMediaPlayer.setDataSource(mMovieName);
						// prepareAsync returns at once; only when onPrepared later sets READY may
						// play, seek and the size queries use the player.
						mMediaPlayer.prepareAsync();
						mMediaPlayer.setOnPreparedListener(this);
						mMediaPlayer.setOnBufferingUpdateListener(this);
						mMediaPlayer.setOnCompletionListener(this);
						mMediaPlayer.setOnErrorListener(this);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// The Surface wraps the inherited SurfaceTexture so decoded frames land in
						// texture mTextureID; unload releases it.
						mSurface = new Surface(mSurfaceTexture);
						mMediaPlayer.setSurface(mSurface);
						mVideoType = MEDIA_TYPE.ON_TEXTURE;
					} catch (Exception e) { 
						// This early return skips the shared unlock path, so both locks are
						// released here in reverse order after the partial player is released.
						Log.e(TAG, "Error while creating the MediaPlayer: " + e.toString());
						mCurrentState = MEDIA_STATE.ERROR;
						if( mMediaPlayer != null )
							mMediaPlayer.release();
						mMediaPlayer = null;
						mMediaPlayerLock.unlock();
						mSurfaceTextureLock.unlock();
						return false;
					}
				}
			} else {
				mVideoType = MEDIA_TYPE.FULLSCREEN_ONLY;
			}
			if( mVideoType == MEDIA_TYPE.FULLSCREEN_ONLY ) {
				// No MediaPlayer exists here, so READY and REACHED_END are published at once
				// rather than by callbacks.
				mCurrentState = MEDIA_STATE.READY;
				publishNewEvent(PLAYER_READY);
				publishNewEvent(PLAYER_REACHED_END);
			}
			// Without a surface texture no type was set and nothing is loaded.
			result = (mVideoType != MEDIA_TYPE.UNKNOWN);
		}
		mSurfaceTextureLock.unlock();
		mMediaPlayerLock.unlock();
		return result;
	}

	@Override
	public boolean unload() {
		setDirty(true);
		mMediaPlayerLock.lock();
		if( mMediaPlayer != null ) {
			try {
				Log.i(TAG, "unload: current pos:" + mMediaPlayer.getCurrentPosition());
				// Position and playing flag are saved so that onPrepared after the next load
				// resumes there, for example at 30000 ms and still playing.
				mSeekPosition = mMediaPlayer.getCurrentPosition();
				mWasPlaying = (mCurrentState == MEDIA_STATE.PLAYING);
				// stop can throw in some player states; catching it lets release still run.
				mMediaPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "Could not stop playback");
			}
			mMediaPlayer.release();
			mMediaPlayer = null;		
			mSurface.release();
			mSurface = null;
		}
		mMediaPlayerLock.unlock();
		// State and type are reset even when no player existed.
		mCurrentState = MEDIA_STATE.NOT_READY;
		mVideoType = MEDIA_TYPE.UNKNOWN;
		return true;
	}

	@Override
	public boolean needsUpdate() {
		return isPlaying();
	}

	@Override
	public boolean isPlayableOnTexture() {
		if( mVideoType == MEDIA_TYPE.ON_TEXTURE ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True after any successful load and false while the type is UNKNOWN.
	 */
	public boolean isPlayableFullscreen() {
		if( mVideoType == MEDIA_TYPE.FULLSCREEN_ONLY || mVideoType == MEDIA_TYPE.ON_TEXTURE ) {
			return true;
		} else {
			return false;
		}
	}

	MEDIA_STATE getStatus( ) {
		return mCurrentState;
	}

	@Override
	public int getContentWidth() {
		if( ! isPlayableOnTexture() ) 
			return -1;

		if( mCurrentState == MEDIA_STATE.NOT_READY ||
			mCurrentState == MEDIA_STATE.ERROR ) {
			Log.e(TAG, "Cannot get the video width if it is not ready");
			return -1;
		} else {
			int result = -1;
			mMediaPlayerLock.lock();
			if( mMediaPlayer != null ) {
				result = mMediaPlayer.getVideoWidth();
			}
			mMediaPlayerLock.unlock();
			return result;
		}
	}

	@Override
	public int getContentHeight() {
		if( ! isPlayableOnTexture() ) 
			return -1;

		if( mCurrentState == MEDIA_STATE.NOT_READY ||
			mCurrentState == MEDIA_STATE.ERROR ) {
			Log.e(TAG, "Cannot get the video height if it is not ready");
			return -1;
		} else {
			int result = -1;
			mMediaPlayerLock.lock();
			if( mMediaPlayer != null ) {
				result = mMediaPlayer.getVideoHeight();
			}
			mMediaPlayerLock.unlock();
			return result;
		}
	}

	/**
	 * @return the length of the video in seconds, or -1 if it is not available.
	 */
	public float getLength() {
		if( ! isPlayableOnTexture() ) 
			return -1;

		if( mCurrentState == MEDIA_STATE.NOT_READY ||
			mCurrentState == MEDIA_STATE.ERROR ) {
			return -1;
		} else {
			int result = -1;
			mMediaPlayerLock.lock();
			if( mMediaPlayer != null ) {
				// Integer division truncates before the result becomes a float, so 90500 ms gives
				// 90.0.
				result = mMediaPlayer.getDuration() / 1000;
			}
			mMediaPlayerLock.unlock();
			return result;

		}
	}

	/**
	 * Called to perform the "selection" action
	 * (e.g. click, touch, or enter key) to this link.
	 */
	@Override
	public boolean showLinkedContent() {
		if( mIntent != null ) {
			if( isPlayableOnTexture() ) { 
				mMediaPlayerLock.lock();
				
				if( mMediaPlayer == null ) {
					mMediaPlayerLock.unlock();
					return false;
				}
				if( mMediaPlayer.isPlaying() )
					mIntent.putExtra("shouldPlayImmediately", true);
				else
					mIntent.putExtra("shouldPlayImmediately", false);
				try {
					mMediaPlayer.pause();
				} catch (Exception e) {
					Log.e(TAG, "Could not pause playback");
				}

				if( mSeekPosition != VideoContent.CURRENT_POSITION )
					mIntent.putExtra("currentSeekPosition", mSeekPosition);
				else
					mIntent.putExtra("currentSeekPosition", mMediaPlayer.getCurrentPosition());
				mMediaPlayerLock.unlock();
			} else {
				// It is not playable on the texture, so start playing on the new activity
				mIntent.putExtra("shouldPlayImmediately", true);
				// from the stored position or from the beginning
				if( mSeekPosition != VideoContent.CURRENT_POSITION )
					mIntent.putExtra("currentSeekPosition", mSeekPosition);
				else
					mIntent.putExtra("currentSeekPosition", 0);
			}
			mIntent.putExtra("requestedOrientation", mActivity.getRequestedOrientation());
			mIntent.putExtra("movieName", mMovieName);

			// returnFromLinkedContent reads the currentSeekPosition and playing extras back from
			// an Intent.
			mActivity.startActivityForResult(mIntent, 1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * position is in milliseconds, or CURRENT_POSITION. On a texture the seek target is the
	 * explicit position if given, 0 after REACHED_END, or else mSeekPosition. For example, a pause
	 * at 12000 stores 12000, and play(CURRENT_POSITION) then seeks to 12000 and starts.
	 */
	public boolean play(int position) {
		if ( mVideoType == MEDIA_TYPE.FULLSCREEN_ONLY ) {
			// This first value is always overwritten by the branch below.
			mIntent.putExtra("currentSeekPosition", 0);
			mIntent.putExtra("shouldPlayImmediately", true);
			if( position != CURRENT_POSITION ) {
				mIntent.putExtra("currentSeekPosition", position);
			} else {
				mIntent.putExtra("currentSeekPosition", 0);
			}
			mIntent.putExtra("requestedOrientation", mActivity.getRequestedOrientation());
			mIntent.putExtra("movieName", mMovieName);
			mActivity.startActivityForResult(mIntent, 1);
			return true;
		} else if( mVideoType == MEDIA_TYPE.ON_TEXTURE ) {
			if( mCurrentState == MEDIA_STATE.NOT_READY ||
				mCurrentState == MEDIA_STATE.ERROR ) {
				Log.e(TAG, "Cannot play this video if it is not ready");
				// Only this path and a failed explicit seek publish PLAYER_ERROR; the other
				// failures return false without an event.
				publishNewEvent(PLAYER_ERROR);
				return false;
			} else {
				mMediaPlayerLock.lock();
				// if at a certain position
				if( position != CURRENT_POSITION ) {
					try {
						mMediaPlayer.seekTo(position);
					} catch (Exception e) {
						mMediaPlayerLock.unlock();
						Log.e(TAG, "Could not seek to position");
						publishNewEvent(PLAYER_ERROR);
						return false;
					}
				} else if (mCurrentState == MEDIA_STATE.REACHED_END) {
					// or if we reached the end of the clip, play from beginning.
					try {
						mMediaPlayer.seekTo(0);
						mCurrentState = MEDIA_STATE.READY;
					} catch (Exception e) {
						mMediaPlayerLock.unlock();
						Log.e(TAG, "Could not seek to position");
						return false;
					}
				} else {
					try {
						// (if we were paused/stopped before)
						mMediaPlayer.seekTo(mSeekPosition);
					} catch (Exception e) {
						mMediaPlayerLock.unlock();
						Log.e(TAG, "Could not seek to position");
						return false;
					}
				}
				try {
					mMediaPlayer.start();
				} catch (Exception e) {
					mMediaPlayerLock.unlock();
					Log.e(TAG, "Could not start playback");
					return false;
				}
				mCurrentState = MEDIA_STATE.PLAYING;
				mMediaPlayerLock.unlock();
				// From here on the live player position counts, and getState and showLinkedContent
				// read it from the player.
				mSeekPosition = VideoContent.CURRENT_POSITION;
				publishNewEvent(PLAYER_STARTED);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Acts only while the player is actually playing, and records the position so the next
	 * play(CURRENT_POSITION) resumes there. PAUSED and its event are still set if pause throws.
	 * Calling it on a paused video returns false.
	 */
	public boolean pause() {
		if( ! isPlayableOnTexture() ) 
			return false;

		if( mCurrentState == MEDIA_STATE.NOT_READY || 
				mCurrentState == MEDIA_STATE.ERROR ) {
			Log.e(TAG, "Cannot pause this video if it is not ready");
			return false;
		} else {
			boolean result = false;
			mMediaPlayerLock.lock();
			if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
				try {
					mMediaPlayer.pause();
					mSeekPosition = mMediaPlayer.getCurrentPosition();
				} catch (Exception e) {
					Log.e(TAG, "Could not pause playback");
				}
				mCurrentState = MEDIA_STATE.PAUSED;
				publishNewEvent(PLAYER_PAUSED);
				result = true;
			}
			mMediaPlayerLock.unlock();
			return result;
		}
	}

	/**
	 * Sets STOPPED and publishes PLAYER_STOPPED even if stop or prepareAsync throws; the recorded
	 * position is used by onPrepared.
	 */
	public boolean stop() {
		if( ! isPlayableOnTexture() ) 
			return false;

		if( mCurrentState == MEDIA_STATE.NOT_READY || 
				mCurrentState == MEDIA_STATE.ERROR ) {
			Log.e(TAG, "Cannot stop this video if it is not ready");
			return false;
		} else {
			boolean result = false;
			mMediaPlayerLock.lock();
			if( mMediaPlayer != null ) {
				mCurrentState = MEDIA_STATE.STOPPED;
				try {
					mMediaPlayer.stop();
					mSeekPosition = mMediaPlayer.getCurrentPosition();
					// A stopped player can neither seek nor start until it is prepared again;
					// onPrepared then makes it READY at this position without playing.
					mWasPlaying = false;
					mMediaPlayer.prepareAsync();
				} catch (Exception e) {
					Log.e(TAG, "Could not stop playback");
				}
				publishNewEvent(PLAYER_STOPPED);
				result = true;
			}
			mMediaPlayerLock.unlock();
			return result;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public byte updateContentData() {
		setDirty(false);
		
		if ( ! isPlayableOnTexture() ) {
			return -1;
		}

		byte result = -1;
		
		// The surfaceTexture must not be changed while it is used in this block. 
		mSurfaceTextureLock.lock();
		if( mSurfaceTexture != null ) {
			if( mCurrentState == MEDIA_STATE.PLAYING )
				mSurfaceTexture.updateTexImage();
			result = (byte) mTextureID;
		}
		mSurfaceTextureLock.unlock();
		return result;
	}
	
	private void setDirty(boolean dirty) {
		isDirty = dirty;
		updateVisible();
	}
	

	public boolean isPlaying() {
		if( mCurrentState == MEDIA_STATE.PLAYING ) 
			return true;
		else 
			return false;
	}

	/**
	 * msec is in milliseconds; returns true only when the player exists and seekTo did not throw.
	 */
	public boolean seekTo(int msec) {
		if( ! isPlayableOnTexture() ) {
			Log.e(TAG, "Cannot seek-to on this video since it is not on texture");
			return false;
		}

		if( mCurrentState == MEDIA_STATE.NOT_READY ||
			mCurrentState == MEDIA_STATE.ERROR ) {
			Log.e(TAG, "Cannot seek-to on this video if it is not ready");
			return false;
		} else {
			boolean result = false;
			mMediaPlayerLock.lock();
			if( mMediaPlayer != null ) {
				try {
					mMediaPlayer.seekTo(msec);
					result = true;
				} catch (Exception e) {
					Log.e(TAG, "Could not seek to position");
				}
			}
			mMediaPlayerLock.unlock();
			return result;
		}
	}

	/**
	 * Sets the same volume on both channels of the player.
	 * 
	 * @param value the volume to be set.
	 * @return true on success, false otherwise.
	 */
	public boolean setVolume(float value) {
		if( ! isPlayableOnTexture() ) 
			return false;
		if( mCurrentState == MEDIA_STATE.NOT_READY || 
				mCurrentState == MEDIA_STATE.ERROR ) {
			return false;
		} else {
			boolean result = false;
			mMediaPlayerLock.lock();
			if( mMediaPlayer != null ) {
				// MediaPlayer volumes run from 0.0 to 1.0; the same value goes to the left and
				// right channels.
				mMediaPlayer.setVolume(value, value);
				result = true;
			}
			mMediaPlayerLock.unlock();
			return result;
		}
	}

	public int getCurrentBufferingPercentage() {
		return mCurrentBufferingPercentage;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mMediaPlayerLock.lock();
		// Callbacks from any other player, such as one released by reload, are ignored.
		if( mMediaPlayer != null && mp == mMediaPlayer ) {
			mCurrentBufferingPercentage = percent;
		}
		mMediaPlayerLock.unlock();
	}

	@Override
	public void setActivity(Activity activity) {
		mActivity = activity;
		// A null activity leaves any earlier intent in place.
		if( mActivity != null ) {
			// Explicit intent for FullscreenPlayback; showLinkedContent and play fill in its
			// extras.
			mIntent = new Intent(mActivity, FullscreenPlayback.class);
			mIntent.setAction(Intent.ACTION_VIEW);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// REACHED_END makes the next play(CURRENT_POSITION) restart from 0.
		mCurrentState = MEDIA_STATE.REACHED_END;
		publishNewEvent(PLAYER_REACHED_END);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs after load's prepareAsync and after stop re-prepares. If mWasPlaying is set, play
		// resumes at the saved position; else the player is seeked there and PLAYER_READY is
		// published.
		mCurrentState = MEDIA_STATE.READY;
		if( mWasPlaying ){
			play(mSeekPosition);
		} else {
			// The new player waits at the position kept by unload, stop, setState or
			// returnFromLinkedContent, where getState and unload read it back.
			if( mSeekPosition == CURRENT_POSITION )
				mSeekPosition = 0;
			seekTo(mSeekPosition);
			publishNewEvent(PLAYER_READY);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, which per MediaPlayer keeps onCompletion from
		// being called; callbacks from other players return false.
		if( mp == mMediaPlayer ) {
			String errorDescription;
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED :
				errorDescription = "Media server died";
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN :
				errorDescription = "Unspecified media player error";
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK :
				errorDescription = "The video is streamed and its container is not valid for progressive playback";
				break;
			default : errorDescription = "Unknown error " + what;
				break;
			}
			Log.e(TAG, "Error while opening the file. Unloading the media player (" + errorDescription + ", " + extra + ")");
			unload();
			// Set after unload because unload itself resets the state to NOT_READY.
			mCurrentState = MEDIA_STATE.ERROR;
			publishNewEvent(PLAYER_ERROR);
			return true;
		} else {
			return false;
		}
	}


	/**
	 * @param newState its first entry is removed and used: 0 keeps the current state,
	 * 1 / -1 force visible / invisible, otherwise the upper word is 3 if playing and
	 * the lower word is the position; a negative value means invisible.
	 */
	@Override
	public void setState(List<Long> newState) {
		// The entry is removed, so callers pass the list on for the next elements. Example: (3L <<
		// 32) + 45000 = 12884946888 gives upper word 3 and position 45000, making the video
		// visible and playing from 45000. The same value negated makes it invisible.
		long thisNewState = newState.remove(0);
		if( thisNewState == 0 ) {
			// do nothing
		} else if( thisNewState == 1 ) { //force visible
			setVisible(true);
		} else if( thisNewState == -1 ) { //force invisible
			setVisible(false);
		} else {
			int upperWord = (int)(Math.abs(thisNewState) >>> 32);
			if( upperWord == 3 )
				mWasPlaying = true;
			else
				mWasPlaying = false;

			setVisible(thisNewState > 0);

			// Subtracting the shifted upper word leaves the lower word, which is the position in
			// milliseconds.
			int newPos = (int)(Math.abs(thisNewState) - ((long)upperWord << 32));
			if( newPos >= 0 )
				mSeekPosition = newPos;	
			Log.i(TAG, "setState - upperWord: " + upperWord + " pos:" + mSeekPosition + " state: " + thisNewState);
			// If the player is not prepared yet, play publishes PLAYER_ERROR or pause returns
			// false, and onPrepared later applies mWasPlaying and mSeekPosition.
			resumeContent();
		}
	}

	@Override
	public List<Long> getState(List<Long> states) {
		// Inverse of setState. It reads the live player when one is ready; otherwise it uses the
		// stored position, with CURRENT_POSITION becoming 0. A visible paused video at 1000 ms
		// gives (2L << 32) + 1000 = 8589935592. It also updates mSeekPosition and mWasPlaying.
		if( states == null )
			states = new ArrayList<Long>();

		if( mVideoType == MEDIA_TYPE.FULLSCREEN_ONLY ||
			mCurrentState == MEDIA_STATE.NOT_READY ||
			mCurrentState == MEDIA_STATE.ERROR ) {
			if( mSeekPosition == CURRENT_POSITION )
				mSeekPosition = 0;
		} else {
			mSeekPosition = mMediaPlayer.getCurrentPosition();
			mWasPlaying = (mCurrentState == MEDIA_STATE.PLAYING);
		}
		int upperWord = mWasPlaying ? 3 : 2;
		long thisState = (((long)upperWord << 32) + mSeekPosition);
		if( ! isVisible() )
			thisState *= -1;
		states.add(thisState);
		return states;
	}

	@Override
	public boolean isVisible() {
		return super.isVisible();
	}

	@Override
	public void freezeContent() {
		// pause records the position but leaves mWasPlaying unchanged, so resumeContent follows
		// the earlier flag.
		pause();
	}

	@Override
	public void resumeContent() {
		// Chooses by mWasPlaying, not by the current state.
		if( mWasPlaying )
			play(CURRENT_POSITION);
		else
			pause();
	}

	@Override
	/**
	 * Reaction to an incoming Event. 
	 * Derive and overwrite to get more than the default reactions.
	 */
	public boolean onEvent(int srcId, String event) {
		// DATA_CHANGED reloads, and unload saves position and playing so onPrepared resumes. A tap
		// toggles playback and is re-published, except from TEST_TAG, which is consumed without
		// acting.
		if( event.equals(DATA_CHANGED) ) {
			reload();
			return true;
		} else if( event.equals(IS_TAPPED) ) {
			if( srcId == TEST_TAG )
				return true;
			if( isPlaying() )	pause();
			else						play(VideoContent.CURRENT_POSITION);
			publishNewEvent(event);
			return true;
		}
		return super.onEvent(srcId, event);
	}
	
	@Override
	public void returnFromLinkedContent(Intent data) {
		// Only stores the returned values, with defaults 0 and false; they take effect on the next
		// play, resumeContent or onPrepared.
		mSeekPosition = data.getIntExtra("currentSeekPosition", 0);
		mWasPlaying = data.getBooleanExtra("playing", false);
		Log.i(TAG, "state returned: " + mSeekPosition + "|" + mWasPlaying);
	}

	@Override
	public boolean reload() {
		// unload saves position and playing before load builds a new player.
		unload();
		return load();
	}
}
