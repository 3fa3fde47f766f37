/*
 * Reads and writes named application settings through PreferenceHelper's static getPreference and
 * setPreference, with one key constant per setting. Every preference getter except
 * getCurrentUsername passes its own default for an unset key. A few values are derived: the access
 * pin length, email lists split on semicolons or commas, a purchase state stored as its ordinal, a
 * device counter that advances on each read, and a generated-ID time kept at least a second after
 * the last one. Lite-build checks read a boolean resource instead of a preference.
 */
package com.beardedhen.formhatcher.idtoken;

import android.content.Context;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.purchase.Product;
import com.beardedhen.formhatcher.purchase.PurchaseState;
import com.beardedhen.common.preference.PreferenceHelper;

import java.util.Date;

/**
 * Provides utility methods for storing and retrieving application settings
 */
public class AppSettings extends PreferenceHelper {
	// preference keys
	private final static String accessPinKey = "PREF_CURRENT_ACCESS_PIN";
	/**
	 * Key strings are the stored names; changing one leaves any value saved under the old string
	 * unread.
	 */
	private final static String templatesInitialisedKey = "PREF_TEMPLATES_INITIALISED";
	private final static String testAppKey = "PREF_TEST_APP";
	private final static String serverHostUrlKey = "SERVER_HOST_URL";
	private final static String errorLogSmtpHostKey = "ERROR_LOG_SMTP_HOST";
	private final static String errorLogSmtpPortKey = "ERROR_LOG_SMTP_PORT";
	private final static String errorLogSmtpPasswordKey = "ERROR_LOG_SMTP_PASSWORD";
	private final static String authenticationTokenKey = "AUTHENTICATION_TOKEN";
	private final static String flurryKeyKey = "PREF_FLURRY_KEY";
	/**
	 * Returned by getFlurryKey until setFlurryKey stores a value.
	 */
	private final static String defaultFlurryKey = "YOUR_FLURRY_API_KEY";
	private final static String penSizeKey = "PREF_CURRENT_PEN_SIZE";
	private final static String penColourKey = "PREF_CURRENT_PEN_COLOUR";
	private final static String defaultEmailToKey = "PREF_DEFAULT_EMAIL_TO";
	private final static String defaultEmailCcKey = "PREF_DEFAULT_EMAIL_CC";
	private final static String defaultEmailBccKey = "PREF_DEFAULT_EMAIL_BCC";
	private final static String deviceIncrementKey = "PREF_DEVICE_INCREMENT";
	private final static String generatedIdTimeKey = "PREF_GENERATED_ID_TIME";
	private final static String currentUsernameKey = "PREF_CURRENT_USERNAME";
	private final static String showHelpOnStartupKey = "PREF_SHOW_HELP_ON_STARTUP";
	private final static String navigateToComposeTabKey = "PREF_NAVIGATE_TO_COMPOSE_TAB";
	private final static String appVersionCodeKey = "PREF_CURRENT_APP_VERSIO_CODE";

	// Getters and setters

	public static boolean isTemplatesInitialised(Context context) {
		return getPreference(context, templatesInitialisedKey, false);
	}

	public static void setTemplatesInitialised(Context context, boolean initialised) {
		setPreference(context, templatesInitialisedKey, initialised);
	}

	public static boolean isTestApp(Context context) {
		return getPreference(context, testAppKey, false);
	}

	public static void setTestApp(Context context, boolean closedBeta) {
		setPreference(context, testAppKey, closedBeta);
	}

	/**
	 * Null until setServerHostUrl stores a host.
	 */
	public static String getServerHostUrl(Context context) {
		return getPreference(context, serverHostUrlKey, (String) null);
	}

	public static void setServerHostUrl(Context context, String serverHost) {
		setPreference(context, serverHostUrlKey, serverHost);
	}

	/**
	 * The SMTP server that error logs are mailed through, the given default until one is set.
	 */
	public static String getErrorLogSmtpHost(Context context, String defaultHost) {
		return getPreference(context, errorLogSmtpHostKey, defaultHost);
	}

	public static int getErrorLogSmtpPort(Context context, int defaultPort) {
		return getPreference(context, errorLogSmtpPortKey, defaultPort);
	}

	/**
	 * Host and port are stored by two separate writes, each under its own key.
	 */
	public static void setErrorLogSmtpServer(Context context, String host, int port) {
		setPreference(context, errorLogSmtpHostKey, host);
		setPreference(context, errorLogSmtpPortKey, port);
	}

	/**
	 * The support mailbox's password, the given default until one is set.
	 */
	public static String getErrorLogSmtpPassword(Context context, String defaultPassword) {
		return getPreference(context, errorLogSmtpPasswordKey, defaultPassword);
	}

	public static void setErrorLogSmtpPassword(Context context, String password) {
		setPreference(context, errorLogSmtpPasswordKey, password);
	}

	public static String getAuthenticationToken(Context context) {
		return getPreference(context, authenticationTokenKey, (String) null);
	}

	public static void setAuthenticationToken(Context context, String authenticationToken) {
		setPreference(context, authenticationTokenKey, authenticationToken);
	}

	public static String getFlurryKey(Context context) {
		return getPreference(context, flurryKeyKey, defaultFlurryKey);
	}

	public static void setFlurryKey(Context context, String flurryKey) {
		setPreference(context, flurryKeyKey, flurryKey);
	}

	public static String getCurrentAccessPin(Context context) {
		return getPreference(context, accessPinKey, (String) null);
	}

	public static void setCurrentAccessPin(Context context, String accessPin) {
		setPreference(context, accessPinKey, accessPin);
	}

	/**
	 * Gives zero for an unset pin; a stored pin of four characters gives 4.
	 */
	public static int getAccessPinLength(Context context) {
		String accessPin = getCurrentAccessPin(context);
		return (accessPin == null) ? 0 : accessPin.length();
	}

	/**
	 * Returns a boxed value, 1 until a size is stored; getPenColour likewise falls back to 0.
	 */
	public static Integer getPenSize(Context context) {
		return getPreference(context, penSizeKey, 1);
	}

	public static void setPenSize(Context context, int penSize) {
		setPreference(context, penSizeKey, penSize);
	}

	public static Integer getPenColour(Context context) {
		return getPreference(context, penColourKey, 0);
	}

	public static void setPenColour(Context context, int penColour) {
		setPreference(context, penColourKey, penColour);
	}

	public static String getDefaultEmailTo(Context context) {
		return getPreference(context, defaultEmailToKey, (String) null);
	}

	/**
	 * Splits on each semicolon or comma without trimming: "a;b,c" gives three entries, "a; b"
	 * keeps the space in " b", and "a;" gives one entry because String.split drops trailing empty
	 * strings.
	 */
	public static String[] getDefaultEmailToAddresses(Context context) {
		String str = getDefaultEmailTo(context);
		return (str == null) ? null : str.split("[;,]");
	}

	public static void setDefaultEmailTo(Context context, String defaultTo) {
		setPreference(context, defaultEmailToKey, defaultTo);
	}

	public static String getDefaultEmailCc(Context context) {
		return getPreference(context, defaultEmailCcKey, (String) null);
	}

	/**
	 * Uses the same splitting as getDefaultEmailToAddresses, applied to the cc setting.
	 */
	public static String[] getDefaultEmailCcAddresses(Context context) {
		String str = getDefaultEmailCc(context);
		return (str == null) ? null : str.split("[;,]");
	}

	public static void setDefaultEmailCc(Context context, String defaultCc) {
		setPreference(context, defaultEmailCcKey, defaultCc);
	}

	public static String getDefaultEmailBcc(Context context) {
		return getPreference(context, defaultEmailBccKey, (String) null);
	}

	/**
	 * Uses the same splitting as getDefaultEmailToAddresses, applied to the bcc setting.
	 */
	public static String[] getDefaultEmailBccAddresses(Context context) {
		String str = getDefaultEmailBcc(context);
		return (str == null) ? null : str.split("[;,]");
	}

	public static void setDefaultEmailBcc(Context context, String defaultBcc) {
		setPreference(context, defaultEmailBccKey, defaultBcc);
	}

	/**
	 * Stored as the PurchaseState ordinal, with NOT_PURCHASED's ordinal when unset. Reordering the
	 * enum changes what stored numbers mean, and a number outside its range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static PurchaseState getPurchaseStatus(Context context, Product product) {
		return PurchaseState.values()[getPreference(context, product.getPrefKey(), PurchaseState.NOT_PURCHASED.ordinal())];
	}

	public static void setPurchaseStatus(Context context, Product product,
			PurchaseState state) {
		// Each product keeps its state under its own getPrefKey key.
		setPreference(context, product.getPrefKey(), state.ordinal());
	}

	public static String getCurrentUsername(Context context) {
		// The only getter here that passes no default, so an unset username depends on
		// PreferenceHelper's two-argument lookup.
		return getPreference(context, currentUsernameKey);
	}

	public static void setCurrentUsername(Context context, String username) {
		setPreference(context, currentUsernameKey, username);
	}
	
	/**
	 * Returns the value from before the increment: the first call returns 0 and stores 1, and the
	 * next call returns 1 and stores 2.
	 */
	public static int nextDeviceIncrement(Context context) {
		int increment = getPreference(context, deviceIncrementKey, 0);
		setPreference(context, deviceIncrementKey, increment + 1);
		return increment;
	}

	/**
	 * Keeps generated times at least a second apart. If the last stored time is 5000 ms and now is
	 * 5500 ms, the gap of 500 is under 1000, so 6000 is returned and stored. A clock that has gone
	 * back also gives the last time plus 1000, since the gap is then negative.
	 */
	public static Date nextGeneratedIdTime(Context context) {
		Date generatedIdTime = getPreference(context, generatedIdTimeKey, (Date) null);
		Date nextGeneratedIdTime = new Date();
		if (generatedIdTime != null) {
			if ((nextGeneratedIdTime.getTime() - generatedIdTime.getTime()) < 1000) {
				nextGeneratedIdTime.setTime(generatedIdTime.getTime() + 1000);
			}
		}
		// update to the latest generated ID time
		setPreference(context, generatedIdTimeKey, nextGeneratedIdTime);
		return nextGeneratedIdTime;
	}

	/**
	 * Read from a boolean resource, so the value is fixed per build rather than per user.
	 */
	public static boolean isLiteBuild(Context context) {
		return context.getResources().getBoolean(R.bool.fom_lite);
	}

	public static boolean shouldShowHelpOnStartup(Context context) {
		// Only lite builds can show help; in those builds it stays on until false is stored
		// through setShowHelpOnStartup.
		return isLiteBuild(context) && getPreference(context, showHelpOnStartupKey, true);
	}

	public static void setShowHelpOnStartup(Context context, boolean showHelpOnStartup) {
		setPreference(context, showHelpOnStartupKey, showHelpOnStartup);
	}

	public static boolean shouldNavigateToComposeTab(Context context) {
		// The default follows the lite-build resource, so lite builds navigate to the compose tab
		// until a value is stored.
		return getPreference(context, navigateToComposeTabKey, context.getResources().getBoolean(R.bool.fom_lite));
	}

	public static void setNavigateToComposeTab(Context context, boolean value) {
		setPreference(context, navigateToComposeTabKey, value);
	}

	public static Integer getAppVersionCode(Context context) {
		// Returns 1 until setAppVersionCode stores a value.
		return getPreference(context, appVersionCodeKey, 1);
	}

	public static void setAppVersionCode(Context context, int appVersionCode) {
		setPreference(context, appVersionCodeKey, appVersionCode);
	}
}
