/*
 * Routes diagnostic events to Flurry analytics, to the emailed error log, or to both.
 * startFlurrySession sets the static flurryEnabled flag from the Flurry key in AppSettings. Every
 * Flurry call below checks that flag, so events before a session starts, or with no key set, are
 * dropped silently. Each ErrorEvent carries a ReportChannel that dispatchEvent uses to pick its
 * branches. The email branch stores an ErrorLog built from the parameter map and starts
 * ErrorLogMailService. Flurry exceptions are caught and written to logcat rather than thrown.
 */
package com.beardedhen.formhatcher.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.formhatcher.db.ErrorLog;
import com.beardedhen.formhatcher.db.ErrorLogDao;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.flurry.android.FlurryAgent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class FlurryReporter {

	/**
	 * Process-wide switch, false until startFlurrySession finds a non-empty key.
	 */
	private static boolean flurryEnabled = false;

	/*
	 * All error events that can be reported, each with the channel to report it on.
	 */
	public enum ErrorEvent {

		/**
		 * Only the two parse failures report on both channels, with DEFINITION detail; every other
		 * event goes to Flurry alone, and none uses EMAIL by itself.
		 */
		CUSTOMER_DEFINITION_PARSE_FAILURE(ReportChannel.FLURRY_AND_EMAIL,
				ErrorDetailKind.DEFINITION), CUSTOMER_DEFINITION_IO_FAILURE(
				ReportChannel.FLURRY), FORM_DEFINITION_LIST_DOWNLOAD_FAILURE(
				ReportChannel.FLURRY), FORM_DEFINITION_IO_FAILURE(
				ReportChannel.FLURRY), FORM_DEFINITION_PARSE_FAILURE(
				ReportChannel.FLURRY_AND_EMAIL, ErrorDetailKind.DEFINITION), FORM_DEFINITION_DOWNLOAD_SAVING_FAILURE(
				ReportChannel.FLURRY), FORM_DEFINITION_DOWNLOAD_FAILURE(
				ReportChannel.FLURRY), FORM_DEFINITION_READ_FAILURE(
				ReportChannel.FLURRY), AUTO_COMPLETE_LIST_ERROR(
				ReportChannel.FLURRY), FORM_INSTANCE_FILE_DELETION_ERROR(
				ReportChannel.FLURRY), FORM_INSTANCE_UPLOAD(
				ReportChannel.FLURRY), FORM_INSTANCE_UPLOAD_ERROR(
				ReportChannel.FLURRY), FORM_INSTANCE_DOWNLOAD(
				ReportChannel.FLURRY), FORM_INSTANCE_DOWNLOAD_ERROR(
				ReportChannel.FLURRY), FORM_FILE_DOWNLOAD_ERROR(
				ReportChannel.FLURRY), FORM_INSTANCE_PARSE(
				ReportChannel.FLURRY), PHOTO_UPLOAD_ERROR(
				ReportChannel.FLURRY), EMAIL_FORM(ReportChannel.FLURRY), IN_APP_PURCHASE_STATE_ERRPR(
				ReportChannel.FLURRY), ERROR_LOG_ADDITION_ERROR(
				ReportChannel.FLURRY);

		private ReportChannel channel;
		private ErrorDetailKind detailKind;

		/**
		 * Events built with one argument carry no detail kind.
		 */
		private ErrorEvent(ReportChannel channel) {
			this.channel = channel;
			this.detailKind = null;
		}

		private ErrorEvent(ReportChannel channel, ErrorDetailKind detailKind) {
			this.channel = channel;
			this.detailKind = detailKind;
		}

	}

	public enum ErrorDetailKind {
		ID, CALL_TRACE, DEFINITION
	}

	/*
	 * Defines which of the available reporting channels to use when
	 * dispatching error events.
	 */
	private enum ReportChannel {
		FLURRY, EMAIL, FLURRY_AND_EMAIL
	}

	private static boolean isFlurryKeySet(Context context) {
		return !TextUtils.isEmpty(AppSettings.getFlurryKey(context));
	}

	private static String getFlurryKey(Context context) {
		return AppSettings.getFlurryKey(context);
	}

	public static boolean startFlurrySession(Context context) {

		// Recomputed on every call, so clearing the key disables later Flurry calls after the next
		// session start.
		flurryEnabled = isFlurryKeySet(context);

		if (flurryEnabled) {

			final String flurryKey = getFlurryKey(context);

			try {
				FlurryAgent.setUseHttps(true);
				FlurryAgent.onStartSession(context, flurryKey);
			} catch (Exception anyException) {
				Log.e(LogTags.logTag, "Flurry onStartSession error", anyException);
			}

			// True means only that a key was found; it stays true even if onStartSession threw.
			return true;
		}

		return false;
	}

	public static void endFlurrySession(Context context) {
		try {
			if (flurryEnabled) {
				FlurryAgent.onEndSession(context);
			}
		} catch (Exception anyException) {
			Log.e(LogTags.logTag, "Flurry onEndSession error", anyException);
		}
	}

	// With Throwable method
	public static void reportError(Context context, ErrorEvent errorEvent,
			String errorMessage, Throwable throwable) {
		try {
			if (flurryEnabled) {
				// If the version-name lookup throws, the catch below logs it and the event is not
				// reported.
				final String versionName = DeviceInfo.getAppVersionName(context);
				FlurryAgent.onError(errorEvent.toString(), versionName + " "
						+ errorMessage, throwable);
			}

		} catch (Exception anyException) {
			Log.e(LogTags.logTag, "Flurry onError error", anyException);
		}

	}

	public static void logEvent(ErrorEvent errorEvent) {
		try {
			if (flurryEnabled) {
				FlurryAgent.logEvent(errorEvent.toString());
			}
		} catch (Exception anyException) {
			Log.e(LogTags.logTag, "Flurry logEvent error", anyException);
		}
	}

	/**
	 * Nothing happens while Flurry is disabled. A non-null message goes through dispatchEvent
	 * under the single key "Param", so the two email-channel events also store a log and start the
	 * mail service; a null message falls back to a plain logEvent.
	 */
	public static void logEventWithParam(Context context,
			ErrorEvent errorEvent, String specificError) {
		if (flurryEnabled) {
			if (specificError != null) {
				Map<String, String> parameterMap = new HashMap<String, String>();
				parameterMap.put("Param", specificError);
				dispatchEvent(context, errorEvent, parameterMap);
			} else {
				logEvent(errorEvent);
			}
		}
	}

	public static void dispatchEvent(Context context, ErrorEvent errorEvent,
			Map<String, String> parameterMap) {

		if (errorEvent.channel == ReportChannel.FLURRY
				|| errorEvent.channel == ReportChannel.FLURRY_AND_EMAIL) {

			if (flurryEnabled) {
				// A null or empty map is logged as a bare event name.
				if (parameterMap != null && !parameterMap.isEmpty()) {
					FlurryAgent.logEvent(errorEvent.toString(), parameterMap);
				} else {
					logEvent(errorEvent);
				}
			}
		}

		// Unlike the Flurry branch, this one does not check flurryEnabled.
		if (errorEvent.channel == ReportChannel.EMAIL
				|| errorEvent.channel == ReportChannel.FLURRY_AND_EMAIL) {
			ErrorLogDao errorLogDao = new ErrorLogDao(context);
			// The map may be null here when the caller passed none.
			ErrorLog errorLog = new ErrorLog(parameterMap);

			try {
				errorLogDao.add(errorLog);
				// Started after every add; the service mails all stored logs, not only this one.
				context.startService(new Intent(context, ErrorLogMailService.class));
			} catch (SQLException anyException) {
				// A failed insert is reported to Flurry instead of being thrown; other exceptions,
				// including from startService, still propagate.
				logEvent(ErrorEvent.ERROR_LOG_ADDITION_ERROR);
			}
		}
	}
}
