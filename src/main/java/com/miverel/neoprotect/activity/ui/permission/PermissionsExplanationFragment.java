/*
 * The entry screen of the permission flow. It shows the explanation text, and its start button
 * hands control to PermissionActivity.checkPermissions. The location and overlay screens come back
 * here on back. Back pressed here is passed on to the activity's normal back handling.
 */
package com.miverel.neoprotect.activity.ui.permission;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.PermissionActivity;

public class PermissionsExplanationFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Must run before onBackPressed. That call goes through the same dispatcher, so an
                // enabled callback would catch it again and recurse without end.
                this.setEnabled(false);
                requireActivity().onBackPressed();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_permissions_explanation, container, false);

        TextView tvExplanation = rootView.findViewById(R.id.tv_explanation);
        tvExplanation.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b> " + getResources().getString(R.string.request_permissions) + ". " +
                getResources().getString(R.string.accept_all_permissions) + "."));

        Button btnStart = rootView.findViewById(R.id.btn_start);
        // Start asks for nothing itself; the activity decides what to request.
        btnStart.setOnClickListener(view -> {
            if (getActivity() != null) {
                ((PermissionActivity) getActivity()).checkPermissions();
            }
        });

        return rootView;
    }
}
