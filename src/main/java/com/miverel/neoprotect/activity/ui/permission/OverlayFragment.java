/*
 * A screen that asks for the draw-over-other-apps permission. The allow button opens the system
 * overlay settings for this package through a StartActivityForResult launcher. When that screen
 * returns, PermissionActivity.checkPermissions runs again whatever the result. Back replaces this
 * screen with PermissionsExplanationFragment.
 */
package com.miverel.neoprotect.activity.ui.permission;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.PermissionActivity;

public class OverlayFragment extends Fragment {

    /**
     * The result object is ignored. Returning from the settings screen is the only trigger, and
     * the activity re-checks the permission itself.
     */
    private final ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (getActivity() != null) {
                    ((PermissionActivity) getActivity()).checkPermissions();
                }
            });

    /**
     * No arguments Bundle is set, so getArguments returns null for this fragment.
     */
    public static OverlayFragment newInstance() {
        return new OverlayFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same back handling as the location screen: while this fragment is started, back swaps in
        // the explanation screen instead of leaving the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new PermissionsExplanationFragment());
                transaction.commit();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_overlay, container, false);

        TextView tvEnableOverlay = rootView.findViewById(R.id.tv_enable_overlay);
        // Passed through fromHtml so any markup in the string resource is rendered rather than
        // shown as tags.
        tvEnableOverlay.setText(Html.fromHtml(getResources().getString(R.string.enable_overlay) + "."));

        Button btnAllow = rootView.findViewById(R.id.btn_allow);
        btnAllow.setOnClickListener(view -> {
            if (getActivity() != null) {
                // ACTION_MANAGE_OVERLAY_PERMISSION with a "package:" URI opens the overlay toggle
                // for this app directly instead of the list of all apps.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                overlayPermissionLauncher.launch(intent);
            }

        });

        return rootView;
    }
}
