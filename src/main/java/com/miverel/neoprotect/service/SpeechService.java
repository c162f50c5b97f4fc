/*
 * Speaks the message passed in EXTRA_MESSAGE with TextToSpeech in the device's default language,
 * then stops itself 15 seconds after the latest start. A message that arrives before the engine is
 * ready is kept in the message field and spoken from onInit.
 */
package com.miverel.neoprotect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SpeechService extends Service implements TextToSpeech.OnInitListener {

    public static final String EXTRA_MESSAGE = "com.miverel.neoprotect.extra.MESSAGE";

    private TextToSpeech tts;
    private Handler handler;
    private String message;
    private boolean isInit;

    @Override
    public void onCreate() {
        super.onCreate();
        tts = new TextToSpeech(getApplicationContext(), this);
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removes the pending stop from an earlier start, so each start command gets a full 15
        // seconds.
        handler.removeCallbacksAndMessages(null);

        message = intent.getStringExtra(EXTRA_MESSAGE);

        if (isInit) {
            speak();
        }

        // Stop the service after 15 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 15000);

        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());

            // If the language data is missing or unsupported, isInit stays false and no message is
            // spoken, now or on later starts.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                speak();
                isInit = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the engine and its connection to the speech service.
        tts.shutdown();
        super.onDestroy();
    }

    private void speak() {
        if (tts != null) {
            // QUEUE_FLUSH drops any speech still playing, so a newer message interrupts the
            // previous one.
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
