/*
 * Robolectric tests of the permission walk-through for a user who is signed in but holds no
 * permissions. The main path presses each button in turn. Runtime requests are answered by answer,
 * which takes the request intent out of Host's external intents, grants or denies it and hands the
 * result back. Settings screens are answered by setting the matching shadow state and calling
 * Host.returnFromExternal. The second test checks that a denial brings up a dialog whose positive
 * button opens the app's settings page.
 */
package com.miverel.neoprotect.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.App;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Paths;
import java.util.Arrays;

/** J5: the permission walk-through a signed-in user without permissions is sent to. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // In StartGateTest, install(false) with a sign-in is what sends the launcher to the
        // permission screen rather than the main screen.
        Host.install(false);
        Host.signIn(server, "0033612345678");
    }

    /** The user answers the system's permission screen, which hands its result back as Android does. */
    private static String[] answer(Activity activity, boolean grant) {
        // The step lets the pending permission request start before the loop looks for it.
        Host.step();
        Intent request = null;
        // If several requests are queued, the last one wins. If there are none, request stays null
        // and getStringArrayExtra below throws.
        for (Intent intent : Host.externalIntents()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) request = intent;
        }
        // Removing the answered request keeps later checks of externalIntents().get(0) pointing at
        // the next external screen, such as the battery-optimisation request.
        Host.externalIntents().remove(request);
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Grants in the shadow application as well as in the result, so permission checks made
        // after the callback see the grant too.
        if (grant) shadowOf(Host.app()).grantPermissions(names);
        int[] results = new int[names.length];
        // There is one result per requested name, all the same. For example, two names with grant
        // false give {PERMISSION_DENIED, PERMISSION_DENIED}.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivers RESULT_OK with the names and results extras that the platform's permission
        // request returns, so the activity's result handling runs as it would on a device.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        Host.step();
        return names;
    }

    @Test
    public void eachStepInTurnThenTheMainScreen() {
        Activity screen = Host.launch();
        assertEquals(PermissionActivity.class, screen.getClass());
        assertTrue(((TextView) screen.findViewById(R.id.tv_explanation)).getText().toString()
                .contains(screen.getString(R.string.request_permissions)));
        screen.findViewById(R.id.btn_start).performClick();
        // The first request must hold exactly App.getPermissions() in the same order, since
        // assertArrayEquals compares position by position.
        assertArrayEquals(App.getPermissions(), answer(screen, true));

        // After the first grant, the screen goes on by itself to the battery-optimisation request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Host.externalIntents().get(0).getAction());
        // The exemption is set before returning, so the screen finds it in place when it resumes.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        Host.returnFromExternal(Activity.RESULT_OK);

        // Nothing more is pending until btn_accept is pressed.
        assertTrue(Host.externalIntents().isEmpty());
        screen.findViewById(R.id.btn_accept).performClick();
        // Fine location and background location come as two separate requests, one after the
        // other, so answer is called once for each.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, answer(screen, true));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, answer(screen, true));

        screen.findViewById(R.id.btn_allow).performClick();
        Host.step();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Host.externalIntents().get(0).getAction());
        // As with the battery exemption, the overlay right is set before returning so the screen
        // sees it granted.
        ShadowSettings.setCanDrawOverlays(true);
        Host.returnFromExternal(Activity.RESULT_OK);

        // Once every step is done, the permission screen finishes with RESULT_OK and the main
        // screen is on top. One more step lets the service start.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(MainActivity.class, Host.top().getClass());
        Host.step();
        assertNotNull(Host.ptiService());
    }

    @Test
    public void aRefusedPermissionLeadsToTheAppSettings() {
        Activity screen = Host.launch();
        screen.findViewById(R.id.btn_start).performClick();
        answer(screen, false);

        // The latest dialog is the one raised by the denial. Its positive button leads to the app
        // settings.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.step();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Host.externalIntents().get(0).getAction());
        // The settings page is an external screen, so the permission screen stays on top.
        assertEquals(screen, Host.top());
    }
}
