/*
 * Shows a web page filling the whole screen, with an up arrow that closes the activity; subclasses
 * change only which page is loaded, by overriding getUrl.
 */
package com.miverel.neoprotect.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.neoprotect.model.NeoProtectParameters;

/**
 * Shows the help page given by the url.help parameter (ConfidentialityActivity shows another page).
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        // The up arrow enabled here is handled by onSupportNavigateUp below, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.loadUrl(getUrl());
    }

    /**
     * Called in each onCreate, so a subclass only overrides this to load its own page.
     */
    protected String getUrl() {
        return NeoProtectParameters.getInstance().getUrlHelp();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
