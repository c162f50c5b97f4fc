/*
 * Settings screen for the SOS badge: six radio buttons store a position code, and two seek bars
 * store size and opacity, all in Preferences. After each stored change it asks the bound
 * PtiService to show the badge again, and onResume does the same. The service is bound without
 * auto-create, so these calls happen only once a running PtiService has connected. Changes made
 * before that are still saved.
 */
package com.miverel.neoprotect.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.service.PtiService;
import com.miverel.neoprotect.util.ToggleButtonGroupTableLayout;

public class BadgeSosActivity extends AppCompatActivity {

    /**
     * Set by mConnection; null until the service connects and after it disconnects.
     */
    private PtiService ptiService;

    private PtiService getPtiService() {
        return ptiService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_badge_sos);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RadioButton topLeft = findViewById(R.id.rad_top_left);
        // Each position listener acts only on the button becoming checked, so the one being
        // unchecked writes nothing.
        topLeft.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // 11 is top row, left column; the other buttons use the same row-column code.
                Preferences.setPositionBadgeSos(this, 11);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }
        });

        RadioButton topRight = findViewById(R.id.rad_top_right);
        topRight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(this, 12);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }
        });

        RadioButton midLeft = findViewById(R.id.rad_mid_left);
        midLeft.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(this, 21);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }
        });

        RadioButton midRight = findViewById(R.id.rad_mid_right);
        midRight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(this, 22);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }
        });

        RadioButton bottomLeft = findViewById(R.id.rad_bottom_left);
        bottomLeft.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(this, 31);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }
        });

        RadioButton bottomRight = findViewById(R.id.rad_bottom_right);
        bottomRight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(this, 32);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }
        });

        // Positions are encoded as row (1-3) followed by column (1 = left, 2 = right)
        ToggleButtonGroupTableLayout toggleButtonGroup = findViewById(R.id.rad_group);
        // A stored value outside the six codes matches no case, and no button is selected.
        switch (Preferences.getPositionBadgeSos(this)) {
            case 11:
                toggleButtonGroup.onClick(topLeft);
                break;
            case 12:
                toggleButtonGroup.onClick(topRight);
                break;
            case 21:
                toggleButtonGroup.onClick(midLeft);
                break;
            case 22:
                toggleButtonGroup.onClick(midRight);
                break;
            case 31:
                toggleButtonGroup.onClick(bottomLeft);
                break;
            case 32:
                toggleButtonGroup.onClick(bottomRight);
                break;
        }

        SeekBar seekBarSize = findViewById(R.id.seekbar_size);
        // Set before the listener is attached, so restoring the stored size neither writes it back
        // nor calls the service.
        seekBarSize.setProgress(Preferences.getSizeBadgeSos(this));
        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any progress change, whether by touch or in code, is
                // saved and redrawn.
                Preferences.setSizeBadgeSos(BadgeSosActivity.this, progress);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar seekBarOpacity = findViewById(R.id.seekbar_opacity);
        // Restored before its listener is attached, for the same reason as the size bar.
        seekBarOpacity.setProgress(Preferences.getAlphaBadgeSos(this));
        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is stored as is; its range comes from the seek bar's layout maximum.
                Preferences.setAlphaBadgeSos(BadgeSosActivity.this, progress);
                if (getPtiService() != null) {
                    getPtiService().showBadgeSos();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Flag 0 omits BIND_AUTO_CREATE, so the screen works without a running service, and edits
        // are then only stored.
        bindService(new Intent(BadgeSosActivity.this, PtiService.class), mConnection, 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply closes this screen instead of opening a parent activity.
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when the connection has not yet arrived.
        if (getPtiService() != null) {
            getPtiService().showBadgeSos();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The binding made in onCreate is released whether or not the service connected.
        unbindService(mConnection);
    }

    /**
     * Passed to both bindService and unbindService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to PtiService, cast the IBinder and get the PtiService instance
            PtiService.LocalBinder binder = (PtiService.LocalBinder) service;
            ptiService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ptiService = null;
        }
    };
}
