/*
 * A screen that gets location granted in two steps: fine location first, then background location.
 * Both steps run through permission launchers held in fields. The accept button and the
 * fine-location callback each launch the first permission still missing, and hand control to
 * PermissionActivity.checkPermissions once both are held. When a request is denied and
 * PermissionUtils.shouldShowRational returns false, a dialog offers to open this app's settings
 * page. The decline button shows the same kind of dialog, and back replaces this screen with
 * PermissionsExplanationFragment.
 */
package com.miverel.neoprotect.activity.ui.permission;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.PermissionActivity;
import com.miverel.neoprotect.util.PermissionUtils;

public class AccessBackgroundLocationFragment extends Fragment {

    /**
     * Registered in a field initializer so the launcher exists before the fragment reaches
     * STARTED, because registerForActivityResult throws if called later. This launcher asks only
     * for ACCESS_BACKGROUND_LOCATION.
     */
    private final ActivityResultLauncher<String> accessBackgroundLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // isGranted is the user's answer in the system permission dialog.
                if (isGranted) {
                    if (getActivity() != null) {
                        ((PermissionActivity) getActivity()).checkPermissions();
                    }
                }
                else {
                    // On denial the settings dialog appears only when shouldShowRational returns
                    // false for background location. When it returns true nothing is shown and the
                    // user stays here to tap accept again.
                    if (!PermissionUtils.shouldShowRational(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // The result can arrive when no activity is attached. The dialog needs one
                        // as its context.
                        if (getActivity() != null) {
                            // Open settings
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.authorization_required))
                                    .setMessage(Html.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b> " + getResources().getString(R.string.app_must_access_position_to_locate_in_background) + ". " + getResources().getString(R.string.open_settings_then_in_permissions_location_select_always_allow) + "."))
                                    .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                                        dialog.dismiss();
                                        // ACTION_APPLICATION_DETAILS_SETTINGS with a
                                        // "package:<this package>" URI opens the details page of
                                        // this app rather than a general settings list.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    })
                                    .create().show();
                        }
                    }
                }
            });

    /**
     * Launcher for the first step, ACCESS_FINE_LOCATION. The background request is only started
     * from here after a grant, or from accept when fine location is already held.
     */
    private final ActivityResultLauncher<String> locationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    // A grant chains straight into the background request unless background
                    // location is already held. One tap on accept can therefore show both system
                    // dialogs in a row.
                    if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        accessBackgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                    else if (getActivity() != null) {
                        ((PermissionActivity) getActivity()).checkPermissions();
                    }
                }
                else {
                    // Same denial rule as the background launcher, but checked for fine location.
                    // The message asks to allow location rather than to choose the background
                    // option.
                    if (!PermissionUtils.shouldShowRational(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (getActivity() != null) {
                            // Open settings
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.authorization_required))
                                    .setMessage(Html.fromHtml(getResources().getString(R.string.must_allow_all_permissions) + ". " + getResources().getString(R.string.open_settings_then_allow_location) + "."))
                                    .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                                        dialog.dismiss();
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    })
                                    .create().show();
                        }
                    }
                }
            });

    /**
     * Sets an empty arguments Bundle, so getArguments returns a Bundle with no entries instead of
     * null.
     */
    public static AccessBackgroundLocationFragment newInstance() {
        final AccessBackgroundLocationFragment fragment = new AccessBackgroundLocationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is added with this fragment as lifecycle owner, so it only intercepts back
        // while this fragment is started and is removed when the fragment is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A fresh PermissionsExplanationFragment replaces this one in R.id.container
                // without going on the back stack, so back from there does not return here.
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new PermissionsExplanationFragment());
                transaction.commit();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_access_background_location, container, false);

        TextView tvAccessLocationRequest = rootView.findViewById(R.id.tv_background_location_request);
        // Html.fromHtml renders the app name in bold and turns the two <br> tags into a blank line
        // between the two sentences.
        tvAccessLocationRequest.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b> " + getResources().getString(R.string.app_must_access_position_to_locate_in_background) + ".<br><br>" +
                getResources().getString(R.string.after_allowing_access_to_device_location_select_always_allow) + "."));

        Button btnAccept = rootView.findViewById(R.id.btn_accept);
        // Accept launches the first missing step: fine location, then background location. When
        // both are held it goes straight to checkPermissions.
        btnAccept.setOnClickListener(view -> {
            if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            else {
                if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    accessBackgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                else if (getActivity() != null) {
                    ((PermissionActivity) getActivity()).checkPermissions();
                }
            }
        });

        Button btnDecline = rootView.findViewById(R.id.btn_deny);
        // Decline requests nothing. It only shows the settings dialog so location can be allowed
        // by hand there.
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.authorization_required))
                            .setMessage(Html.fromHtml(getResources().getString(R.string.must_allow_all_permissions) + ". " + getResources().getString(R.string.open_settings_then_allow_location) + "."))
                            .setPositiveButton(getResources().getString(R.string.open_settings), (dialog, which) -> {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent);
                            })
                            .create().show();
                }
            }
        });

        return rootView;
    }
}
