package com.miverel.stubhost;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host (see Host): Android runs a started service on the main thread soon after
 * startService, before a connection bound just after it is delivered. Robolectric only records the
 * intent, so this asks the Host to run it from the main looper, in that order.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        new Handler(Looper.getMainLooper()).post(Host::runStartedServices);
        return name;
    }
}
