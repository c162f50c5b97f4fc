/*
 * An empty ViewModel with no fields; its constructor does nothing.
 */
package com.miverel.neoprotect.activity.ui.permission;

import androidx.lifecycle.ViewModel;

public class PermissionsExplanationViewModel extends ViewModel {

    public PermissionsExplanationViewModel() {

    }
}
