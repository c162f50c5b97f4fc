/*
 * Guides the user through a fixed chain of permission steps and reports the outcome to the calling
 * activity. checkPermissions decides the next step from the current state each time it runs: first
 * the runtime permissions from App.getPermissions, then the exemption from battery optimizations,
 * then fine and background location, then drawing over other apps. Both result launchers call
 * checkPermissions again, so the chain moves forward one step at a time until every check passes
 * and RESULT_OK is returned. onCreate only shows the explanation fragment and does not call
 * checkPermissions, so the chain starts only when something calls that public method.
 */
package com.miverel.neoprotect.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.ui.permission.AccessBackgroundLocationFragment;
import com.miverel.neoprotect.activity.ui.permission.OverlayFragment;
import com.miverel.neoprotect.activity.ui.permission.PermissionsExplanationFragment;
import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.util.Log;
import com.miverel.neoprotect.util.PermissionUtils;

/**
 * PermissionActivity is an activity to manage permissions.
 * First, it asks for the app permissions, or to access to the app settings to allow them manually.
 * Then it asks to ignore battery optimizations to offer to run permanently in background and listen to sensors.
 * Then it asks to access to user location while app is in use and in background.
 * Finally, it asks to display over other apps.
 */
public class PermissionActivity extends AppCompatActivity {
    private static final String TAG = PermissionActivity.class.getSimpleName();


    /**
     * Override onCreate method.
     *
     * @param savedInstanceState of type Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission);

        // Replace container by PermissionsExplanationFragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing rather than adding keeps a single fragment in the container; the later steps
        // swap the same container.
        transaction.replace(R.id.container, new PermissionsExplanationFragment());
        transaction.commit();
    }


    /**
     * Override onBackPressed method.
     */
    @Override
    public void onBackPressed() {
        // The result has to be set before the default back handling finishes the activity, so the
        // caller sees RESULT_CANCELED instead of whatever was set before.
        setResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }


    /**
     * The MultiplePermission ActivityResultContract to be used to request multiple permissions at a time.
     */
    private final ActivityResultContracts.RequestMultiplePermissions requestMultiplePermissionsContract = new ActivityResultContracts.RequestMultiplePermissions();


    /**
     * The multipleActivityResultLauncher.
     */
    private final ActivityResultLauncher<String[]> multiplePermissionActivityResultLauncher = registerForActivityResult(requestMultiplePermissionsContract, result -> {
                // Stays empty for a permission not matched in the switch below, in which case the
                // dialog shows only the generic sentence.
                String motif = "";

                Log.d(TAG, "" + result);

                if (result != null) {
                    for (String key : result.keySet()) {
                        Boolean value = result.get(key);
                        // Only a denied permission for which PermissionUtils.shouldShowRational
                        // returns false opens the settings dialog. If every denial can still show
                        // a rationale, the loop falls through to checkPermissions, which requests
                        // the missing permissions again.
                        if ((value != null) && !value && !PermissionUtils.shouldShowRational(this, key)) {
                            switch (key) {
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                    motif = getResources().getString(R.string.open_settings_then_allow_location);
                                    break;
                                case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                                    motif = getResources().getString(R.string.open_settings_then_in_permissions_location_select_always_allow);
                                    break;
                                case Manifest.permission.READ_PHONE_STATE:
                                case Manifest.permission.ANSWER_PHONE_CALLS:
                                    motif = getResources().getString(R.string.open_settings_then_allow_phone);
                                    break;
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(this)
                                    .setTitle(getResources().getString(R.string.authorization_required))
                                    .setMessage(Html.fromHtml(getResources().getString(R.string.must_allow_all_permissions) + ". " + motif + "."))
                                    .setPositiveButton(getResources().getString(R.string.open_settings),
                                            (dialog, which) -> {
                                                dialog.dismiss();
                                                // Open settings to allow permission manually.
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // The package URI opens this app's own details page,
                                                // where the user can grant the permission by hand.
                                                Uri uri = Uri.parse("package:" + this.getPackageName());
                                                intent.setData(uri);
                                                startActivity(intent);
                                            })
                                    .create();
                            alertDialog.show();
                            // The dialog is built for the first matching key only, and
                            // checkPermissions is skipped, so the chain pauses until something
                            // calls checkPermissions again.
                            return;
                        }
                    }
                }
                // Check permissions.
                checkPermissions();
            }
    );


    /**
     * The ignoreBatteryOptimizations ActivityLauncher.
     */
    private final ActivityResultLauncher<Intent> ignoreBatteryOptimizationsActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The result code is ignored. The state is checked again, so if the user declined
                // the exemption, the same request is launched once more.
                checkPermissions();
            }
    );


    /**
     * Check phone permissions.
     */
    public void checkPermissions() {
        // The order of these checks sets the order of the steps: a later step is never reached
        // while an earlier one is unmet.
        if (!PermissionUtils.hasPermissions(this, App.getPermissions())) {
            // Ask permissions.
            multiplePermissionActivityResultLauncher.launch(App.getPermissions());
        } else {
            if (!((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                Uri uri = Uri.parse("package:" + this.getPackageName());
                intent.setData(uri);
                ignoreBatteryOptimizationsActivityResultLauncher.launch(intent);
            } else {
                // Both fine and background location must be held; if either is missing, the
                // background location fragment is shown instead of the overlay step.
                if (PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && PermissionUtils.hasPermissions(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // Test now if we have permission to display over app.
                    if (!PermissionUtils.isPermissionOverlayGranted(this)) {
                        // Permission overlay request.
                        OverlayFragment overlayFragment = OverlayFragment.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, overlayFragment).commit();
                    } else {
                        // This is the only place that returns RESULT_OK, reached only when every
                        // earlier check passed and the overlay permission is granted.
                        setResult(RESULT_OK, null);
                        finish();
                    }
                } else {
                    // Ask user to allow location in background.
                    AccessBackgroundLocationFragment accessBackgroundLocationFragment = AccessBackgroundLocationFragment.newInstance();
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, accessBackgroundLocationFragment).commit();
                }
            }
        }
    }
}
