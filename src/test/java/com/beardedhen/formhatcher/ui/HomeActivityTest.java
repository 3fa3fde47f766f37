/*
 * Robolectric test that starts the home screen and checks its tabs, header icons and first-run
 * login prompt. Every expectation switches on AppSettings.isLiteBuild, so the same test holds for
 * both builds. AsyncTasks are made to run inline before each test, and the test database is closed
 * after it.
 */
package com.beardedhen.formhatcher.ui;

import static com.beardedhen.formhatcher.ui.EditFormTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.ui.widgets.HomeTabButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void runTasksInline() {
        // Sends AsyncTask work through an inline executor, so loads such as the tab counts finish
        // on the calling thread before any assertion reads them.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void closeDatabase() {
        // Closes the shared test database so no open handle carries into the next test.
        TestDatabase.close();
    }

    @Test
    public void homeShowsItsTabsWithCounts() {
        HomeActivity home = startHome();

        HomeTabButton newForm = (HomeTabButton) home.findViewById(R.id.home_tab_new_form);
        HomeTabButton inbox = (HomeTabButton) home.findViewById(R.id.home_tab_inbox);
        HomeTabButton drafts = (HomeTabButton) home.findViewById(R.id.home_tab_draft);
        HomeTabButton outbox = (HomeTabButton) home.findViewById(R.id.home_tab_outbox);
        assertEquals(View.VISIBLE, newForm.getVisibility());
        // A fresh start has no drafts, so the label carries a zero count.
        assertEquals("Drafts (0)", drafts.getText().toString());
        // the full build's customer definition names a server: it asks to log in, has the inbox
        // and syncs; the lite build's has none, and sends its records instead
        boolean lite = AppSettings.isLiteBuild(home);
        String loginPrompt = home.getString(R.string.sync_option_list_message);
        // The login prompt must be on screen exactly when the build is not the lite one.
        assertEquals(!lite, EditFormTest.dialogShown(loginPrompt));
        assertEquals(lite ? View.GONE : View.VISIBLE, inbox.getVisibility());
        assertEquals(lite ? "Outbox (0)" : "Sent (0)", outbox.getText().toString());
        assertTrue(lite || inbox.getText().toString().startsWith("Jobs"));
        assertEquals(lite ? View.VISIBLE : View.GONE, home.findViewById(R.id.header_icon_send).getVisibility());
        assertEquals(lite ? View.GONE : View.VISIBLE, home.findViewById(R.id.header_icon_sync).getVisibility());

        // laid out on a phone screen, the tabs share one short row and the pager below shows the grid
        View root = home.getWindow().getDecorView();
        // Measures and lays out the whole window at exactly 480 by 800 pixels. This sets the
        // positions that getTop, getBottom and getHeight return below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View pager = home.findViewById(R.id.view_pager);
        // The lite build hides the inbox, so only three tabs are checked there and four otherwise.
        for (HomeTabButton tab : lite ? new HomeTabButton[] {newForm, drafts, outbox} : new HomeTabButton[] {newForm, inbox, drafts, outbox}) {
            // Equal tops put every tab in the same row as the New tab. A tab ending at or above
            // the pager's top, and within 480, fits on the screen.
            assertEquals(newForm.getTop(), tab.getTop());
            assertTrue(tab.getBottom() <= pager.getTop() && tab.getRight() <= 480);
        }
        // More than 400 of the 800 pixels go to the pager, so the tab row above it stays short.
        assertTrue(pager.getHeight() > 400);
        assertEquals(2, ((GridView) home.findViewById(R.id.compose_grid)).getChildCount());
    }
}
