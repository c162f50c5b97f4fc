package com.miverel.neoprotect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Screenless entry that a programmable key can launch: it raises the dedicated key SOS, handled
 * by PtiService while PTI is on, and closes at once. PtiService enables it only when the key SOS
 * is configured.
 */
public class KeySosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendBroadcast(new Intent("com.miverel.neoprotect.action.KEY_SOS").setPackage(getPackageName()));
        finish();
    }
}
