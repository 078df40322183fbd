/*
 * Hosts an augmented-reality view: it loads a content manifest through DAROContentManager, sets up
 * a camera tracker and/or a FakeTracker that the user steers by touch, and draws content with
 * PluginRenderer on a PluginGLView beneath an inflated control overlay. Start-up is a run-level
 * state machine in updateApplicationStatus, moved forward by three AsyncTasks (pre-init, tracker
 * init, tracker load) whose background work holds mShutdownLock so that onDestroy cannot release
 * native state while they run. Progress goes through LoadingDialogHandler to an optional splash
 * fragment and to the overlay's loading views. Once loading has finished, touches are hit-tested
 * against content by native calls and sent to it as press, move, release, tap and link events;
 * outside tracker mode, other touches pan, rotate, zoom and tilt the FakeTracker's active
 * environment. A tour mode plays chapters through the manifest's tour media on a SurfaceView, and
 * mTourHandler advances it.
 */
package uk.ac.alnerio.daro.plugin.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.alnerio.daro.core.R;
import uk.ac.alnerio.daro.core.data.DAROContentManager;
import uk.ac.alnerio.daro.core.manifest.Content;
import uk.ac.alnerio.daro.core.manifest.Tour;
import uk.ac.alnerio.daro.core.manifest.TourMediaPlayer;
import uk.ac.alnerio.daro.core.manifest.TrackerInfo;
import uk.ac.alnerio.daro.core.manifest.UIElement;
import uk.ac.alnerio.daro.plugin.renderer.PluginGLView;
import uk.ac.alnerio.daro.plugin.renderer.PluginRenderer;
import uk.ac.alnerio.daro.plugin.renderer.TextHandler;
import uk.ac.alnerio.daro.plugin.renderer.Texture;
import uk.ac.alnerio.daro.plugin.tracker.FakeTracker;
import uk.ac.alnerio.daro.plugin.tracker.Tracker;

/**
 * Registers itself as the SurfaceHolder callback of the tour media view in initTourUI, as UI event
 * listener of the tour media player, and as double-tap listener of the gesture detector built in
 * initApplication; the surface callback and the double-tap listener are detached again in
 * onDestroy.
 */
public class PluginActivity extends FragmentActivity implements SurfaceHolder.Callback, UIElement.UIEventListener, GestureDetector.OnDoubleTapListener {

	/**
	 * Both names are passed to loadLibrary from the static initializer, the model import library
	 * first; System.loadLibrary maps each name to a lib<name>.so file.
	 */
	private static final String NATIVE_LIB_ACTIVITY = "DARO_plugin";
	private static final String NATIVE_LIB_MODELIMPORT = "assimp";

	private PluginGLView mGlView = null;

	private PluginRenderer mRenderer;

	/**
	 * Sentinel for mLastScreenRotation; onConfigurationChanged resets the field to it after every
	 * configuration change.
	 */
	private static final int INVALID_SCREEN_ROTATION = -1;
	private int mLastScreenRotation = INVALID_SCREEN_ROTATION;

	static final int HIDE_LOADING_DIALOG = -1;
	static final int SHOW_LOADING_DIALOG = 0;

	/**
	 * Static, so all instances share it, and the static initializer clears it; the base
	 * onCreateSplashscreen leaves it null, and every use in this class checks for null first. It
	 * is dismissed and nulled when the run level first reaches APPSTATUS_TRACKER_RUNNING.
	 */
	protected static SplashscreenFragment splashScreen;

	private ProgressBar mLoadingProgressIndicator;
	private TextView mLoadingStatusMessage;
	private View mInstructionsView;

	/**
	 * true when returning from content which was displayed in fullscreen
	 */
	private boolean mReturningFromFullScreen = false;

	/**
	 * array of env and content id open in fullscreen
	 */
	private int[] fullscreenContent = null;

	/**
	 * lock preventing the background tasks and onDestroy() from overlapping
	 */
	private Object mShutdownLock = new Object();

	// flash and continuous auto-focus
	private boolean mFlash = false;
	/**
	 * Starts true so that setTracker tries continuous auto-focus; setTracker clears it when the
	 * camera refuses, and the camera options dialog toggles it.
	 */
	private boolean mContAutofocus = true;

	private RelativeLayout mUILayout;

	/**
	 * Turns run-level messages into splash and overlay text on the UI thread; msg.what is the run
	 * level and, for the two tracker stages, msg.arg1 is a percentage. It reads the activity
	 * through a WeakReference and drops the message once that reference has been cleared.
	 */
	class LoadingDialogHandler extends Handler {
		private final WeakReference<PluginActivity> mPoster;

		LoadingDialogHandler(PluginActivity poster) {
			mPoster = new WeakReference<>(poster);
		}

		@Override
		public void handleMessage(Message msg) {
			PluginActivity poster = mPoster.get();
			if (poster == null) {
				return;
			}
			switch (msg.what) {
			// PREINIT is the only level that shows the splash fragment, under the tag "splash";
			// later levels only change its text.
			case APPSTATUS_PREINIT_APP:
				if(splashScreen != null){
					splashScreen.show(getSupportFragmentManager(),"splash");
					splashScreen.setMessage(poster.getResources().getString(R.string.appstatus_preinit_app));
				}
				break;

			// arg1 carries InitTrackerTask's progress, so once the fake tracker step is done the
			// text ends in " - 50%".
			case APPSTATUS_INIT_TRACKER:
				if(splashScreen != null)
					splashScreen.setMessage(poster.getResources().getString(R.string.appstatus_init_tracker) + " - " + msg.arg1 + "%");
				break;

			case APPSTATUS_INIT_APP_AR:
				if(splashScreen != null)
					splashScreen.setMessage(poster.getResources().getString(R.string.appstatus_init_app_ar));
				break;

			case APPSTATUS_LOAD_TRACKER:
				if(splashScreen != null)
					splashScreen.setMessage("" +poster.getResources().getString(R.string.appstatus_load_tracker) + " - " + msg.arg1 + "%");
				break;

			case APPSTATUS_INITED:
				// Hide loading message
				if(splashScreen != null)
					splashScreen.setMessage(poster.getResources().getString(R.string.appstatus_inited));
				// Unlike the other cases, this one touches overlay views that exist only after
				// initApplicationAR has inflated camera_overlay; INITED is reached only after that
				// step.
				poster.mLoadingStatusMessage.setText(poster.getResources().getString(R.string.appstatus_inited));
				poster.mLoadingProgressIndicator.setVisibility(View.GONE);
				poster.mLoadingStatusMessage.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Nulled in onDestroy, so no run-level change may be requested after the activity has been
	 * destroyed.
	 */
	private Handler loadingDialogHandler = new LoadingDialogHandler(this);

	/**
	 * the content manager
	 */
	protected DAROContentManager cm = null;

	/**
	 * The application run levels
	 */
	private static final int APPSTATUS_UNINITED = -2;
	/**
	 * The values rise with start-up progress, so a check such as mAppStatus < APPSTATUS_INITED
	 * means loading has not finished; TRACKER_STOPPED and TRACKER_RUNNING lie above INITED and
	 * count as loaded. Each value is also sent as msg.what to LoadingDialogHandler.
	 */
	private static final int APPSTATUS_PREINIT_APP = -1;
	private static final int APPSTATUS_INIT_APP = 0;
	private static final int APPSTATUS_INIT_TRACKER = 2;
	private static final int APPSTATUS_INIT_APP_AR = 3;
	private static final int APPSTATUS_LOAD_TRACKER = 4;
	private static final int APPSTATUS_INITED = 5;
	private static final int APPSTATUS_TRACKER_STOPPED = 6;
	private static final int APPSTATUS_TRACKER_RUNNING = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOGTAG, "PluginActivity::onCreate");
		super.onCreate(savedInstanceState);
		// Start-up always begins from the lowest run level; the value is not in any case of
		// updateApplicationStatus, so it is only ever assigned directly.
		mAppStatus = APPSTATUS_UNINITED;

		//get DAROManifest Uri
	    String uri = getIntent().getStringExtra("uri");
	    String localisation = getIntent().getStringExtra("localisation");
	    String DCPAuthority = getIntent().getStringExtra("dcp_authority");
	    String assetFolder = getIntent().getStringExtra("assetFolder");

		Log.d("Vuforia:" + LOGTAG, "uri=" + uri);

		boolean forceUpdate = true;
	    //create content manager, load
		cm = new DAROContentManager(getApplicationContext(), DCPAuthority, forceUpdate);
		// The tour handler and the tour text handler are handed to the manager here, before any
		// view exists. A null uri or assetFolder also throws inside this try, so every failure
		// ends in the error dialog, whose Close button finishes the activity; the early return
		// skips the tracker tasks.
		try {
			cm.load(URI.create(uri), localisation, new File(assetFolder), mTourHandler, mTourTextHandler, null);
		}
		catch (Exception e) {
			e.printStackTrace();
			showDialogError("Error!", "Error occurred when trying to load manifest:\n" + e.getMessage());
			return;
		}

		Log.d(LOGTAG + "::onCreate", "environments.size()=" + cm.getEnvCount());

		//check if app starts in tour mode, depending on whether a tour with chapters is defined
		if (cm.hasTour() && cm.getTour().chapters.size() != 0) {
			mTourMode = true;
			mTourCurrentChapter = 0;
		}
		else {
			mTourMode = false;
		}

		// On recreation the saved chapter replaces the 0 set above, and the content manager
		// restores its own state; PreInitTask restores mTrackerMode separately from the same
		// Bundle.
		if (savedInstanceState != null) {
			mTourCurrentChapter = savedInstanceState.getInt("tourChapter");
			cm.onRestoreInstanceState(savedInstanceState);
		}

		// The splash is created only on a fresh start; a subclass overrides onCreateSplashscreen
		// to provide one.
		if(savedInstanceState == null)
			onCreateSplashscreen();

		// Inits the splashscreen.
		updateApplicationStatus(APPSTATUS_PREINIT_APP);


		try {
			// creates the trackers in the background
			mPreInitTask = new PreInitTask();
			// The saved Bundle, null on a fresh start, is passed to PreInitTask; its onPostExecute
			// moves the run level to APPSTATUS_INIT_APP, which drives the rest of start-up.
			mPreInitTask.execute(savedInstanceState);

		} catch (Exception e) {
			Log.e(LOGTAG, "Fetching tracking info failed");
		}
	}

	@Override
	protected void onResume() {
		// Runs on every return to the foreground and also right after onCreate, when the trackers
		// may still be null and mGlView and mRenderer do not exist yet, so each step checks its
		// object first.
		Log.d(LOGTAG, "PluginActivity::onResume");
		super.onResume();

		if(tracker != null)
			tracker.onResume();
		
		if (fakeTracker != null)
			fakeTracker.onResume();
		
		Log.d(LOGTAG, "Trackers resumed");

		// Only a tracker stopped by onPause is restarted; re-entering TRACKER_RUNNING calls
		// setTracker again, which binds again the native tracker that TRACKER_STOPPED cleared.
		if (mAppStatus == APPSTATUS_TRACKER_STOPPED) {
			updateApplicationStatus(APPSTATUS_TRACKER_RUNNING);
		}

		if (mGlView != null) {
			mGlView.setVisibility(View.VISIBLE);
			mGlView.onResume();
		}

		boolean success = true;

		// Tour media is unloaded in onPause and loaded again here; if loading fails,
		// toggleTourMode switches tour mode off, hides whichever tour controls exist and stops the
		// tour.
		if (cm.hasTour() && cm.getTour().mTourMedia != null) {
			success &= cm.getTour().mTourMedia.load();
		}

		// if tour media is not ready, then at least disable tour mode
		if (!success && mTourMode) {
			toggleTourMode(null);
		}

		// Content is loaded again through the renderer; content paused for a fullscreen link is
		// resumed only when onActivityResult has just set the flag.
		if(mRenderer != null) {
			mRenderer.requestLoad();
			if(mReturningFromFullScreen)
				cm.resumeAllContent();
		}

		Log.d(LOGTAG, "PluginActivity::onResume finished");
		// Cleared here and in onPause, so the flag applies only to the onResume that directly
		// follows onActivityResult.
		mReturningFromFullScreen = false;

	}

	@Override
	protected void onPause() {
		// Stops the tour, hides and pauses the GL view, detaches the native tracker through the
		// TRACKER_STOPPED run level, turns off the flash, unloads tour media and all content, and
		// pauses both trackers.
		Log.d(LOGTAG, "ImageTargets::onPause");
		super.onPause();

		if (cm.hasTour()) {
			cm.getTour().stop();
		}

		if (mGlView != null) {
			mGlView.setVisibility(View.INVISIBLE);
			mGlView.onPause();
		}

		if (mAppStatus == APPSTATUS_TRACKER_RUNNING) {
			updateApplicationStatus(APPSTATUS_TRACKER_STOPPED);
		}

		// Turns off the flash
		if (mFlash) {
			// mFlash is cleared first and the native result is not checked, so the camera options
			// dialog afterwards shows the flash as off.
			mFlash = false;
			activateFlash(mFlash);
		}

		if (cm.hasTour() && cm.getTour().mTourMedia != null) {
			cm.getTour().mTourMedia.unload();
		}

		cm.unloadAllContents();
		mReturningFromFullScreen = false;

		if(tracker != null)
			tracker.onPause();

		if (fakeTracker != null)
			fakeTracker.onPause();

	}

	/**
	 * Android calls this before onResume when the link activity returns, so the flag set here is
	 * still true when onResume checks it. fullscreenContent holds {env, content} as stored by
	 * onDoubleTap; the request code is not looked at.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//we returned from fullscreen mode
		if(fullscreenContent != null) {
			Log.d(LOGTAG, "Returning from fullscreen mode");
			cm.returnFromLink(fullscreenContent[0],fullscreenContent[1],data);
			fullscreenContent = null;
			mReturningFromFullScreen = true;
		}
	}

	/** Creates the splashscreen; there is none by default. **/
	protected void onCreateSplashscreen() {
		// Base behaviour; a subclass that assigns splashScreen here gets the progress messages and
		// the dismissal at TRACKER_RUNNING.
		splashScreen = null;
	}

	/**
	 * shows a dialog which informs about an error and finishes the activity when closed
	 */
	protected void showDialogError(String title, String message){
		// The dialog cannot be cancelled with back or an outside touch; only Close, which finishes
		// the activity, closes it. It serves manifest, missing-tracker and setNativeTracker
		// failures; tracker init and load failures use their own dialogs, which end the process.
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PluginActivity.this.finish();
					}
        }).show();
	}

	private void updateActivityOrientation() {
		// Reports the current orientation to the native side and sets the renderer's isDirty flag
		// so the renderer sees that the orientation changed.
		Log.d(LOGTAG, "updateActivityOrientation");

		Configuration config = getResources().getConfiguration();

		boolean isPortrait = false;

		switch (config.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			isPortrait = true;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			isPortrait = false;
			break;
		// An undefined orientation falls through with isPortrait still false, so it is reported as
		// landscape.
		case Configuration.ORIENTATION_UNDEFINED:
		default:
			break;
		}

		Log.i(LOGTAG, "Activity is in " + (isPortrait ? "PORTRAIT" : "LANDSCAPE"));
		setActivityPortraitMode(isPortrait);

		if (mRenderer != null) {
			mRenderer.isDirty = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		Log.d(LOGTAG, "ImageTargets::onConfigurationChanged");
		super.onConfigurationChanged(config);
		updateActivityOrientation();

		mLastScreenRotation = INVALID_SCREEN_ROTATION;
	}

	// The final call you receive before your activity is destroyed.
	@Override
	protected void onDestroy() {
		// The order of tear-down matters: unfinished tasks are cancelled first, then the content
		// manager stops its updates, and only then is native state released inside mShutdownLock.
		Log.d(LOGTAG, "PluginActivity::onDestroy");
		super.onDestroy();

		// cancel(true) interrupts a running doInBackground but does not wait for it; the
		// synchronized block below does the waiting, because the background work of each task
		// holds mShutdownLock.
		if (mPreInitTask != null && mPreInitTask.getStatus() != AsyncTask.Status.FINISHED) {
			mPreInitTask.cancel(true);
			mPreInitTask = null;
		}
		if (mInitTrackerTask != null && mInitTrackerTask.getStatus() != AsyncTask.Status.FINISHED) {
			mInitTrackerTask.cancel(true);
			mInitTrackerTask = null;
		}

		if (mLoadTrackerTask != null && mLoadTrackerTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadTrackerTask.cancel(true);
			mLoadTrackerTask = null;
		}
		cm.stopAllUpdates();

		// Blocks until any task still inside doInBackground releases the lock, so native deinit
		// and the nulling of cm, the trackers and the renderer cannot overlap a tracker init or
		// load. The renderer is removed as content handler before cm.onDestroy runs.
		synchronized (mShutdownLock) { // set every nativly used object to null
			deinitApplicationNative();

			splashScreen = null;
			if (mGestureDetector != null)
				mGestureDetector.setOnDoubleTapListener(null);
			mGestureDetector = null;
			loadingDialogHandler = null;
			mTourTextHandler.setTextView(null);
			mTourTextHandler = null;
			if (mGlView != null)
				mGlView.onPause();
			mGlView = null;

			if(mTourMediaView != null)
				mTourMediaView.getHolder().removeCallback(this);

			if (cm != null && cm.getTour() != null && cm.getTour().mTourMedia != null)
				cm.getTour().mTourMedia.setupSurfaceHolder(null);

			if(cm != null)
				cm.removeContentHandler(mRenderer);

			if(cm != null)
				cm.onDestroy();

			if (mRenderer != null)
				mRenderer.onDestroy();
	
			mRenderer = null;
			cm = null;

			if(tracker != null)
				tracker.deinit();
			
			tracker = null;
			
			if (fakeTracker != null)
				fakeTracker.deinit();
			
			fakeTracker = null;
		}

		System.gc();
		Log.v(LOGTAG, "Application should be ready to be destroyed now!!");
	}

	@Override
	protected void finalize() throws Throwable {
		Log.v(LOGTAG, "finalize()");
		super.finalize();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys read back on recreation: tourChapter in onCreate and mTrackerMode in PreInitTask;
		// cm writes its own keys into the same Bundle.
		savedInstanceState.putInt("tourChapter", mTourCurrentChapter);
		savedInstanceState.putBoolean("mTrackerMode",mTrackerMode);
		cm.onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	// current run level
	private int mAppStatus = APPSTATUS_UNINITED;
	/**
	 * Private what code for mTourHandler, posted whenever the tour media surface or its visibility
	 * changes, so that the media view is resized on the handler's thread.
	 */
	private static final int TMP_VISIBILITY_CHANGED = 123;

	/**
	 * Moves the start-up state machine forward. Several cases call this method again at once for
	 * the next level, which works because synchronized locks are reentrant; the asynchronous
	 * stages start a task instead, and its onPostExecute makes the next call. A request for the
	 * current level returns early, so a repeated level neither posts the message again nor repeats
	 * its action.
	 */
	private synchronized void updateApplicationStatus(int appStatus) {
		// nothing to do if the state is already the one being updated to
		if (mAppStatus == appStatus)
			return;

		mAppStatus = appStatus;

		// Posted before the case actions run, so the splash messages are queued in level order
		// even when levels follow each other synchronously.
		loadingDialogHandler.sendEmptyMessage(mAppStatus);

		Log.i(LOGTAG, "runlevel " + mAppStatus + " reached");

		switch (mAppStatus) {
		case APPSTATUS_PREINIT_APP:
			break;

		// Normal chain: INIT_APP runs initApplication and then INIT_TRACKER starts
		// InitTrackerTask; its success gives INIT_APP_AR, which builds the views and starts
		// LoadTrackerTask; its success gives INITED and then TRACKER_RUNNING.
		case APPSTATUS_INIT_APP:
			initApplication();
			updateApplicationStatus(APPSTATUS_INIT_TRACKER);
			break;

		case APPSTATUS_INIT_TRACKER:
			// Start-up stops here: the error dialog is shown and no further level is requested.
			if (tracker == null && fakeTracker == null) {
				showDialogError("Error!", "No tracker present. Unable to continue.");
				break;
			}
			// If creating or starting the task throws, the failure is only logged and the run
			// level stays at INIT_TRACKER.
			try {
				mInitTrackerTask = new InitTrackerTask();
				mInitTrackerTask.execute();
			} catch (Exception e) {
				Log.e(LOGTAG, "Initializing Tracker lib failed");
			}
			break;

		case APPSTATUS_INIT_APP_AR:
			initApplicationAR();
			updateApplicationStatus(APPSTATUS_LOAD_TRACKER);
			break;

		case APPSTATUS_LOAD_TRACKER:
			try {
				mLoadTrackerTask = new LoadTrackerTask();
				mLoadTrackerTask.execute();
			} catch (Exception e) {
				Log.e(LOGTAG, "Loading tracking data set failed");
			}
			break;

		case APPSTATUS_INITED:
			// Reached after both trackers have loaded: the renderer is activated and the GL view
			// is added above the overlay set by setContentView, then bringToFront puts the overlay
			// controls back on top of it.
			System.gc();
			mRenderer.mIsActive = true;
			addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mUILayout.bringToFront();
			updateApplicationStatus(APPSTATUS_TRACKER_RUNNING);
			break;

		case APPSTATUS_TRACKER_STOPPED:
			// 0 is the value this code uses for no native tracker; onResume attaches the tracker
			// again through TRACKER_RUNNING.
			setNativeTracker(0);
			break;

		case APPSTATUS_TRACKER_RUNNING:
			if(splashScreen != null) {
				Log.v(LOGTAG, "dismissing splashscreen");
				splashScreen.dismissAllowingStateLoss();
				splashScreen = null;
			}
			else {
				Log.v(LOGTAG, "NO splashscreen to dismiss");
			}
			
			// mTrackerMode chooses the tracker; PreInitTask set it from the saved state or from
			// whether a camera tracker exists. Setting the overlay background to 0, a fully
			// transparent color, then shows the GL view beneath it.
			if (mTrackerMode) {
				setTracker(tracker);	
			}
			else {
				setTracker(fakeTracker);
			}

			// hide splash screen and make camera preview visible
			mUILayout.setBackgroundColor(0);
			break;

		default:
			// Any other code, APPSTATUS_UNINITED included, is rejected.
			throw new RuntimeException("Invalid application state");
		}
	}

	private GestureDetector.SimpleOnGestureListener mSimpleListener = null;

	private GestureDetector mGestureDetector;

	private void initApplication() {
		// The detector is used for its double-tap and confirmed single-tap callbacks, which come
		// to this activity; the plain SimpleOnGestureListener keeps its default handling for the
		// other gestures.
		mSimpleListener = new GestureDetector.SimpleOnGestureListener();
		mGestureDetector = new GestureDetector(this.getApplicationContext(), mSimpleListener);
		mGestureDetector.setOnDoubleTapListener(this);

		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

		// The SENSOR starting value makes this check always true, so the full-sensor orientation
		// is tried on every start.
		if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			// use the full sensor (including 180 degrees rotation) where the platform provides it
			try {
				// The constant is looked up by reflection; if the field is missing,
				// NoSuchFieldException is ignored and plain SCREEN_ORIENTATION_SENSOR is kept, and
				// any other reflection failure is printed with the same result.
				final Field f_SCREEN_ORIENTATION_FULL_SENSOR = ActivityInfo.class.getField("SCREEN_ORIENTATION_FULL_SENSOR");
				screenOrientation = f_SCREEN_ORIENTATION_FULL_SENSOR.getInt(null);
			}
			catch (NoSuchFieldException e) {}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		setRequestedOrientation(screenOrientation);
		// Reports the current orientation to native code right away, because
		// onConfigurationChanged only covers later changes.
		updateActivityOrientation();

		// As long as this window is visible to the user, keep the device's
		// screen turned on and bright:
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void initApplicationAR() {
		// Query display dimensions
		DisplayMetrics metrics = new DisplayMetrics();
		// Must run after InitTrackerTask, because the translucency check below uses whichever
		// tracker mTrackerMode selects. It sets up the native application with the display size in
		// pixels, then the GL view, the renderer, the overlay layout and both control sets, and
		// finally installs the overlay as the content view.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Initialize Application:PluginActivity
		initApplicationNative(cm, metrics.widthPixels, metrics.heightPixels, PluginRenderer.hasOESSupport());

		// Create OpenGL ES view:
		int depthSize = 16;
		int stencilSize = 0;

		Log.v(LOGTAG, "mTrackerMode:" + mTrackerMode);
		// The GL surface gets an alpha channel only when the active tracker asks for one;
		// setTracker makes this choice again whenever the tracker changes.
		boolean translucent = mTrackerMode ? tracker.requiresAlpha() : fakeTracker.requiresAlpha();

		mGlView = new PluginGLView(this);
		mGlView.init(0, translucent, depthSize, stencilSize);

		// The renderer always receives the camera tracker field, even in fake tracker mode, and is
		// registered with cm so that content changes reach it.
		mRenderer = new PluginRenderer(cm, tracker);
		mRenderer.mActivity = this;
		cm.addContentHandler(mRenderer);
		Log.i("initApplicationAR", "update content ");
		mRenderer.requestLoad();

		// update Content via Renderer
		int currentTag = 0;
		// Tags number the content of all environments one after another: with 3 contents in env 0
		// and 2 in env 1, env 0 gets tags 0 to 2 and env 1 gets 3 and 4. Each tag is sent
		// VISIBILITY_CHANGED, so every content starts with a visibility update.
		for(int currentEnv=0;currentEnv<cm.getEnvCount();currentEnv++) {
			for(int i=0;i<cm.getContentCount(currentEnv);i++) {
				Log.i("initApplicationAR", "update content ("+currentEnv+":"+i+")");
				mRenderer.onEvent(currentTag++, Content.VISIBILITY_CHANGED);
			}
		}

		mGlView.setRenderer(mRenderer);

		LayoutInflater inflater = LayoutInflater.from(this);
		mUILayout = (RelativeLayout) inflater.inflate(R.layout.camera_overlay, null, false);

		mUILayout.setVisibility(View.VISIBLE);
		mUILayout.setBackgroundColor(Color.BLACK);

		mInstructionsView = mUILayout.findViewById(R.id.instructions);
		// Touching the instructions hides them and consumes the touch; the help menu item shows
		// them again.
		mInstructionsView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mInstructionsView.setVisibility(View.GONE);
				return true;
			}
		});

		mLoadingProgressIndicator = mUILayout.findViewById(R.id.loading_indicator);
		mLoadingStatusMessage = mUILayout.findViewById(R.id.loading_status);

		initTourUI();
		initTrackerUI();

		loadingDialogHandler.sendEmptyMessage(SHOW_LOADING_DIALOG);
		// Adds the inflated layout to the view
		setContentView(mUILayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	// tour stuff
	private boolean mTourMode = true;
	/**
	 * Index into cm.getTour().chapters; gotoChapter keeps it in 0..size-1, and it is saved and
	 * restored across recreation.
	 */
	private int mTourCurrentChapter = 0;
	private static Texture textureBuffer; // used in methods relative to getting the texture from the native cpp section
	private ToggleButton mTourControls;
	private SurfaceView mTourMediaView = null;
	private ImageView mTourNextChapter;
	private ImageView mTourPrevChapter;

	/**
	 * Created during construction on the UI thread, so its end-of-chapter and
	 * TMP_VISIBILITY_CHANGED messages are handled on that thread.
	 */
	private Handler mTourHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// change chapter
			if (msg.what == Tour.REACHED_END) {
				// still next chapters?
				if (mTourCurrentChapter < cm.getTour().chapters.size() - 1) {
					// At the end of a chapter the next one plays; after the last chapter, chapter
					// 2 of 3 for example, the tour just stops.
					stopTour();
					playTourChapter(mTourCurrentChapter + 1);
				}
				else {
					stopTour(); //finish tour
				}
			}
			// toggle video on/off screen
			else if (msg.what == TMP_VISIBILITY_CHANGED) {
				//visibility changed -> update the media view
				if(cm != null) {
					Log.i(LOGTAG + "::TourHandler", "visibility changed to " + cm.getTour().mTourMedia.isVisible());
					//set new size for media view
					ViewGroup.LayoutParams lp = mTourMediaView.getLayoutParams();
					// A visible video is scaled to 40 percent of the largest size that fits the
					// screen with its aspect kept: a 640x360 video on a 1920x1080 screen fits at
					// min(3, 3) = 3, so the view becomes 0.4 * 3 = 1.2 times the video, 768x432. A
					// zero video dimension leaves scale at 0 and the view at 0x0, the same size a
					// hidden video gets.
					if (cm.getTour().mTourMedia.isVisible()) {
						//scale to 40% of the size fitting the screen
						int videoWidth = cm.getTour().mTourMedia.getContentWidth();
						int videoHeight = cm.getTour().mTourMedia.getContentHeight();
						int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
						int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
						float scale = 0;
						//avoid division through zero
						if (videoHeight != 0 && videoWidth != 0) {
							scale = 0.4F * Math.min(((float) screenWidth / videoWidth), ((float) screenHeight / videoHeight));
						}
						lp.width = (int) (videoWidth * scale);
						lp.height = (int) (videoHeight * scale);
					}
					else {
						lp.width = 0;
						lp.height = 0;
					}
					mTourMediaView.setLayoutParams(lp);
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Handed to cm.load in onCreate before any view exists; initTourUI binds it to the subText
	 * view and onDestroy unbinds it.
	 */
	public TextHandler mTourTextHandler = new TextHandler(40);
	/**
	 * true while the camera tracker drives the view and false while the FakeTracker does; touch
	 * navigation, the environment controls, the camera options and the debug view all depend on
	 * it.
	 */
	protected boolean mTrackerMode;
	private ToggleButton mTrackerControls;
	private TextView mEnvLabel;
	private TextView mDebugViewColumn1;
	private TextView mDebugViewColumn2;
	private TextView mDebugViewColumn3;
	private TextView mDebugViewColumn4;
	private ImageView mTrackerNextEnv;
	private ImageView mTrackerPrevEnv;

	// initializes the tour controls
	private void initTourUI() {
		// Must run after the overlay has been inflated. When the tour has media, its surface view
		// is wired up and the media loaded, and tour mode then follows the load result, overriding
		// the chapter-based choice made in onCreate.
		if (cm.hasTour()) {

			if (cm.getTour().mTourMedia != null)
			{
				mTourMediaView = mUILayout.findViewById(R.id.tourMediaSurface);
				cm.getTour().mTourMedia.setVisible(false);
				cm.getTour().mTourMedia.addUIEventListener(this, 0);
				mTourMediaView.getHolder().addCallback(this);

				mTourMode = cm.getTour().mTourMedia.load();
			}
		}

		mTourTextHandler.setTextView(mUILayout.findViewById(R.id.subText));

		mTourControls = mUILayout.findViewById(R.id.tour_controls);
		mTourControls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stop tour
				if (!mTourControls.isChecked()) {
					// The ToggleButton changes its checked state before onClick runs, so unchecked
					// here means the user stopped the tour and checked means play the current
					// chapter.
					mTourControls.setChecked(false);
					cm.getTour().stop();
					mRenderer.clearHighlighting();
				}
				else {
					playTourChapter(mTourCurrentChapter);
				}
			}
		});

		mTourNextChapter = mUILayout.findViewById(R.id.next_chapter);
		mTourNextChapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chapter steps stop the tour and only move within range; on the last chapter,
				// next just stops playback.
				gotoChapter(mTourCurrentChapter + 1);
			}
		});

		mTourPrevChapter = mUILayout.findViewById(R.id.prev_chapter);
		mTourPrevChapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoChapter(mTourCurrentChapter - 1);
			}
		});


		// initialize controls according to the tour chapters
		if (cm.hasTour() && cm.getTour().chapters.size() > 0) {
			// All three ToggleButton texts get the same label so it does not change when the
			// button is checked; for chapter 1 named Intro the text is "= CHAPTER 1 =\nIntro\n".
			Log.i(LOGTAG, "Initializing tour controls for chapter " + mTourCurrentChapter + " out of " + cm.getTour().chapters.size());
			mTourControls.setTextOn("= CHAPTER " + mTourCurrentChapter + " =\n" + cm.getTour().chapters.get(mTourCurrentChapter).name + "\n");
			mTourControls.setTextOff("= CHAPTER " + mTourCurrentChapter + " =\n" + cm.getTour().chapters.get(mTourCurrentChapter).name + "\n");
			mTourControls.setText("= CHAPTER " + mTourCurrentChapter + " =\n" + cm.getTour().chapters.get(mTourCurrentChapter).name + "\n");
		}

		// The chapter controls are shown only in tour mode; GONE also takes them out of the
		// layout.
		if (mTourMode) {
			mTourControls.setVisibility(View.VISIBLE);
			mTourNextChapter.setVisibility(View.VISIBLE);
			mTourPrevChapter.setVisibility(View.VISIBLE);
		}
		else {
			mTourControls.setVisibility(View.GONE);
			mTourNextChapter.setVisibility(View.GONE);
			mTourPrevChapter.setVisibility(View.GONE);
		}
	}

	/**
	 * stops tour and updates UI
	 */
	private void stopTour() {
		// Unchecks the toggle and clears renderer highlighting before stopping the tour; used by
		// the chapter buttons and by mTourHandler at the end of a chapter.
		mTourControls.setChecked(false);
		mRenderer.clearHighlighting();
		cm.getTour().stop();
	}

	/**
	 * sets chapter movement
	 * @param i chapter number from 0..max-1
	 */
	private void gotoChapter(int i) {
		// Always stops the tour, even when i is out of range; only for 0 <= i < chapter count does
		// it change the current chapter and the toggle labels.
		stopTour();
		if (i >= 0 && i < cm.getTour().chapters.size()) {
			mTourCurrentChapter = i;
			mTourControls.setTextOn("= CHAPTER " + mTourCurrentChapter + " =\n" + cm.getTour().chapters.get(mTourCurrentChapter).name + "\n");
			mTourControls.setTextOff("= CHAPTER " + mTourCurrentChapter + " =\n" + cm.getTour().chapters.get(mTourCurrentChapter).name + "\n");
			mTourControls.setText("= CHAPTER " + mTourCurrentChapter + " =\n" + cm.getTour().chapters.get(mTourCurrentChapter).name + "\n");
		}
	}

	/**
	 * plays the selected tour chapter
	 * @param i the chapter number
	 */
	private void playTourChapter(int i) {
		// Reuses gotoChapter for the stop and the labels, then checks the toggle and starts
		// playback of chapter i.
		gotoChapter(i);
		Log.i(LOGTAG, "Playing tour chapter: " + i);
		mTourControls.setChecked(true);
		cm.getTour().play(i);
	}

	/**
	 * toggles between tour mode and marker / free navigation
	 * @param item menu item whose title is updated, may be null
	 */
	public void toggleTourMode(MenuItem item) {
		// Flips tour mode and the chapter controls' visibility; each control can still be null
		// before initTourUI, hence the checks. Only disabling stops the tour; enabling does not
		// start playback.
		Log.i(LOGTAG, "toggleTourMode " + mTourMode);
		if (mTourMode) {
			mTourMode = false;
			if (item != null)
				item.setTitle(R.string.action_tour_disabled);
			if (mTourControls != null)
				mTourControls.setVisibility(View.GONE);
			if (mTourPrevChapter != null)
				mTourPrevChapter.setVisibility(View.GONE);
			if (mTourNextChapter != null)
				mTourNextChapter.setVisibility(View.GONE);
			cm.getTour().stop();
		}
		else {
			mTourMode = true;
			if (item != null)
				item.setTitle(R.string.action_tour_enabled);
			if (mTourControls != null)
				mTourControls.setVisibility(View.VISIBLE);
			if (mTourPrevChapter != null)
				mTourPrevChapter.setVisibility(View.VISIBLE);
			if (mTourNextChapter != null)
				mTourNextChapter.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Creation and resize both give the new holder to the tour media and ask mTourHandler to
		// size the view again; surfaceDestroyed clears the holder and checks for the cm that
		// onDestroy nulls.
		cm.getTour().mTourMedia.setupSurfaceHolder(holder);
		mTourHandler.sendEmptyMessage(TMP_VISIBILITY_CHANGED);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOGTAG, "Surface created");
		cm.getTour().mTourMedia.setupSurfaceHolder(holder);
		mTourHandler.sendEmptyMessage(TMP_VISIBILITY_CHANGED);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOGTAG, "Surface destroyed");
		if (cm != null)
			cm.getTour().mTourMedia.setupSurfaceHolder(null);
	}

	private Handler mDebugViewHandler = null;

	/**
	 * First background stage: creates the trackers and sets mTrackerMode. A restored Bundle takes
	 * precedence over the default, which is camera mode whenever a camera tracker exists after
	 * onCreateTracker.
	 */
	private class PreInitTask extends AsyncTask<Bundle, Integer, Boolean> {
		protected Boolean doInBackground(Bundle... params) {
			synchronized (mShutdownLock) {
				onCreateTracker(params[0]);
				if(params[0] != null)
					mTrackerMode = params[0].getBoolean("mTrackerMode");
				else
					mTrackerMode = tracker != null;
				return true;
			}
		}

		/**
		 * onPostExecute runs on the UI thread and hands control back to the run-level machine.
		 */
		protected void onPostExecute(Boolean result) {
			Log.v(LOGTAG, "FetchTrackerInfoTask::onPostExecute:  fetching finished");
			updateApplicationStatus(APPSTATUS_INIT_APP);
		}
	}

	/**
	 * A async task to initialize the tracker in Background.
	 */
	private class InitTrackerTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Initialises the fake tracker, then the camera tracker; a tracker that is present but
		 * fails init ends the task with false, while an absent one is only logged. Progress 0, 50
		 * and 100 mark the points before, between and after the two steps.
		 */
		protected Boolean doInBackground(Void... params) {
			synchronized (mShutdownLock) {
				// Prevent the onDestroy() method to overlap:

				// Init the tracker (would normally be long running):
				publishProgress(0);
				if (fakeTracker != null && !fakeTracker.init())
					return false;
				else if(fakeTracker == null)
					Log.w(LOGTAG, "No fake tracker initialised, since it's not present: " + fakeTracker);

				publishProgress(50);

				if (tracker != null && !tracker.init())
					return false;

				else if (tracker == null) {
					Log.w(LOGTAG, "No main tracker initialised, since it's not present: " + tracker);
				}
				
				publishProgress(100);

				return true;
			}
		}

		/**
		 * Runs on the UI thread and forwards the percentage to the splash as an INIT_TRACKER
		 * message; it is posted directly and not through updateApplicationStatus, so the run level
		 * does not change.
		 */
		protected void onProgressUpdate(Integer... values) {
			Message m = new Message();
			m.what = APPSTATUS_INIT_TRACKER;
			m.arg1 = values[0];
			loadingDialogHandler.sendMessage(m);
		}

		/**
		 * On failure, the Close button ends the whole process with System.exit(1) rather than
		 * finishing the activity.
		 */
		protected void onPostExecute(Boolean result) {
			// Done tracker init, proceed to next application init step:
			if (result) {
				Log.d(LOGTAG, "InitTrackerTask::onPostExecute:  initialization successful");
				updateApplicationStatus(APPSTATUS_INIT_APP_AR);
			} else {
				AlertDialog dialogError = new AlertDialog.Builder(PluginActivity.this).create();
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(1);
					}
				});

				String logMessage = "Failed to initialize tracker (lib).";
				// Log error with ADB:
				Log.e(LOGTAG, "InitTrackerTask::onPostExecute: " + logMessage + " Exiting.");

				// Show a dialog to advise the user and exit
				// gracefully:
				dialogError.setMessage(logMessage);
				dialogError.show();

			}
		}
	}

	/**
	 * Creates the fake tracker from the manifest's daro.tracker.raw tracker, if it has one.
	 */
	protected void onCreateTracker(Bundle savedInstanceState) {
		// Runs on PreInitTask's background thread while mShutdownLock is held. The base version
		// only builds the FakeTracker from the manifest tracker named daro.tracker.raw; the camera
		// tracker field stays null unless a subclass sets it in an override.
		Log.d(LOGTAG, "onCreateTracker(" + savedInstanceState + ")");

		TrackerInfo raw = cm.getTracker("daro.tracker.raw");
		fakeTracker = raw != null ? new FakeTracker(raw, this) : null;
		if (fakeTracker == null)
			Log.w(LOGTAG,"No raw data found for FakeTracker!");

		Log.d(LOGTAG,"fakeTracker:"+fakeTracker);
	}

	/**
	 * Camera tracker, null in the base class; PreInitTask's default for mTrackerMode is whether
	 * this field is set.
	 */
	protected Tracker tracker = null;

	public FakeTracker fakeTracker = null;
	
	/**
	 * toggles between tracking image targets and free navigation using fake tracker
	 * @param enabled activates tracking mode if possible
	 */
	public boolean activateTracking(boolean enabled) {
		// Does nothing when the requested mode is already active. A switch needs a target tracker
		// whose native handle is not 0; otherwise the mode stays and an error is logged. The
		// returned value is the resulting mode, which the toggle button copies back.
		if (enabled != mTrackerMode) {
			if (enabled) { //tracker is set to active
				if(tracker != null && tracker.getNativeTracker() != 0) {
					setTracker(tracker);


					mEnvLabel.setVisibility(View.GONE);
					mTrackerNextEnv.setVisibility(View.GONE);
					mTrackerPrevEnv.setVisibility(View.GONE);

					mTrackerMode = true;
				}
				else {
					Log.e(LOGTAG, "Could not activate TrackerMode. Tracker -> NULL");
				}
			} else {
				// Switching to the fake tracker first resets the fake view of every environment
				// the camera tracker currently sees, then moves the free camera to the first such
				// environment, or env 0 when none is tracked: with envs 2 and 4 tracked, env 2
				// becomes active.
				if (fakeTracker != null && fakeTracker.getNativeTracker() != 0) {
					setTracker(fakeTracker);

					// reset the views of all tracked environments
					for (int i = 0; i < cm.getEnvCount(); i++) {
						if (tracker.isEnvTracked(i)) {
							fakeTracker.resetEnvView(i);
						}
					}

					int newActiveEnv = 0;
					// put free camera to a tracked environment
					for (int i = 0; i < cm.getEnvCount(); i++) {
						if (tracker.isEnvTracked(i)) {
							newActiveEnv = i;
							break;
						}
					}

					fakeTracker.setActiveEnv(newActiveEnv);
					String envName = cm.getEnvName(newActiveEnv);

					if (envName == null)
						envName = "Env " + newActiveEnv;					

					//update UI
					mEnvLabel.setText(envName);
					mEnvLabel.setVisibility(View.VISIBLE);
					mTrackerNextEnv.setVisibility(View.VISIBLE);
					mTrackerPrevEnv.setVisibility(View.VISIBLE);
					// Stored finger positions belong to the old mode, so they are dropped and
					// navigation starts fresh.
					usedPointerLastPositions.clear();

					mTrackerMode = false;
				}
				else {
					Log.e(LOGTAG, "Could not activate Fake TrackerMode. fakeTracker -> NULL");
				}
			}
		}

		Log.i(LOGTAG, "activateTracking: " + mTrackerMode);
		return mTrackerMode;
	}


	// tracker controls
	void initTrackerUI() {
		// environment label
		mEnvLabel = mUILayout.findViewById(R.id.env_label);

		// tracking toggle buttons
		mTrackerControls = mUILayout.findViewById(R.id.activate_tracking);
		mTrackerControls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle tracking mode
				if (!mTrackerControls.isChecked()) {
					activateTracking(false);
					// The toggle's checked state is set back to the resulting mode, so a refused
					// switch flips it straight back.
					mTrackerControls.setChecked(mTrackerMode);
				}
				else {
					activateTracking(true);
					mTrackerControls.setChecked(mTrackerMode);
				}
			}
		});


		// The mode toggle is offered only when both trackers exist; INVISIBLE keeps its layout
		// space.
		if (fakeTracker != null && tracker != null) {
			mTrackerControls.setVisibility(View.VISIBLE);
		}
		else {
			mTrackerControls.setVisibility(View.INVISIBLE);
		}

		// next environment button
		mTrackerNextEnv = mUILayout.findViewById(R.id.next_env);
		mTrackerNextEnv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//get next env and modulate if out of bounds
				int i = fakeTracker.getActiveEnv() + 1;
				// Steps are of size 1, so a single addition or subtraction of the environment
				// count wraps the index: with 4 environments, next from 3 gives 4 - 4 = 0 and
				// previous from 0 gives -1 + 4 = 3.
				if (i < 0) i += cm.getEnvCount(); // Negativ modulo
				if (i >= cm.getEnvCount()) i -= cm.getEnvCount(); //Positiv modulo

				fakeTracker.setActiveEnv(i);
                // Finger positions refer to the previous environment, so they are cleared before
                // the new one is shown.
                usedPointerLastPositions.clear();
				String envName = cm.getEnvName(i);

				if (envName == null)
					envName = "Env " + i;

				//update UI
				mEnvLabel.setText(envName);
			}
		});

		// previous environment button
		mTrackerPrevEnv = mUILayout.findViewById(R.id.prev_env);
		mTrackerPrevEnv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//get previous env and modulate if out of bounds
				int i = fakeTracker.getActiveEnv() - 1;
				if (i < 0) i += cm.getEnvCount(); // Negativ modulo
				if (i >= cm.getEnvCount()) i -= cm.getEnvCount(); //Positiv modulo

				fakeTracker.setActiveEnv(i);
				usedPointerLastPositions.clear();
				String envName = cm.getEnvName(i);

				if (envName == null)
					envName = "Env " + i;

				//update UI
				mEnvLabel.setText(envName);
			}
		});

		mTrackerControls.setChecked(mTrackerMode);

		mDebugViewColumn1 = mUILayout.findViewById(R.id.debugViewColumn1);
		mDebugViewColumn2 = mUILayout.findViewById(R.id.debugViewColumn2);
		mDebugViewColumn3 = mUILayout.findViewById(R.id.debugViewColumn3);
		mDebugViewColumn4 = mUILayout.findViewById(R.id.debugViewColumn4);

		mDebugViewColumn1.setVisibility(View.GONE);
		mDebugViewColumn2.setVisibility(View.GONE);
		mDebugViewColumn3.setVisibility(View.GONE);
		mDebugViewColumn4.setVisibility(View.GONE);

		// In fake mode the environment label and arrows start visible with the active
		// environment's name, or "Env <index>" when the manifest gives none.
		if (!mTrackerMode) {
			int i = fakeTracker.getActiveEnv();
			String envName = cm.getEnvName(i);

			if (envName == null)
				envName = "Env " + i;
			
			//update UI
			mEnvLabel.setText(envName);
			mEnvLabel.setVisibility(View.VISIBLE);
			mTrackerNextEnv.setVisibility(View.VISIBLE);
			mTrackerPrevEnv.setVisibility(View.VISIBLE);
		}
		else {
			mEnvLabel.setVisibility(View.GONE);
			mTrackerNextEnv.setVisibility(View.GONE);
			mTrackerPrevEnv.setVisibility(View.GONE);
		}
		Log.i(LOGTAG,"mTrackerMode: " + mTrackerMode);
	}

	// update the debug tracker info of the current environment
	void printDebugTrackerView() {
		// Runs only once loading has finished, since the debug columns belong to the overlay. It
		// shows env 0's view array from the active tracker: indices 0-3, 4-7, 8-11 and 12-15 fill
		// the four columns, and in fake mode index 16 is shown above the first column, so the fake
		// tracker's array must hold at least 17 values.
		if (mAppStatus < APPSTATUS_INITED)
			return;

		Log.w(LOGTAG, "runlevel: " + mAppStatus);
		DecimalFormat form = new DecimalFormat("0.00");
		float[] view = mTrackerMode ? tracker.getEnvView(0) : fakeTracker.getEnvView(0);

		mDebugViewColumn1.setText((!mTrackerMode ? form.format(view[16]) : "") + "\n" + "\n "
				+ form.format(view[0]) + "\n" + form.format(view[1]) + "\n" + form.format(view[2]) + "\n" + form.format(view[3]));

		mDebugViewColumn2.setText(form.format(view[4]) + "\n" + form.format(view[5]) + "\n" + form.format(view[6]) + "\n" + form.format(view[7]));

		mDebugViewColumn3.setText(form.format(view[8]) + "\n" + form.format(view[9]) + "\n" + form.format(view[10]) + "\n" + form.format(view[11]));

		mDebugViewColumn4.setText(form.format(view[12]) + "\n" + form.format(view[13])  + "\n" + form.format(view[14])  + "\n" + form.format(view[15]));
	}

	/**
	 * change OGL View configuration, sets tracker and handles the update of the trackeable envs after a tracker change
	 * @param tracker the tracker which was set instead of the old one
	 */
	void setTracker(Tracker tracker) {
		// Reconfigures the GL surface for the new tracker's alpha need and binds its native
		// handle; a failed bind shows the error dialog that finishes the activity.
		assert (mGlView != null); //GLView should be initialised

		int depthSize = 16;
		int stencilSize = 0;
		boolean translucent = tracker.requiresAlpha();

		//update GLview, set our tracker
		mGlView.update(0, translucent, depthSize, stencilSize);
		if (!setNativeTracker(tracker.getNativeTracker())) {
			showDialogError("Error", "Could not set tracker!");
		}

		//enable continuous autofocus (1), fall back to normal focus (0)
		if (mTrackerMode && mContAutofocus) {
			// Continuous auto-focus is tried only on the camera tracker (this.tracker, not the
			// argument) and only while mContAutofocus is set; one refusal clears the flag and
			// falls back to normal focus, so later calls skip the attempt.
			if (!this.tracker.setFocusMode(Tracker.FOCUS_MODE_CONTINUOUS_AUTO)) {
				 mContAutofocus = false;
				 this.tracker.setFocusMode(Tracker.FOCUS_MODE_NORMAL);
				 Log.w(LOGTAG, "Failed to activate autofocus!!");
			}
		}

	}

	@Override
	public boolean onEvent(int tag, String message) {
		// Reacts to tour media player events: new data loads the media again and a ready player
		// enables tour mode, both returning false; only a visibility change is reported as
		// handled, after it is forwarded to mTourHandler.
		if (message.equals(TourMediaPlayer.DATA_CHANGED)) {
			Log.i(LOGTAG, "tmp data changed");
			boolean success = cm.getTour().mTourMedia.reload();

			//update UI if it succeeded and is not in tour mode
			if (success && !mTourMode) {
					toggleTourMode(null);
			}
		}

		else if (message.equals(TourMediaPlayer.PLAYER_READY)) {
			Log.i(LOGTAG, "player ready");

			if (!mTourMode) {
				toggleTourMode(null);
			}
		}
		// catches visibility changed event
		else if (message.equals(TourMediaPlayer.VISIBILITY_CHANGED)){
				Log.i(LOGTAG, "visibility changed to " + cm.getTour().mTourMedia.isVisible());
				mTourHandler.sendEmptyMessage(TMP_VISIBILITY_CHANGED);
				return true;
		}
		return false;
	}

	public Texture getTexture(int env, int id) {
		// The texture is also kept in the static textureBuffer, so it stays referenced until
		// releaseTexture is called.
		textureBuffer = cm.getTexture(env,id); //store for release afterwards
		return textureBuffer;
	}

	public Texture getTextureFromFile(String filename, int env, int i) {
		textureBuffer = cm.getTextureFromFile(filename, env, i);
		return textureBuffer;
	}

	public void releaseTexture() {
		textureBuffer = null; //only drop the reference kept for the native section
	}

	/**
	 * Returns false instead of throwing when the .so is missing or loading is not permitted; the
	 * static initializer ignores that result.
	 */
	public static boolean loadLibrary(String nLibName) {
		try {
			System.loadLibrary(nLibName);
			Log.i(LOGTAG, "Native library lib" + nLibName + ".so loaded");
			return true;
		} catch (UnsatisfiedLinkError ulee) {
			Log.e(LOGTAG, "The library lib" + nLibName + ".so could not be loaded");
		} catch (SecurityException se) {
			Log.e(LOGTAG, "The library lib" + nLibName + ".so was not allowed to be loaded");
		}

		return false;
	}

	/**
	 * Hook for Menu button. Opens the camera options dialog.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware Menu key opens the camera options dialog instead of the options menu and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showCameraOptionsDialog();

			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	MenuItem mDataSetMenuItem = null;

	private void showCameraOptionsDialog() {
		// Ignored until loading has finished. Item 0 toggles the flash and item 1 continuous
		// auto-focus; each label offers the opposite of the current state, e.g. menu_flash_off
		// while the flash is on.
		if (mAppStatus < APPSTATUS_INITED)
			return;

		final int itemCameraIndex = 0;
		final int itemAutofocusIndex = 1;

		AlertDialog cameraOptionsDialog = null;

		CharSequence items[] = { getString(R.string.menu_flash_on), getString(R.string.menu_contAutofocus_off) };

		// Update the menu items according to the current state
		if (mFlash) {
			items[0] = getString(R.string.menu_flash_off);
		} else {
			items[0] = getString(R.string.menu_flash_on);
		}

		if (mContAutofocus) {
			items[1] = getString(R.string.menu_contAutofocus_off);
		} else {
			items[1] = getString(R.string.menu_contAutofocus_on);
		}

		AlertDialog.Builder cameraOptionsDialogBuilder = new AlertDialog.Builder(this);
		cameraOptionsDialogBuilder.setTitle(getString(R.string.menu_camera_title));
		cameraOptionsDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Choices act only in camera tracker mode; with the fake tracker a choice does
				// nothing.
				if (PluginActivity.this.mTrackerMode) {
					if (item == itemCameraIndex) {
						// The flag flips only when the native call succeeds; otherwise a toast
						// names the action that failed.
						if (activateFlash(!mFlash)) {
							mFlash = !mFlash;
						} else {
							Toast.makeText(PluginActivity.this, "Unable to turn " + (mFlash ? "off" : "on") + " flash", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					} else if (item == itemAutofocusIndex) {
						if (mContAutofocus) {
							if (tracker.setFocusMode(Tracker.FOCUS_MODE_NORMAL)) {
								mContAutofocus = false;
							} else {
								Toast.makeText(PluginActivity.this, "Unable to deactivate Continuous Auto-Focus", Toast.LENGTH_SHORT).show();
							}
						} else {
							if (tracker.setFocusMode(Tracker.FOCUS_MODE_CONTINUOUS_AUTO)) {
								mContAutofocus = true;
							} else {
								Toast.makeText(PluginActivity.this, "Unable to activate Continuous Auto-Focus", Toast.LENGTH_SHORT).show();
							}
						}
						dialog.dismiss();
					}
				}
			}
		});
		cameraOptionsDialog = cameraOptionsDialogBuilder.create();
		cameraOptionsDialog.show();
	}

	/**
	 * Points and related fields for touch & drag events
	 */
	// list of what touch events are triggered on what content
	private List<int[]> activeTouchEvents = new ArrayList<int[]>() {
		private static final long serialVersionUID = 2482275676659965699L;
		
		// A touch record is {env, content, pointer id}; adding a record equal element by element
		// to an existing one is ignored, so a pointer cannot hold the same content twice.
		@Override
		public boolean add(int[] c) {
			for(int i=0;i<this.size();i++) {
				if(Arrays.equals(c, this.get(i))) {
					return true;
				}
			}
			return super.add(c);
		}
	};
	// used pointer ids and their last position
	Map<Integer, float[]> usedPointerLastPositions = new HashMap<Integer, float[]>();
	// 2Pointer mode 1st pointer offset
	float[] moveDist = new float[]{0,0};
	// 2Pointer mode zoom ratio
	double zoomRatio = 1;
	// 2Pointer mode rot2dAngle
	double rot2dAngle = 0;
	// 3Pointer mode rotation 3dimension rotation axis
	float[] rotZAxis = new float[]{0,0};
	// 3Pointer mode rotZAngle
	double rotZAngle = 0;
	
	/**
	 * Handles simple and multi touch events
	 * content on the manifest receives press, move and release events
	 * outside tracker mode up to three pointers move, rotate and zoom the active environment
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the gesture detector and the GL view exist only once loading has finished
		if (mAppStatus < APPSTATUS_INITED)
			return false;

		//call gesture listener first, if it processed the event, stop here
		if(mGestureDetector.onTouchEvent(event))
			return true;

		// Every position below is the event position minus the GL view's on-screen location, and
		// the native hit test and the navigation both use these values.
		int[] viewPos = new int[2];
		mGlView.getLocationOnScreen(viewPos);
		int action = event.getActionMasked();
		
		//sorted list of element id and distance
		ArrayList<Pair<Float,int[]>> results = new ArrayList<Pair<Float,int[]>>() {
			private static final long serialVersionUID = -8007209052864316224L;

			// Insertion keeps results sorted by ascending distance, and a new entry goes before
			// existing equal distances: adding 3.0 to [2.0, 5.0] gives [2.0, 3.0, 5.0], and
			// another 2.0 would go first.
			@Override
			public boolean add(Pair<Float, int[]> c) {
				int i = 0;
				while(i < this.size() && c.first > this.get(i).first)
					i++;
				
				add(i, c);
				return true;
			}
			
			@Override
			public boolean contains(Object c) {
				for(Pair<Float, int[]> i : this)
					if(Arrays.equals(((Pair<Float, int[]>)c).second, i.second))
						return true;
				
				return false;
			}
		};

		// movement detection
		if (action == MotionEvent.ACTION_MOVE) {
			int iP = event.getActionIndex();
			int iPId = event.getPointerId(iP);
			//check if we moved on content, if yes trigger it
			boolean processed = false;
			// A move by a pointer that pressed content goes to that content as IS_MOVED, and the
			// scan ends there. Records scanned before the match have their pointers removed from
			// the navigation map, so those fingers are no longer counted for navigation.
			for (int iT=0;iT<activeTouchEvents.size();iT++) {
				int[] iE = activeTouchEvents.get(iT);
				if(iE[2] == iPId) {
					processed = cm.onEvent(iE[0], iE[1], Content.IS_MOVED);
					break;
				}
				else {
					usedPointerLastPositions.remove(iE[2]);
				}
			}

			if (processed)
				Log.i("MotionEvent", "pointer processed");

			//continue if touch event on content outside tracker mode has not been processed
			if (!processed) {

				// navigate the active environment, only outside tracker mode
				if (!mTrackerMode) {
					Log.i("MotionEvent", "pointers_left: " + usedPointerLastPositions.size());
					// The number of tracked navigation fingers picks the gesture: 1 pans, 2 pans,
					// rotates and zooms, 3 rotates, zooms, tilts and pans, and any other count
					// only updates the moving pointer's stored position if it is one of them.
					switch (usedPointerLastPositions.size()) {
                        case 1: { // 1 Pointer mode: abort if a different than the initial used pointer moves, else update position based on used pointer last position
                            // 1st pointer id
                            Integer pid = ((Integer) usedPointerLastPositions.keySet().toArray()[0]);
                            if (iPId != pid){
                                //not the pointer we started with
                                Log.w("MotionEvent", "Should have never happened! 1");
                                return true;
                            }
                            // Screen x is negated and y kept: a finger moving from (100, 200) to
                            // (110, 190) gives moveDist (-10, -10). The stored position is then
                            // updated, so the next move is measured from here.
                            float[] newPos1 = new float[]{event.getX(iP) - viewPos[0], event.getY(iP) - viewPos[1]};
                            float[] oldPos1 = usedPointerLastPositions.get(pid);
                            Log.i("MotionEvent", "1 Pointer mode pid:" + pid + " oldPos:" + oldPos1[0] + ":" + oldPos1[1]
                                    + " newPos" + newPos1[0] + ":" + newPos1[1] +
                                    " dist=" + (newPos1[0] - oldPos1[0]) + ":" + (newPos1[1] - oldPos1[1]));
                            moveDist[0] = -(newPos1[0] - oldPos1[0]);
                            moveDist[1] = newPos1[1] - oldPos1[1];

                            fakeTracker.moveEnvView(fakeTracker.getActiveEnv(),
                                    moveDist[0], moveDist[1]);

                            usedPointerLastPositions.put(pid, newPos1);
                            break;
                        }
                        case 2: { // 2 pointer mode
                            int[] pids = new int[] {((Integer) usedPointerLastPositions.keySet().toArray()[0]),
                                    ((Integer) usedPointerLastPositions.keySet().toArray()[1]) };
                            // Pointer ids are mapped to indexes within this event; an id that is
                            // not found leaves index 0.
                            int[] pidx = new int[2];
                            for(int iiP=0; iiP<event.getPointerCount(); iiP++) {
                                if (event.getPointerId(iiP) == pids[0])
                                    pidx[0] = iiP;
                                if (event.getPointerId(iiP) == pids[1])
                                    pidx[1] = iiP;
                            }
                            float[] newPos1 = new float[]{event.getX(pidx[0]) - viewPos[0], event.getY(pidx[0]) - viewPos[1]};
                            float[] oldPos1 = usedPointerLastPositions.get(pids[0]);
                            float[] newPos2 = new float[]{event.getX(pidx[1]) - viewPos[0], event.getY(pidx[1]) - viewPos[1]};
                            float[] oldPos2 = usedPointerLastPositions.get(pids[1]);
                            double[] diffOldPos12 = new double[]{oldPos2[0] - oldPos1[0], oldPos2[1] - oldPos1[1]};
                            double diffOldPos12Norm = Math.sqrt(diffOldPos12[0] * diffOldPos12[0] + diffOldPos12[1] * diffOldPos12[1]);
                            double[] diffNewPos12 = new double[]{newPos2[0] - newPos1[0], newPos2[1] - newPos1[1]};
                            double diffNewPos12Norm = Math.sqrt(diffNewPos12[0] * diffNewPos12[0] + diffNewPos12[1] * diffNewPos12[1]);
                            Log.i("MotionEvent", "2 Pointer mode");
                            Log.i("MotionEvent", "1: " + "pid:" + pids[0] + " oldPos:" + oldPos1[0] + ":" + oldPos1[1]
                                    + " newPos" + newPos1[0] + ":" + newPos1[1]);
                            Log.i("MotionEvent", "2: " + "pid:" + pids[1] + " oldPos:" + oldPos2[0] + ":" + oldPos2[1]
                                    + " newPos" + newPos2[0] + ":" + newPos2[1]);

                            // The pan is the mean movement of both fingers with x negated: fingers
                            // moving by (+10, 0) and (+20, 0) pan by (-15, 0).
                            moveDist[0] = -0.5f * (newPos1[0] - oldPos1[0] + newPos2[0] - oldPos2[0]);
                            moveDist[1] = 0.5f * (newPos1[1] - oldPos1[1] + newPos2[1] - oldPos2[1]);


                            // move env
                            fakeTracker.moveEnvView(fakeTracker.getActiveEnv(), moveDist[0], moveDist[1]);
                            Log.i("MotionEvent", "dist=" + 0.5f * (newPos1[0] - oldPos1[0] + newPos2[0] - oldPos2[0]) + "|" + 0.5f * (newPos1[1] - oldPos1[1] + newPos2[1] - oldPos2[1]));

                            // check and calc angle
                            double cosAngle = Math.max(Math.min((diffOldPos12[0] * diffNewPos12[0] + diffOldPos12[1] * diffNewPos12[1]) / diffOldPos12Norm / diffNewPos12Norm, 1.0), -1.0);
                            // The rotation is the angle between the old and new finger-to-finger
                            // vectors. The cosine is clamped to [-1, 1] because rounding can push
                            // it just outside acos's domain, and the sign of the cross product
                            // gives the direction: old (100, 0) and new (0, 100) give cos 0, angle
                            // π/2 and cross 10000 > 0, so +π/2.
                            rot2dAngle = Math.acos(cosAngle);

                            //check rotation direction
                            if (diffOldPos12[0] * diffNewPos12[1] - diffOldPos12[1] * diffNewPos12[0] < 0)
                                rot2dAngle *= -1;
                            Log.i("MotionEvent", "angle=" + rot2dAngle);

                            // The rotation is applied about the (0, 0, -1) axis; the zoom is then
                            // new finger distance over old, e.g. 150 / 100 = 1.5.
                            fakeTracker.rotateEnvView(fakeTracker.getActiveEnv(), 0, 0, -1, rot2dAngle);

                            // check and calc ratio
                            zoomRatio = diffNewPos12Norm / diffOldPos12Norm;
                            fakeTracker.zoomEnvView(fakeTracker.getActiveEnv(), zoomRatio);
                            Log.i("MotionEvent", "ratio=" + zoomRatio);
                            usedPointerLastPositions.put(pids[0], newPos1);
                            usedPointerLastPositions.put(pids[1], newPos2);
                            break;
                        }
                        case 3: { // 3 pointer mode
                            // Uses the triangle of three fingers: edges 1-2, 1-3 and 2-3 each
                            // yield a rotation and a zoom, and the least extreme of each is
                            // applied; the edge whose tilt changed most then supplies a tilt about
                            // itself and a pan.
                            int[] pids = new int[] {((Integer) usedPointerLastPositions.keySet().toArray()[0]),
                                    ((Integer) usedPointerLastPositions.keySet().toArray()[1]),
                                    ((Integer) usedPointerLastPositions.keySet().toArray()[2]) };
                            int[] pidx = new int[3];
                            for(int iiP=0; iiP<event.getPointerCount(); iiP++) {
                                if (event.getPointerId(iiP) == pids[0])
                                    pidx[0] = iiP;
                                if (event.getPointerId(iiP) == pids[1])
                                    pidx[1] = iiP;
                                if (event.getPointerId(iiP) == pids[2])
                                    pidx[2] = iiP;
                            }
                            float[] newPos1 = new float[]{event.getX(pidx[0]) - viewPos[0], event.getY(pidx[0]) - viewPos[1]};
                            float[] oldPos1 = usedPointerLastPositions.get(pids[0]);
                            float[] newPos2 = new float[]{event.getX(pidx[1]) - viewPos[0], event.getY(pidx[1]) - viewPos[1]};
                            float[] oldPos2 = usedPointerLastPositions.get(pids[1]);
                            float[] newPos3 = new float[]{event.getX(pidx[2]) - viewPos[0], event.getY(pidx[2]) - viewPos[1]};
                            float[] oldPos3 = usedPointerLastPositions.get(pids[2]);

                            double[] diffOldPos12 = new double[]{oldPos2[0] - oldPos1[0], oldPos2[1] - oldPos1[1]};
                            double diffOldPos12Norm = Math.sqrt(diffOldPos12[0] * diffOldPos12[0] + diffOldPos12[1] * diffOldPos12[1]);
                            double[] diffNewPos12 = new double[]{newPos2[0] - newPos1[0], newPos2[1] - newPos1[1]};
                            double diffNewPos12Norm = Math.sqrt(diffNewPos12[0] * diffNewPos12[0] + diffNewPos12[1] * diffNewPos12[1]);


                            double[] diffOldPos13 = new double[]{oldPos3[0] - oldPos1[0], oldPos3[1] - oldPos1[1]};
                            double diffOldPos13Norm = Math.sqrt(diffOldPos13[0] * diffOldPos13[0] + diffOldPos13[1] * diffOldPos13[1]);
                            double[] diffNewPos13 = new double[]{newPos3[0] - newPos1[0], newPos3[1] - newPos1[1]};
                            double diffNewPos13Norm = Math.sqrt(diffNewPos13[0] * diffNewPos13[0] + diffNewPos13[1] * diffNewPos13[1]);

                            double[] diffOldPos23 = new double[]{oldPos3[0] - oldPos2[0], oldPos3[1] - oldPos2[1]};
                            double diffOldPos23Norm = Math.sqrt(diffOldPos23[0] * diffOldPos23[0] + diffOldPos23[1] * diffOldPos23[1]);
                            double[] diffNewPos23 = new double[]{newPos3[0] - newPos2[0], newPos3[1] - newPos2[1]};
                            double diffNewPos23Norm = Math.sqrt(diffNewPos23[0] * diffNewPos23[0] + diffNewPos23[1] * diffNewPos23[1]);

                            Log.i("MotionEvent", "3 Pointer mode");
                            Log.i("MotionEvent", "1: " + "pid:" + pids[0] + " oldPos:" + oldPos1[0] + ":" + oldPos1[1]
                                    + " newPos" + newPos1[0] + ":" + newPos1[1]);
                            Log.i("MotionEvent", "2: " + "pid:" + pids[1] + " oldPos:" + oldPos2[0] + ":" + oldPos2[1]
                                    + " newPos" + newPos2[0] + ":" + newPos2[1]);
                            Log.i("MotionEvent", "3: " + "pid:" + pids[2] + " oldPos:" + oldPos3[0] + ":" + oldPos3[1]
                                    + " newPos" + newPos3[0] + ":" + newPos3[1]);

                            // check and calc angle

                            double cosAngle = Math.max(Math.min((diffOldPos12[0] * diffNewPos12[0] + diffOldPos12[1] * diffNewPos12[1]) / diffOldPos12Norm / diffNewPos12Norm, 1.0), -1.0);
                            rot2dAngle = Math.acos(cosAngle);
                            //check rotation direction
                            rot2dAngle *= diffOldPos12[0] * diffNewPos12[1] - diffOldPos12[1] * diffNewPos12[0] < 0 ? -1 : 1;

                            cosAngle = Math.max(Math.min((diffOldPos13[0] * diffNewPos13[0] + diffOldPos13[1] * diffNewPos13[1]) / diffOldPos13Norm / diffNewPos13Norm, 1.0), -1.0);
                            double tmpAngle = Math.acos(cosAngle);
                            //check rotation direction
                            tmpAngle *= diffOldPos13[0] * diffNewPos13[1] - diffOldPos13[1] * diffNewPos13[0] < 0 ? -1 : 1;

                            // Keeps whichever edge rotation has the smallest magnitude.
                            if (Math.abs(tmpAngle) < Math.abs(rot2dAngle))
                                rot2dAngle = tmpAngle;

                            cosAngle = Math.max(Math.min((diffOldPos23[0] * diffNewPos23[0] + diffOldPos23[1] * diffNewPos23[1]) / diffOldPos23Norm / diffNewPos23Norm, 1.0), -1.0);
                            //check rotation direction
                            tmpAngle = Math.acos(cosAngle) * (diffOldPos23[0] * diffNewPos23[1] - diffOldPos23[1] * diffNewPos23[0] < 0 ?  -1 : 1);

                            if (Math.abs(tmpAngle) < Math.abs(rot2dAngle))
                                rot2dAngle = tmpAngle;

                            Log.i("MotionEvent", "angle=" + rot2dAngle);

                            // rotate env about z axis
                            fakeTracker.rotateEnvView(fakeTracker.getActiveEnv(), 0, 0, -1, rot2dAngle);

                            // check and calc ratio
                            zoomRatio = diffNewPos12Norm / diffOldPos12Norm;

                            // Of the three edge length ratios, the one nearest 1 is kept: ratios
                            // 1.2, 0.9 and 1.05 give 1.05.
                            if (Math.abs(diffNewPos13Norm / diffOldPos13Norm - 1) < Math.abs(zoomRatio - 1)) {
                                zoomRatio = diffNewPos13Norm / diffOldPos13Norm;
                            }
                            if (Math.abs(diffNewPos23Norm / diffOldPos23Norm - 1) < Math.abs(zoomRatio - 1)) {
                                zoomRatio = diffNewPos23Norm / diffOldPos23Norm;
                            }

                            fakeTracker.zoomEnvView(fakeTracker.getActiveEnv(), zoomRatio);
                            Log.i("MotionEvent", "ratio=" + zoomRatio);

                            //calc tilt angles about the triangle edges, use the largest
                            double hOld = (diffOldPos12[0] * diffOldPos13[1] - diffOldPos12[1] * diffOldPos13[0]) / diffOldPos12Norm;
                            // hOld above and hNew here are the signed height of finger 3 above
                            // edge 1-2. For an equilateral triangle that height is √3/2 of the
                            // side, so 2h/(√3·|edge|) is 1 and acos gives 0; as the triangle
                            // flattens the value drops and the angle grows. The tilt is the change
                            // in that angle: side 100 with height 86.6 gives 0, and a new height
                            // of 43.3 gives acos(0.5) ≈ 1.047 rad. Values are clamped to [-1, 1]
                            // for acos.
                            double hNew = (diffNewPos12[0] * diffNewPos13[1] - diffNewPos12[1] * diffNewPos13[0]) / diffNewPos12Norm;
                            rotZAngle = Math.acos(Math.max(-1.0, Math.min(1.0, 2 * hNew / Math.sqrt(3) / diffNewPos12Norm)))
                                    - Math.acos(Math.max(-1.0, Math.min(1.0, 2 * hOld / Math.sqrt(3) / diffOldPos12Norm)));
                            // The tilt axis lies along the edge in screen x and y, and the side to
                            // which the opposite finger moves decides the sign. The pan is the
                            // mean movement of the edge's two endpoints with y negated, unlike the
                            // x-negated pans of the 1- and 2-finger cases.
                            rotZAxis[0] = (float) diffNewPos12[0];
                            rotZAxis[1] = (float) diffNewPos12[1];

                            //check rotation direction
                            if (diffNewPos12[0] * (newPos3[1] - oldPos3[1]) - diffNewPos12[1] * (newPos3[0] - oldPos3[0]) > 0) {
                                rotZAngle *= -1;
                            }
                            
                            moveDist[0] = (newPos1[0] + newPos2[0] - oldPos1[0] - oldPos2[0])/2.0f;
                            moveDist[1] = -(newPos1[1] + newPos2[1] - oldPos1[1] - oldPos2[1])/2.0f;
                            
                            // The same measure is repeated for edge 2-3 (finger 1's height, since
                            // the 1-2 × 2-3 cross product equals 1-2 × 1-3) and for edge 1-3; an
                            // edge replaces the current choice, along with its axis, sign and pan,
                            // only when its tilt exceeds the magnitude of the current one.
                            hOld = (diffOldPos12[0] * diffOldPos23[1] - diffOldPos12[1] * diffOldPos23[0]) / diffOldPos23Norm;
                            hNew = (diffNewPos12[0] * diffNewPos23[1] - diffNewPos12[1] * diffNewPos23[0]) / diffNewPos23Norm;
                            tmpAngle = Math.acos(Math.max(-1.0, Math.min(1.0, 2 * hNew / Math.sqrt(3) / diffNewPos23Norm)))
                                    - Math.acos(Math.max(-1.0, Math.min(1.0, 2 * hOld / Math.sqrt(3) / diffOldPos23Norm)));

                            if (tmpAngle > Math.abs(rotZAngle)) {
                                rotZAngle = tmpAngle;
                                rotZAxis[0] = (float) diffNewPos23[0];
                                rotZAxis[1] = (float) diffNewPos23[1];
                                //check rotation direction
                                if (diffNewPos23[0] * (newPos1[1] - oldPos1[1]) - diffNewPos23[1] * (newPos1[0] - oldPos1[0]) > 0) {
                                    rotZAngle *= -1;
                                }
                                moveDist[0] = (newPos3[0] + newPos2[0] - oldPos3[0] - oldPos2[0])/2.0f;
                                moveDist[1] = -(newPos3[1] + newPos2[1] - oldPos3[1] - oldPos2[1])/2.0f;
                            }

                            hOld = (diffOldPos12[0] * diffOldPos13[1] - diffOldPos12[1] * diffOldPos13[0]) / diffOldPos13Norm;
                            hNew = (diffNewPos12[0] * diffNewPos13[1] - diffNewPos12[1] * diffNewPos13[0]) / diffNewPos13Norm;
                            tmpAngle = Math.acos(Math.max(-1.0, Math.min(1.0, 2 * hNew / Math.sqrt(3) / diffNewPos13Norm)))
                                    - Math.acos(Math.max(-1.0, Math.min(1.0, 2 * hOld / Math.sqrt(3) / diffOldPos13Norm)));

                            if (tmpAngle > Math.abs(rotZAngle)) {
                                rotZAngle = tmpAngle;
                                rotZAxis[0] = (float) diffNewPos13[0];
                                rotZAxis[1] = (float) diffNewPos13[1];
                                //check rotation direction
                                if (diffNewPos13[0] * (newPos2[1] - oldPos2[1]) - diffNewPos13[1] * (newPos2[0] - oldPos2[0]) > 0) {
                                    rotZAngle *= -1;
                                }
                                moveDist[0] = (newPos1[0] + newPos3[0] - oldPos1[0] - oldPos3[0])/2.0f;
                                moveDist[1] = -(newPos1[1] + newPos3[1] - oldPos1[1] - oldPos3[1])/2.0f;
                            }

                            // use rotZAngle to rotate the env
                            fakeTracker.rotateEnvView(fakeTracker.getActiveEnv(), rotZAxis[0], rotZAxis[1], 0, rotZAngle);

                            // The tilt is applied about the chosen edge axis with z 0, followed by
                            // the pan of that edge's endpoints.
                            fakeTracker.moveEnvView(fakeTracker.getActiveEnv(), moveDist[0], moveDist[1]);
                            Log.i("MotionEvent", "dist=" + moveDist[0] + "|" + moveDist[1]);

                            // Storing the new positions makes each move incremental: every event
                            // applies only the change since the previous one.
                            usedPointerLastPositions.put(pids[0], newPos1);
                            usedPointerLastPositions.put(pids[1], newPos2);
                            usedPointerLastPositions.put(pids[2], newPos3);

                            break;
                        }
                        default:
                            // With no navigation finger or more than three, a pointer that is not
                            // in the map is ignored, and a known one only has its position
                            // updated.
                            if (!usedPointerLastPositions.containsKey(iPId)) {
                                //not the pointer we started with
                                return true;
                            }
                            usedPointerLastPositions.put(iPId, new float[]{event.getX(iP) - viewPos[0], event.getY(iP) - viewPos[1]});
                            break;
                    } //switch end
				} //process not tracker mode start
			} //if not processed true end
			return true;
		} //if action move true end
		
		// listener for leaving touch
		else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
			// A lifted pointer ends every press it holds, but IS_RELEASED is sent only when no
			// other record still presses the same content, so content held by two fingers is
			// released by the last of them.
			Log.i("PluginActivity::TouchListener", "Up!");
			
			int iP = event.getActionIndex();
			
			//check if we released from content, if yes trigger it
			for (int iT=0;iT<activeTouchEvents.size();iT++) {
				int[] iE = activeTouchEvents.get(iT);
				if(iE[2] == event.getPointerId(iP)) {
					Log.d("onTouchEvent", "content ("+iE[0]+":"+iE[1]+") is candidate for release");
					//check if we pressed the same content with another pointer
					boolean stillPressed = false;
					for (int iiT=0;iiT<activeTouchEvents.size();iiT++) {
						if(iT == iiT)
							continue;
						int[] iiE = activeTouchEvents.get(iiT);
						stillPressed |= (iE[0] == iiE[0] && iE[1] == iiE[1]);
					}
					
					//if last pointer was not on this content
					if(!stillPressed) {
						cm.onEvent(iE[0], iE[1], Content.IS_RELEASED);
						Log.d("onTouchEvent", "content was released ("+iE[0]+":"+iE[1]+"::"+iE[2]+")");
					}
					activeTouchEvents.remove(iT);
					// After removal at iT the next record moves into iT, so the index steps back
					// to examine it.
					iT--;
				}
			}

			if(!mTrackerMode) {
				// Outside tracker mode the lifted finger leaves the navigation map and all gesture
				// values go back to neutral, so the remaining fingers continue from their stored
				// positions.
				if (usedPointerLastPositions.containsKey(event.getPointerId(iP))) {
					usedPointerLastPositions.remove(event.getPointerId(iP));

					//reset 2Pointer Values
					moveDist = new float[]{0, 0};
					zoomRatio = 1;
					rot2dAngle = 0;

					//reset 3Pointer Values
					rotZAxis = new float[]{0, 0};
					rotZAngle = 0;
				}
			}
			return true;

		}

		else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN) {
			Log.i("PluginActivity::TouchListener", "Down!");
			
			switch(action) {
				case MotionEvent.ACTION_DOWN: Log.d("PluginActivity::TouchListener", "Down!");
					break;
				case MotionEvent.ACTION_POINTER_DOWN: Log.d("PluginActivity::TouchListener", "Pointer Down!");
					break;
				default:
					break;
			}
			
			int iP = event.getActionIndex();

			for(int currentEnv=0;currentEnv<cm.getEnvCount();currentEnv++) {
				for(int i=0;i<cm.getContentCount(currentEnv);i++) {
					Log.d("Down", "Processing "+ currentEnv+"|"+i);

					// Every content of every environment is hit-tested at the new pointer; a
					// negative result is a miss, and otherwise the distance orders the candidates.
					float dist = isTapOnScreenInsideContent(currentEnv, i, event.getX(iP) - viewPos[0], event.getY(iP) - viewPos[1]);
					if(dist >= 0) {
						results.add(new Pair<Float, int[]>(dist, new int[]{currentEnv, i, event.getPointerId(iP)}));
						Log.d("onTouchEvent", "content ("+currentEnv+":"+i+") is candidate for press");
					}				
				}
			}

			//put the mapped finger id on screen and its position
			if(!mTrackerMode) {
				// Outside tracker mode each new finger's start position is stored for navigation,
				// and the values of the gesture it opens are reset: one finger resets the pan, two
				// the zoom and 2D rotation, three the tilt.
				if(usedPointerLastPositions.put(event.getPointerId(iP),
                        new float[]{event.getX(iP) - viewPos[0], event.getY(iP) - viewPos[1]}) != null) {
                    Log.w("MotionEvent", "Warning! Somehow already present pointer was added");
                }

                // init the 2Pointer Values
                switch (usedPointerLastPositions.size()) {
                    case 1: //reset 2Pointer Values
                        moveDist = new float[]{0,0};

                        break;

                    case 2:
                        zoomRatio = 1;
                        rot2dAngle = 0;

                        break;

                    case 3: //reset 3Pointer Values
                        rotZAxis = new float[]{0, 0};
                        rotZAngle = 0;

                        break;
                }
			}
			
			// Candidates are offered IS_PRESSED nearest first; the first that accepts is recorded
			// with this pointer and no further content is pressed. The touch is consumed either
			// way.
			for(int j=0;j<results.size();j++) {
				if(cm.onEvent(results.get(j).second[0], results.get(j).second[1], Content.IS_PRESSED)) {
					activeTouchEvents.add(results.get(j).second);
					Log.d("onTouchEvent", "content ("+results.get(j).second[0]+":"+results.get(j).second[1]+") is pressed with pointer "+results.get(j).second[2]);
					return true;
				}	
			}
			return true;
		}
        else {
            Log.d("PluginActivity::onTouch", "don't know what happened here");
            // Any other masked action is not consumed and goes back to the caller as false.
            return false;
        }
	}

	// double tap follows the nearest tapped link content
	public boolean onDoubleTap(MotionEvent e) {
		// Only link content counts; a content qualifies when any pointer in the event lies inside
		// it, and it is added only once. Links are followed nearest first, and the first one cm
		// follows is kept in fullscreenContent for onActivityResult.
		Log.d("PluginActivity::TapListener", "Double Tap!");
		int[] viewPos = new int[2];
		mGlView.getLocationOnScreen(viewPos);
		
		//sorted list of element id and distance
		ArrayList<Pair<Float,int[]>> results = new ArrayList<Pair<Float,int[]>>() {
			private static final long serialVersionUID = -6579664325456161655L;

			@Override
			public boolean add(Pair<Float, int[]> c) {
				int i = 0;
				while(i < this.size() && c.first > this.get(i).first)
					i++;
				
				add(i, c);
				return true;
			}

			@Override
			public boolean contains(Object c) {
				for(int i = 0; i < this.size(); i++)
					if(Arrays.equals(((Pair<Float, int[]>)c).second, this.get(i).second))
						return true;
				
				return false;
			}
		};


		for(int currentEnv=0;currentEnv<cm.getEnvCount();currentEnv++) {
			for(int i=0;i<cm.getContentCount(currentEnv);i++) {
				if (cm.isLink(currentEnv,i)) {
					int numPointers = e.getPointerCount();
					for (int iP=0; iP < numPointers; ++iP) {
						float dist = isTapOnScreenInsideContent(currentEnv, i, e.getX(iP) - viewPos[0], e.getY(iP) - viewPos[1]);
						if(dist >= 0) {
							results.add(new Pair<Float,int[]>(dist, new int[]{currentEnv,i}));
							break;
						}
					}
				}
			}
		}

		//trigger links in order of distance
		for(int j=0;j<results.size();j++) {
			if(cm.followLink(results.get(j).second[0], results.get(j).second[1])) {
				//save clicked content
				fullscreenContent = results.get(j).second;
				return true; //close after first link
			}
		}

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Returning false leaves the events inside a double tap to the normal touch handling.
		return false;
	}

	//implements OnDoubleTapListener
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// A confirmed single tap is offered to the content under it as IS_TAPPED, nearest first,
		// stopping at the first content that handles it; false is returned when none does.
		int[] viewPos = new int[2];
		mGlView.getLocationOnScreen(viewPos);

		Log.d("PluginActivity::TapListener", "Single Tap! at " 
				+e.getX(e.getActionIndex())+"|"+e.getY(e.getActionIndex())
				+" raw:"+e.getRawX()+"|"+e.getRawY()+" mGlView:"+viewPos[0]+"|"+viewPos[1]);

		//sorted list of element id and distance
		ArrayList<Pair<Float,int[]>> results = new ArrayList<Pair<Float,int[]>>() {
			private static final long serialVersionUID = 1459385604669862633L;

			@Override
			public boolean add(Pair<Float, int[]> c) {
				int i = 0;
				while(i < this.size() && c.first > this.get(i).first)
					i++;
				
				add(i, c);
				return true;
			}

			@Override
			public boolean contains(Object c) {
				for(Pair<Float, int[]> i : this)
					if(Arrays.equals(((Pair<Float, int[]>) c).second, i.second))
						return true;
				
				return false;
			}
		};

		for(int currentEnv=0;currentEnv<cm.getEnvCount();currentEnv++) {
			for(int i=0;i<cm.getContentCount(currentEnv);i++) {
				Log.d("Tap", "Processing "+ currentEnv+"|"+i);

				int iP= e.getActionIndex();

				float dist = isTapOnScreenInsideContent(currentEnv, i, e.getX(iP) - viewPos[0], e.getY(iP) - viewPos[1]);
				if(dist >= 0) {
					results.add(new Pair<Float,int[]>(dist, new int[]{currentEnv,i}));
					Log.d("Tap", "content ("+currentEnv+":"+i+") is candidate for tap");
				}				
			}
		}

		//trigger elements in order of distance
		for(int j=0;j<results.size();j++) {
			if(cm.onEvent(results.get(j).second[0],results.get(j).second[1],Content.IS_TAPPED)) {
				Log.d("Tap", "content ("+results.get(j).second[0]+":"+results.get(j).second[1]+") is tapped");
				return true; //close after first content
			}
		}
		return false;
	}

	/**
	 * Resolved from the native libraries loaded in the static initializer; initApplicationNative
	 * is called in initApplicationAR and deinitApplicationNative in onDestroy under mShutdownLock.
	 * isTapOnScreenInsideContent takes GL-view-relative pixel coordinates, and callers treat a
	 * negative result as a miss.
	 */
	public native void updateContent(DAROContentManager cm, int w, int h);
	private native void initApplicationNative(DAROContentManager cm, int screenWidth, int screenHeight, boolean hasOESSupport);
	private native void deinitApplicationNative();
	private native boolean setNativeTracker(long nativeTracker);
	private native boolean activateFlash(boolean flash);
	private native void setActivityPortraitMode(boolean isPortrait);
	private native float isTapOnScreenInsideContent(int currentEnv, int i, float x, float y);

	static {
		// The model import library is loaded before the activity library; a failed load is only
		// logged.
		PluginActivity.loadLibrary(NATIVE_LIB_MODELIMPORT);
		
		/* Loads the libraries */
		PluginActivity.loadLibrary(NATIVE_LIB_ACTIVITY); // will load and init the activity-cpp-code
		splashScreen = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu comes from R.menu.pluginmenu; its help entry shows the instructions again after
		// a touch has hidden them.
		getMenuInflater().inflate(R.menu.pluginmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_settings) {
			// not implemented
			return true;
		}
		else if (item.getItemId() == R.id.action_help) {
			// show the instructions, which exist once loading has made the overlay
			if (mInstructionsView != null)
				mInstructionsView.setVisibility(View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	private static final String LOGTAG = "PluginActivity";

	private InitTrackerTask mInitTrackerTask;

	private LoadTrackerTask mLoadTrackerTask;

	private PreInitTask mPreInitTask;
	
	private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Last background stage, started at APPSTATUS_LOAD_TRACKER: loads tracker data from cm
		 * into the fake tracker, then the camera tracker, under mShutdownLock, and reports 0, 50
		 * and 100 percent as LOAD_TRACKER messages. A present tracker whose load fails ends the
		 * chain; success leads to APPSTATUS_INITED.
		 */
		protected Boolean doInBackground(Void... params) {
			// Prevent the onDestroy() method from overlapping
			synchronized (mShutdownLock) {
				Log.d(LOGTAG, "LoadTrackerTask:doInBackground");
				publishProgress(0);

				if (fakeTracker != null && !fakeTracker.load(cm))
					return false;
				
				publishProgress(50);
				Log.d(LOGTAG, "LoadTrackerTask: fakeTracker loaded");

				if (tracker != null && !tracker.load(cm))
					return false;

				publishProgress(100);
				Log.d(LOGTAG, "LoadTrackerTask: tracker loaded");

				return true;
			}
		}

		protected void onProgressUpdate(Integer... values) {
			Message m = new Message();
			m.what = APPSTATUS_LOAD_TRACKER;
			m.arg1 = values[0];
			loadingDialogHandler.sendMessage(m);
		}

		protected void onPostExecute(Boolean result) {
			Log.d(LOGTAG, "LoadTrackerTask::onPostExecute: execution " + (result.booleanValue() ? "successful" : "failed"));

			if (result) {
				updateApplicationStatus(APPSTATUS_INITED);
			} else {
				// As with tracker init, this failure can only be acknowledged by ending the
				// process.
				AlertDialog dialogError = new AlertDialog.Builder(PluginActivity.this).create();
				dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Exiting application
						System.exit(1);
					}
				});
				dialogError.setMessage("Failed to load tracker data.");
				dialogError.show();
			}
		}
	}
}
