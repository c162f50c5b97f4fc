/*
 * Robolectric tests that sign in through Host, open the main screen and drive its options menu,
 * then check which activity comes to the top, the URL its web view loaded, and the text of the
 * about dialog. mainScreen and select are package-level helpers. select only calls the activity's
 * own menu callbacks, so a caller that expects a new activity must run Host.step() afterwards for
 * it to reach the top.
 */
package com.miverel.neoprotect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.miverel.neoprotect.R;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.time.Duration;

/** J16 help and confidentiality pages, J18 about, from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    /** Signs in with the stand-in's config, then opens the main screen from the launcher. */
    static Activity mainScreen(StubServer server) {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Activity main = Host.launch();
        // Runs Host for one second so the main screen can finish its start-up work before the
        // caller inspects it.
        Host.run(Duration.ofSeconds(1));
        return main;
    }

    /** The user picks this item of the activity's own options menu, which must be visible; Host.step() follows. */
    static void select(Activity activity, int id) {
        // The PopupMenu is never shown and only supplies an empty Menu for onCreateOptionsMenu to
        // fill, so any anchor view will do.
        PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
        activity.onCreateOptionsMenu(popup.getMenu());
        MenuItem item = popup.getMenu().findItem(id);
        // Fails the test if the item is hidden, because a user could not pick a hidden item.
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
    }

    private static String loadedUrl(Activity activity) {
        // Assumes the WebView is the first child of the content view; any other layout makes this
        // cast throw ClassCastException.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void helpAndConfidentialityOpenTheirPages() {
        Activity main = mainScreen(server);
        select(main, R.id.action_help);
        Host.step();
        assertEquals(HelpActivity.class, Host.top().getClass());
        assertEquals("https://localhost/help", loadedUrl(Host.top()));

        shadowOf(Host.top()).clickMenuItem(android.R.id.home); // the action bar's Up arrow
        Host.step();
        // Up must bring back the same main instance, not a new one.
        assertEquals(main, Host.top());
        select(main, R.id.action_confidentiality);
        Host.step();
        assertEquals(ConfidentialityActivity.class, Host.top().getClass());
        assertEquals("https://localhost/confidentiality", loadedUrl(Host.top()));
    }

    @Test
    public void aboutShowsNameVersionAndLicence() {
        select(mainScreen(server), R.id.action_about);
        // The expected text contains \r\n, so the dialog must join the name-and-version part and
        // the licence part with CRLF exactly.
        assertEquals("NeoProtect v1.1.3\r\nLicence MA0000001",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
