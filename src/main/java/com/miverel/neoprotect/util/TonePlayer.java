package com.miverel.neoprotect.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class TonePlayer {

    private static final int DURATION = 1000;

    /**
     * Plays a ToneGenerator tone (e.g. ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE) for one
     * second at full volume on the notification stream, then releases the generator.
     */
    public static void play(int tone) {
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(tone, DURATION);
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, DURATION);
    }
}
