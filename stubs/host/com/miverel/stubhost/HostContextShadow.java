package com.miverel.stubhost;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Part of the host (see Host), where Robolectric's contexts differ from Android's:
 * - Android runs a started service on the main thread soon after startService, before a connection
 *   bound just after it is delivered. Robolectric only records the intent, so this asks the Host to
 *   run it from the main looper, in that order.
 * - Android hands a registered receiver the context of the component that registered it (a
 *   service's receivers get the service). Robolectric's services share the application's context,
 *   and receivers get the sender's, so the component whose code registers a receiver is noted here
 *   and handed to the receiver (ReceiverShadow).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
    private static final Map<BroadcastReceiver, Context> registrants = new WeakHashMap<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        new Handler(Looper.getMainLooper()).post(Host::runStartedServices);
        return name;
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return noteRegistrant(receiver, super.registerReceiver(receiver, filter));
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return noteRegistrant(receiver, super.registerReceiver(receiver, filter, flags));
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
        return noteRegistrant(receiver, super.registerReceiver(receiver, filter, permission, scheduler));
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        return noteRegistrant(receiver, super.registerReceiver(receiver, filter, permission, scheduler, flags));
    }

    /** The nearest service or activity on the calling stack that the Host runs registers the receiver. */
    private static Intent noteRegistrant(BroadcastReceiver receiver, Intent sticky) {
        Context registrant = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> Service.class.isAssignableFrom(c) || Activity.class.isAssignableFrom(c))
                .map(Host::running).filter(c -> c != null).findFirst().orElse(null));
        if (receiver != null && registrant != null) registrants.put(receiver, registrant);
        return sticky;
    }

    @Implements(BroadcastReceiver.class)
    public static class ReceiverShadow extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver self;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            Context registrant = registrants.get(self);
            super.onReceive(registrant != null ? registrant : context, intent, abort);
        }
    }
}
