package com.miverel.neoprotect.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.neoprotect.model.NeoProtectParameters;

/**
 * Shows the help page given by the url.help parameter.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.loadUrl(NeoProtectParameters.getInstance().getUrlHelp());
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
