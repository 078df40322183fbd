/*
 * Wraps an Android MediaPlayer that plays one local audio file and reports its progress as string
 * events through publishNewEvent. load creates the player and starts asynchronous preparation. The
 * player callbacks (onPrepared, onCompletion, onError, onBufferingUpdate) then move mCurrentState,
 * which play, pause, stop, seekTo and the query methods check before touching the player. Most
 * calls that use the player hold mMediaPlayerLock so unload cannot release it in the middle of a
 * call. The resume position and the resume flag live in mSeekPosition and mWasPlaying, which
 * getState and setState pack into one long.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import uk.ac.alnerio.daro.plugin.gui.FullscreenPlayback;
import uk.ac.alnerio.daro.plugin.renderer.Texture;

/**
 * Model of an audio file
 */
public class AudioContent
		extends Content
		implements Link,
		Loadable, Playable,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener  {

	
	/**
	 * Event messages handed to publishNewEvent as the player changes state; PLAYER_ERROR is also
	 * published when an operation is refused.
	 */
	public static final String PLAYER_READY="Player::ready";
	public static final String PLAYER_ERROR="Player::errorOccured";
	public static final String PLAYER_REACHED_END="Player::reachedEnd";
	public static final String PLAYER_STARTED="Player::playing";
	public static final String PLAYER_PAUSED="Player::paused";
	public static final String PLAYER_STOPPED="Player::stopped";
	/**
	 * Sentinel meaning "no explicit position": play then seeks to the saved mSeekPosition, or to 0
	 * after the end was reached, instead of to a caller-given offset.
	 */
	public static final int CURRENT_POSITION =-1;
	
	
	/**
	 * States held in mCurrentState; NOT_READY and ERROR make play, pause, stop, seekTo and the
	 * queries refuse and return false or -1.
	 */
	public enum MEDIA_STATE {REACHED_END(0), PAUSED(1), STOPPED(2), PLAYING(3), READY(4), NOT_READY(5), ERROR(6);
		private int type;
		MEDIA_STATE(int type)
		{
			this.type = type;
		}
		public int getNumericType()
		{
			return type;
		}
	}
	
    /**
     * Selects how play works: ON_TEXTURE drives the local MediaPlayer, FULLSCREEN_ONLY launches
     * the fullscreen activity through mIntent, and UNKNOWN (set by unload) makes play return
     * false.
     */
    public static enum MEDIA_TYPE {ON_TEXTURE(0), FULLSCREEN_ONLY(1), UNKNOWN(2) ;
        private int type;
        MEDIA_TYPE(int type)
        {
            this.type = type;
        }
        public int getNumericType()
        {
            return type;
        }
    } ;
	
	/**
	 * Null while unloaded; read and replaced only under mMediaPlayerLock, apart from getState.
	 */
	private MediaPlayer mMediaPlayer = null;
	
	private MEDIA_TYPE mAudioType = MEDIA_TYPE.UNKNOWN;

	/** a value in percent showing how much of the movie has been buffered */
	private int mCurrentBufferingPercentage = 0;

	/**
	 * name of the movie file, absolute file path
	 */
	public String mMovieName = "";
	
	/**
	 * Built by setActivity; the fullscreen branch of play dereferences it, so setActivity must run
	 * first.
	 */
	Intent mIntent = null;
	
	
	private Activity mActivity = null;
	
	private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;

	/**
	 * Playback position in milliseconds to resume from, or CURRENT_POSITION when none is saved.
	 */
	private int mSeekPosition = CURRENT_POSITION;

	/**
	 * When true, onPrepared and resumeContent start playback instead of leaving the player idle.
	 */
	public boolean mWasPlaying = false;
	
	private static final String TAG = "AudioContent";

	
	/**
	 * Created by init, so it exists before any method that locks it can run.
	 */
	private ReentrantLock mMediaPlayerLock = null;

	
	public AudioContent(UIElement parent, String fileName, float[] geometry) {
		super(parent, geometry);
		mMovieName = fileName;
		// init must run here because load, unload and the playback methods all lock
		// mMediaPlayerLock.
		init();
	}


	@Override
	protected void finalize() throws Throwable {
		// Releases the player if it was never unloaded explicitly.
		deinit();
		super.finalize();
	}

	public boolean init() {
		mMediaPlayerLock = new ReentrantLock();
		return true;
	}


	public boolean deinit() {
		unload();
		return true;
	}




	@Override
	@SuppressLint("NewApi")
    public boolean load() {
        boolean result = false;
        // Create a new MediaPlayer to load and play the movie
        mMediaPlayerLock.lock();

        // A player that already exists, even one still preparing, counts as loaded, so a repeated
        // load never creates a second player.
        if (mCurrentState == MEDIA_STATE.READY || mMediaPlayer != null)
        {
            Log.e(TAG, "Already loaded");
            result = true;
        }
        else
        {
            File file = new File(mMovieName);
            if (!file.exists())
            {
                Log.e(TAG, "File does not exist " + mMovieName);
                mCurrentState = MEDIA_STATE.ERROR;
                // Each early return unlocks by hand, since there is no finally block.
                mMediaPlayerLock.unlock();
                return false;
            }
            try
            {
                mMediaPlayer = new MediaPlayer();
            }
            catch (Exception e) {
                Log.e(TAG, "Error while creating the MediaPlayer: " + e.toString());
                mCurrentState = MEDIA_STATE.ERROR;
                mMediaPlayerLock.unlock();
                return false;
            }

            Log.i(TAG, "Trying to set up media player with src from file " + mMovieName);
            try
            {
                mMediaPlayer.setDataSource(mMovieName);
                // prepareAsync returns at once; mCurrentState stays NOT_READY until onPrepared
                // sets READY, so play before that point is refused.
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mAudioType = MEDIA_TYPE.ON_TEXTURE;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error while creating the MediaPlayer: " + e.toString());
                mCurrentState = MEDIA_STATE.ERROR;
                // The half-configured player is released and cleared so the next load starts from
                // scratch.
                mMediaPlayer.release();
                mMediaPlayer = null;
                mMediaPlayerLock.unlock();
                return false;
            }
            result = true;
        }
        mMediaPlayerLock.unlock();
        return result;
    }




	@Override
	public boolean unload() {
		//release mediaplayer
		mMediaPlayerLock.lock();
		if (mMediaPlayer != null) {
			try {
				// stop can throw in player states where stopping is not allowed; release still
				// runs afterwards.
				mMediaPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "Could not start playback");
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayerLock.unlock();
		// State and type are reset after the lock is released, so a later play falls through to
		// return false until load is called again.
		mCurrentState = MEDIA_STATE.NOT_READY;
		mAudioType = MEDIA_TYPE.UNKNOWN;
		return true;
	}


	public boolean needsUpdate() {
		return this.isPlaying();
	}

    MEDIA_STATE getStatus() {
        return mCurrentState;
    }


    /**
     * Converts the player's duration in milliseconds to whole seconds by integer division, e.g.
     * 125400 ms gives 125; returns -1 when not ready or when there is no player.
     */
    public float getLength() {
        if(mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
        {
            return -1;
        }
        else
        {
            int result = -1;
            mMediaPlayerLock.lock();
            if (mMediaPlayer != null)
            {
                result = mMediaPlayer.getDuration() / 1000;
            }
            mMediaPlayerLock.unlock();
            return result;
        }
    }


	@Override
	public boolean showLinkedContent() {
		return false;
	}	


	/**
	 * In fullscreen mode, copies the start position (0 for CURRENT_POSITION), orientation and file
	 * path into mIntent and starts the activity with request code 1; returnFromLinkedContent later
	 * takes the result.
	 */
	public boolean play(int seekPosition) {
		if (mAudioType == MEDIA_TYPE.FULLSCREEN_ONLY)
        {	
			mIntent.putExtra("currentSeekPosition", 0);
			mIntent.putExtra("shouldPlayImmediately", true);
			if (seekPosition != CURRENT_POSITION)
			{
				mIntent.putExtra("currentSeekPosition", seekPosition);
			}
			else
			{
				mIntent.putExtra("currentSeekPosition", 0);
			}
			mIntent.putExtra("requestedOrientation", mActivity.getRequestedOrientation());
			mIntent.putExtra("movieName", mMovieName);
			mActivity.startActivityForResult(mIntent, 1);
            return true;
        }
        else if (mAudioType == MEDIA_TYPE.ON_TEXTURE)
        {
            // The texture mode refuses to play before preparation or after an error and publishes
            // PLAYER_ERROR.
            if (mCurrentState == MEDIA_STATE.NOT_READY ||mCurrentState == MEDIA_STATE.ERROR)
            {
                Log.e(TAG, "Cannot play this audio if it is not ready");
                publishNewEvent(PLAYER_ERROR);
                return false;
            }
            mMediaPlayerLock.lock();
            // Seek order: an explicit position wins, then a rewind to 0 after the end, then the
            // position saved by pause, stop or setState.
            if (seekPosition != CURRENT_POSITION)
            {
                try
                {
                    mMediaPlayer.seekTo(seekPosition);
                }
                catch (Exception e) 
                {
                    mMediaPlayerLock.unlock();
                    Log.e(TAG, "Could not seek to position");
                    publishNewEvent(PLAYER_ERROR);
                    return false;
                }
            }
            else
            {
                if (mCurrentState == MEDIA_STATE.REACHED_END)
                {
                    try
                    {
                        // Rewinding also resets the state to READY, so a failed start afterwards
                        // does not leave REACHED_END behind.
                        mMediaPlayer.seekTo(0);
                        mCurrentState = MEDIA_STATE.READY;
                    }
                    catch (Exception e) 
                    {
                        mMediaPlayerLock.unlock();
                        Log.e(TAG, "Could not seek to position");
                        mCurrentState = MEDIA_STATE.ERROR;
                        publishNewEvent(PLAYER_ERROR);
                        return false;
                    }
                }
                else
                {
                    try
                    {
                        // Resumes where playback was saved, e.g. paused at 42000 ms seeks back to
                        // 42000 before starting.
                        mMediaPlayer.seekTo(mSeekPosition);
                    }
                    catch (Exception e) 
                    {
                        mMediaPlayerLock.unlock();
                        Log.e(TAG, "Could not seek to position");
                        publishNewEvent(PLAYER_ERROR);
                        return false;
                    }
                }                
            }


            try
            {
                mMediaPlayer.start();
            }
            catch (Exception e) 
            {
                mMediaPlayerLock.unlock();
                Log.e(TAG, "Could not start playback");
                publishNewEvent(PLAYER_ERROR);
                return false;
            }
            
            mCurrentState = MEDIA_STATE.PLAYING;
            mMediaPlayerLock.unlock();
            // The saved position is cleared once playback runs, so it no longer overrides the
            // player's own position.
            mSeekPosition = CURRENT_POSITION;
            publishNewEvent(PLAYER_STARTED);
            return true;
        }
		return false;
	}


	/**
	 * Acts only while the player is actually playing; otherwise it returns false and publishes
	 * nothing. The position is saved for the next play, and the state becomes PAUSED even if pause
	 * throws.
	 */
	public boolean pause() {
		if (mCurrentState == MEDIA_STATE.NOT_READY ||mCurrentState == MEDIA_STATE.ERROR)
		{
			Log.e(TAG, "Cannot pause this audio if it is not ready");
			publishNewEvent(PLAYER_ERROR);
			return false;
		}
		
		boolean result = false;
		mMediaPlayerLock.lock();
		if (mMediaPlayer != null)
		{
			if (mMediaPlayer.isPlaying()) {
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
		}
		mMediaPlayerLock.unlock();
		return result;
	}


	public boolean stop() {
		if (mCurrentState == MEDIA_STATE.NOT_READY ||mCurrentState == MEDIA_STATE.ERROR)
		{
			Log.e(TAG, "Cannot stop this audio if it is not ready");
			publishNewEvent(PLAYER_ERROR);
			return false;
		}
		
		boolean result = false;
		mMediaPlayerLock.lock();
		// The state is set to STOPPED before stopping, so it holds even if stop or prepareAsync
		// throws.
		if (mMediaPlayer != null) {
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


	public boolean isPlaying() {
		if(mCurrentState == MEDIA_STATE.PLAYING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Moves the player directly without updating mSeekPosition, so a later play(CURRENT_POSITION)
	 * after a pause still seeks back to the saved position.
	 */
	public boolean seekTo(int position) {
		if (mCurrentState == MEDIA_STATE.NOT_READY ||mCurrentState == MEDIA_STATE.ERROR)
		{
			Log.e(TAG, "Cannot seek-to on this audio if it is not ready");
			return false;
		}
		
		boolean result = false;
		mMediaPlayerLock.lock();
		if (mMediaPlayer != null){
			try {
				mMediaPlayer.seekTo(position);
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "Could not seek to position");
			}
		}
		mMediaPlayerLock.unlock();
		return result;
	}


	/**
	 * Position in milliseconds from the player, or -1 when not ready or when no player exists.
	 */
	public int getCurrentPosition() {
		
		if (mCurrentState == MEDIA_STATE.NOT_READY ||mCurrentState == MEDIA_STATE.ERROR)
		{
			Log.e(TAG, "Cannot get the current playback position of this audio if it is not ready");
			return -1;
		}

		int result = -1;
		mMediaPlayerLock.lock();
		if (mMediaPlayer != null) {
			result = mMediaPlayer.getCurrentPosition();
		}
		mMediaPlayerLock.unlock();
		return result;
	}
	
	    public boolean setVolume(float value)
	    {

	        if (mCurrentState == MEDIA_STATE.NOT_READY ||mCurrentState == MEDIA_STATE.ERROR)
	        {	            
	            return false;		        
	        }		
	        
	        boolean result = false;
	        mMediaPlayerLock.lock();
	        if (mMediaPlayer != null) 
	        {
	            result = true;
	            // The same value is applied to both channels; no range check is done here.
	            mMediaPlayer.setVolume(value, value);
	        }
	        mMediaPlayerLock.unlock();
	        return result;
	       
	        
	    }
	 
	 

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs after load and after the re-prepare started by stop; with mWasPlaying set, it
		// resumes at mSeekPosition through play.
		mCurrentState = MEDIA_STATE.READY;
		if (mWasPlaying)
		{
			play(mSeekPosition);
		}
		else
		{
			// Without a pending resume, the player waits at the saved position, or at the beginning
			// when none was saved.
			if (mSeekPosition == CURRENT_POSITION) mSeekPosition = 0;
			publishNewEvent(PLAYER_READY);
		}
	}
	
	
	public int getCurrentBufferingPercentage()
	{
		return mCurrentBufferingPercentage;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) 
	{
		mMediaPlayerLock.lock();
		// Ignores callbacks from a player that has since been released or replaced.
		if(mMediaPlayer != null && mp == mMediaPlayer)
		{
			mCurrentBufferingPercentage = percent;
		}
		mMediaPlayerLock.unlock();
	}


	@Override
	public void setActivity(Activity newActivity) {
		mActivity = newActivity;
		// A null activity leaves the previously built intent in place.
		if (mActivity != null) {
			mIntent = new Intent(mActivity, FullscreenPlayback.class);
			mIntent.setAction(Intent.ACTION_VIEW);
		}
	}


	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// REACHED_END makes the next play(CURRENT_POSITION) rewind to 0.
		mCurrentState = MEDIA_STATE.REACHED_END;
		publishNewEvent(PLAYER_REACHED_END);
	}




	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion; errors from any other player return false.
		if (mp == mMediaPlayer)
		{
			String errorDescription = "";		
			switch (what)
			{
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					errorDescription = "The audio is streamed and its container is not valid for progressive playback";
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					errorDescription = "Media server died";
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					errorDescription = "Unspecified media player error";
					break;
				default:
					errorDescription = "Unknown error " + what;
			}

			Log.e(TAG, "Error while opening the file. Unloading the media player (" + errorDescription + ", " + extra + ")");
			unload();
			// ERROR is set after unload because unload resets the state to NOT_READY.
			mCurrentState = MEDIA_STATE.ERROR;
			publishNewEvent(PLAYER_ERROR);
			
			return true;
		}
		return false;
	}


	@Override
	// the upper word holds the playback state (3 = playing), the lower word the seek position; the sign holds visibility
	public void setState(List<Long> newState) {
		// Consumes the first element, so consecutive elements of one list are meant for
		// consecutive callers. 0 means no change, and ±1 changes only visibility.
		long thisNewState = newState.remove(0);
		if (thisNewState == 0L) {
			return;
		}
		if (thisNewState == 1L) { 
			setVisible(true);
		} else if (thisNewState == -1L) { 
			setVisible(false);
		} else {
			
			// Example: 12884906888 is (3<<32)+5000, so the upper word is 3 (resume playing) and
			// newPos is 5000 ms; a negative value decodes the same but hides the content.
			int upperWord = (int) (Math.abs(thisNewState)>>>32);
			Log.i(TAG,"upperWord: " + upperWord);
			mWasPlaying = upperWord == 3;
			setVisible(thisNewState > 0);
			int newPos = (int) (Math.abs(thisNewState) - (((long)upperWord)<<32));
			// Low words of 2^31 or more cast to a negative int and are ignored, which keeps the
			// old position.
			if (newPos >=0) mSeekPosition = newPos;
		
			resumeContent();
		}
		
		Log.i(TAG,"New state: visible:" + isVisible() + " mSeekPosition:" + mSeekPosition + " mWasPlaying:" + mWasPlaying + " state:" + mCurrentState);
		
	}


	@Override
	public List<Long> getState(List<Long> s) {
		if (s==null) s = new ArrayList<Long>();
		// Only a playing player's position is fresher than the one saved by pause or stop.
		if(mCurrentState == MEDIA_STATE.PLAYING)
		{
			mSeekPosition = mMediaPlayer.getCurrentPosition();
		}
		// Example: playing at 5000 ms encodes as (3<<32)+5000 = 12884906888; any other state uses
		// 2 in the upper word.
		int upperWord = mCurrentState == MEDIA_STATE.PLAYING ? 3 : 2;
		long thisState = (((long) upperWord) << 32) + mSeekPosition;
		// With isVisible as overridden below returning false, every stored value is negated, e.g.
		// -12884906888.
		if (!this.isVisible()) thisState *= -1L;
		s.add( thisState );
		return s;
	}


	@Override
	public void freezeContent() {
		// Pausing saves the position but leaves mWasPlaying untouched for resumeContent.
		this.pause();
	}


	@Override
	public void resumeContent() {
		// Applies the flag decoded by setState: play from the saved position, or make sure the
		// player is paused.
		if(this.mWasPlaying)
		{
			play(CURRENT_POSITION);
		}
		else
		{
			this.pause();
		}	
	}


	@Override
	public void returnFromLinkedContent(Intent data) {
		// Only records the result of the fullscreen activity; playback resumes on the next
		// resumeContent or onPrepared.
		mSeekPosition = data.getIntExtra("currentSeekPosition", 0);
		mWasPlaying = data.getBooleanExtra("playing", false);
		Log.i(TAG, "state returned: " + mSeekPosition + "|" + mWasPlaying);
		
		
		
	}


	@Override
	public boolean reload() {
		// Reloading drops the player and the state to NOT_READY until onPrepared runs for the new
		// player.
		this.unload();
		return this.load();
	}


	@Override
	public boolean isVisible() {
		return false;
	}


    /**
     * DATA_CHANGED reloads the file; IS_TAPPED toggles between play and pause and then
     * re-publishes the tap; every other message is forwarded unchanged.
     */
    @Override
    public boolean onEvent(int tag, String message) {
        //check for content-specific overrides
        if(message.equals(DATA_CHANGED))
        {
            this.reload();
            return true;
        }
        if(message.equals(IS_TAPPED))
        {
            // A test tap is acknowledged without toggling playback or publishing.
            if(tag==TEST_TAG)
            {
                return true;
            }
            if(this.isPlaying())
            {
                this.pause();
            }
            else
            {
                this.play(CURRENT_POSITION);
            }
            publishNewEvent(message);
            return true;
        }

        if(tag==TEST_TAG)
        {
            // Other messages with the test tag go to the test channel instead of the normal one.
            return publishNewTestEvent(message);
        }
        return publishNewEvent(message);

    }


    /**
     * No texture is provided, since this content only produces sound.
     */
    @Override
    public Texture getTexture() {
        return null;
    }
}
