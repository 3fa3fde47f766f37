/*
 * Round-trips values through AppSettings on the Robolectric application context. Values written by
 * the setters come back from the getters, and unset keys return their defaults. A null pin removes
 * the stored one, and successive generated-ID times are at least one second apart.
 */
package com.beardedhen.formhatcher.idtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreStoredAndReadBack() {
        AppSettings.setServerHostUrl(context, "http://127.0.0.1:9000");
        AppSettings.setTestApp(context, true);
        AppSettings.setPenSize(context, 3);
        AppSettings.setCurrentAccessPin(context, "1234");

        assertEquals("http://127.0.0.1:9000", AppSettings.getServerHostUrl(context));
        assertTrue(AppSettings.isTestApp(context));
        assertEquals(Integer.valueOf(3), AppSettings.getPenSize(context));
        assertEquals("1234", AppSettings.getCurrentAccessPin(context));
    }

    @Test
    public void defaultsApplyUntilSetAndANullPinClearsTheStoredOne() {
        // These defaults assume an empty settings store; Robolectric gives each test a fresh
        // application, so the first test's writes do not show up here.
        assertEquals("YOUR_FLURRY_API_KEY", AppSettings.getFlurryKey(context));
        assertEquals(Integer.valueOf(1), AppSettings.getPenSize(context));
        assertNull(AppSettings.getDefaultEmailTo(context));

        AppSettings.setCurrentAccessPin(context, "1234");
        AppSettings.setCurrentAccessPin(context, null);
        assertNull(AppSettings.getCurrentAccessPin(context));
    }

    @Test
    public void generatedIdTimesAreAtLeastOneSecondApart() {
        // The two calls run back to back with no wait between them, so the one-second gap has to
        // come from nextGeneratedIdTime itself.
        Date first = AppSettings.nextGeneratedIdTime(context);
        Date second = AppSettings.nextGeneratedIdTime(context);
        assertTrue(second.getTime() - first.getTime() >= 1000);
    }
}
