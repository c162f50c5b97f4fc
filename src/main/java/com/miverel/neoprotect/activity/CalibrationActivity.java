/*
 * Shows the calibration notice; the button records in Preferences that the user understood it and
 * closes the screen.
 */
package com.miverel.neoprotect.activity;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;

public class CalibrationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration);

        Button mBtnIUnderstand = findViewById(R.id.btn_iunderstand);
        mBtnIUnderstand.setOnClickListener(v -> {
            Preferences.setCalibrationUnderstood(CalibrationActivity.this, true);
            finish();
        });
    }
}
