package com.miverel.neoprotect.activity;

import com.miverel.neoprotect.model.NeoProtectParameters;

/**
 * Shows the confidentiality page given by the url.confidentiality parameter.
 */
public class ConfidentialityActivity extends HelpActivity {

    @Override
    protected String getUrl() {
        return NeoProtectParameters.getInstance().getUrlConfidentiality();
    }
}
