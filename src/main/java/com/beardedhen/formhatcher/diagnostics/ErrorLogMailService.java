/*
 * Mails the stored error logs to the support addresses of the current customer definition, one
 * message per request this IntentService handles. onHandleIntent reads the definition from the
 * application singleton and loads all logs through ErrorLogDao. It builds the body as a
 * device-info header followed by each log's timestamp and payload. It then sends that body through
 * SmtpMailer, whose host, port and password come from AppSettings with the constants below as
 * fallbacks. Any exception during this is written to logcat and swallowed, so a failed send is not
 * retried here. FlurryReporter.dispatchEvent starts this service each time it stores a log.
 */
package com.beardedhen.formhatcher.diagnostics;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beardedhen.common.util.DateUtils;
import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.common.mail.SmtpMailer;
import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.ErrorLog;
import com.beardedhen.formhatcher.db.ErrorLogDao;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.idtoken.AppSettings;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Emails any available error logs to the support addresses defined in the
 * {@link CustomerDefinition}.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class ErrorLogMailService extends IntentService {

	// SMTP details for the support account, which this service will use to send the mail; the
	// host and port are the defaults of the settings (AppSettings.setErrorLogSmtpServer), and the
	// password the default of AppSettings.setErrorLogSmtpPassword, which a deployment sets
	private static final String workerName = "com.beardedhen.formhatcher.EMAIL_ERROR_LOGS_SERVICE";
	private static final String smtpHost = "smtp.gmail.com";
	private static final String senderAddress = "reports@mailer.example";
	private static final String senderPassword = "SMTP_PASSWORD_PLACEHOLDER";
	private static final int smtpPort = 465;
	
	/**
	 * Shared static formatter giving minute precision on a 24-hour clock; IntentService runs
	 * requests one at a time on its worker thread, so this service uses it sequentially.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public ErrorLogMailService() {
		// IntentService uses this name for its worker thread.
		super(workerName);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		try {

			CustomerDefinition cd = InputHoundApplication.getInstance().getCustomerDefinition();
			// With no definition or an empty support list, nothing is sent and no error is logged.
			if (cd == null || cd.getSupportEmailAddresses().length == 0) {
				return;
			}

			ErrorLogDao dao = new ErrorLogDao(getApplicationContext());
			List<ErrorLog> errorLogs = dao.getAll();
			// Only a null list stops here; an empty list still sends a mail containing just the
			// device-info header.
			if (errorLogs == null) {
				return;
			}

			SmtpMailer smtpMailer = new SmtpMailer(AppSettings.getErrorLogSmtpHost(this, smtpHost), senderAddress, AppSettings.getErrorLogSmtpPassword(this, senderPassword),
					AppSettings.getErrorLogSmtpPort(this, smtpPort), true, true);
			smtpMailer.setRecipients(cd.getSupportEmailAddresses());
			smtpMailer.setSubject("Failed Definition Read Report");
			StringBuilder errorLogStringBuilder = new StringBuilder();

			// The header goes first so every report opens with device and version details before
			// the log entries.
			appendDeviceInfo(errorLogStringBuilder);
			for (ErrorLog errorLog : errorLogs) {
				// A blank line before and after each timestamp separates one entry's payload from
				// the next.
				errorLogStringBuilder.append("\n\n" + DateUtils.format(errorLog.getTimestamp(), timestampFormat) + "\n\n");
				errorLogStringBuilder.append(errorLog.getPayload());
			}

			smtpMailer.setBody(errorLogStringBuilder.toString());
			smtpMailer.send();

		} catch (Exception anyException) {
			Log.e(LogTags.logTag, "Unable to download form instance", anyException);
		}
	}
	
	/**
	 * Appends one "Label: value" line per device field and ends with a blank line. A failed
	 * package lookup for the version name or code writes "Unknown" instead, so one missing value
	 * does not abort the whole report.
	 */
	private void appendDeviceInfo(StringBuilder errorLogStringBuilder) {
		
		Context context = getApplicationContext();

		errorLogStringBuilder.append("Device Id: " + DeviceInfo.getDeviceId(context) + "\n");

		try {
			errorLogStringBuilder.append("App Version Name: " + DeviceInfo.getAppVersionName(context) + "\n");
		} catch (PackageManager.NameNotFoundException anyException) {
			errorLogStringBuilder.append("App Version Name: Unknown\n");
		}

		try {
			errorLogStringBuilder.append("App Version Code: " + DeviceInfo.getVersionCode(context) + "\n");
		} catch (PackageManager.NameNotFoundException anyException) {
			errorLogStringBuilder.append("App Version Code: Unknown\n");
		}

		errorLogStringBuilder.append("Android Release Version: " + DeviceInfo.getAndroidVersion() + "\n");
		errorLogStringBuilder.append("Device Model: " + DeviceInfo.getDeviceModel() + "\n");
		errorLogStringBuilder.append("Device Manufactorer: " + DeviceInfo.getDeviceManufacturer() + "\n\n");
		
	}
	
}
