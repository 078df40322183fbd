package uk.ac.alnerio.daro;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import uk.ac.alnerio.daro.core.R;

/**
 * Custom Application, which can be read out in times
 * when the Activity has not yet been started.
 * 
 * Sets some client-specific settings, 
 * that are used during initialization time, 
 * such as the ACRA Settings
 * for crash-logging (reporting to a
 * specific web-server)
 */
@ReportsCrashes(
		formKey = "",
		reportType = HttpSender.Type.JSON,
		httpMethod = HttpSender.Method.PUT,
		mode = ReportingInteractionMode.DIALOG,
        resDialogText = android.R.string.dialog_alert_title
		)
public class DAROApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ACRA.init(this);
		
		ACRAConfiguration config = ACRA.getConfig();

		config.setFormUri(
				getString(R.string.crash_uri));
        config.setFormUriBasicAuthLogin(getString(R.string.crash_login));
        config.setFormUriBasicAuthPassword(getString(R.string.crash_password));
        
        config.setResToastText(R.string.crash_toast_text);
        config.setResDialogText(R.string.crash_dialog_text);
        config.setResDialogTitle(R.string.crash_dialog_title);
        config.setResDialogIcon(android.R.drawable.ic_dialog_info);
        config.setResDialogCommentPrompt(R.string.crash_dialog_comment_prompt);
        config.setResDialogOkToast(R.string.crash_dialog_ok_toast);
        
        ACRA.setConfig(config);
        ACRA.getErrorReporter().setDefaultReportSenders();

		
	}
	
	
	
}
