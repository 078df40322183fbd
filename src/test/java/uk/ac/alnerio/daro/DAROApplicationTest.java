/*
 * Robolectric test of crash reporting from start to finish: a local CrashReceiver collects the
 * reports, ACRA is handed an exception and should start its dialog activity, and the test types a
 * comment, presses OK and checks the report's path, login and body. Started activities are polled
 * while the main looper's clock is moved forward, because the dialog only follows ACRA's delay.
 */
package uk.ac.alnerio.daro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import crashreceiver.CrashReceiver;
import uk.ac.alnerio.daro.core.R;

/** A crash opens the app's ACRA dialog; its OK sends the report with the comment to crash_uri (127.0.0.1:8765) with the configured login. */
@RunWith(RobolectricTestRunner.class)
public class DAROApplicationTest {
	/**
	 * Depth-first search for the first EditText in the view tree; null when there is none.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		EditText found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = editText(((ViewGroup) v).getChildAt(i));
		return found;
	}

	@Test public void crashDialogSendsReportWithCommentToCrashUriWithConfiguredLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The receiver is listening before the exception is reported and is stopped in finally
		// even when an assertion fails.
		CrashReceiver receiver = new CrashReceiver(8765);
		try {
			ACRA.getErrorReporter().handleException(new IllegalStateException("dialog report"));
			Intent started = null;
			// ACRA waits three seconds of the clock for its toast before the dialog
			for (int i = 0; i < 200 && started == null; i++, Thread.sleep(50)) {
				// idleFor moves Robolectric's clock forward, while the sleep gives ACRA's
				// background work real time; 200 rounds cover 20 simulated seconds.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				started = shadowOf(app).getNextStartedActivity();
			}
			// Android opens the dialog only when the manifest declares it
			assertNotNull(app.getPackageManager().resolveActivity(started, 0));
			// setup runs the activity through to resumed, which shows the dialog.
			Robolectric.buildActivity(CrashReportDialog.class, started).setup();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(app.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle());
			editText(dialog.getWindow().getDecorView()).setText("pressed play");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the work the click posted to the main looper, which starts sending the report.
			shadowOf(Looper.getMainLooper()).idle();
			// Waits up to 20 real seconds for the report to arrive on the receiver's thread.
			CrashReceiver.Report r = receiver.reports.poll(20, TimeUnit.SECONDS);
			assertNotNull(r);
			assertTrue(r.path.startsWith("/crash/"));
			assertEquals("daro", r.login);
			assertEquals("daro", r.password);
			assertTrue(r.body.contains("dialog report"));
			assertTrue(r.body.contains("pressed play"));
		} finally {
			receiver.stop();
		}
	}
}
