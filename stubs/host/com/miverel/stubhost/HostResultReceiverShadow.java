package com.miverel.stubhost;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the host (see Host): on Android, ResultReceiver.send runs onReceiveResult on the handler
 * the receiver was made with. Robolectric's own shadow calls it on the sending thread, so this
 * restores Android's way.
 */
@Implements(ResultReceiver.class)
public class HostResultReceiverShadow {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Runnable receive = () -> ReflectionHelpers.callInstanceMethod(ResultReceiver.class, real, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        Handler handler = ReflectionHelpers.getField(real, "mHandler");
        if (handler != null) handler.post(receive);
        else receive.run();
    }
}
