package uk.ac.alnerio.daro;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import crashreceiver.CrashReceiver;

/** Issue 12 / job 23: a report that the app's ACRA sends reaches crash_uri (127.0.0.1:8765) with the configured login. */
@RunWith(RobolectricTestRunner.class)
public class DAROApplicationTest {
	@Test public void silentReportReachesCrashUriWithConfiguredLogin() throws Exception {
		CrashReceiver receiver = new CrashReceiver(8765);
		try {
			ACRA.getErrorReporter().handleSilentException(new IllegalStateException("silent report"));
			CrashReceiver.Report r = receiver.reports.poll(20, TimeUnit.SECONDS);
			assertNotNull(r);
			assertTrue(r.path.startsWith("/crash/"));
			assertEquals("daro", r.login);
			assertEquals("daro", r.password);
			assertTrue(r.body.contains("silent report"));
		} finally {
			receiver.stop();
		}
	}
}
