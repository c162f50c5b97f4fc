package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** J41: SpeechService speaks each message it is started with by text-to-speech, then stops 15 s after the last. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        Host.run(Duration.ofMillis(500));
    }

    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static void say(String message) {
        Host.app().startService(new Intent(Host.app(), SpeechService.class).putExtra(SpeechService.EXTRA_MESSAGE, message));
        Host.step();
    }

    @Test
    public void eachMessageIsSpokenAndTheServiceStops15sAfterTheLastStart() {
        Host.advance(Duration.ofSeconds(16));  // the safety start message is said, and its service gone
        TextToSpeech before = engine();
        say("Un");  // a new service, whose engine speaks the message once ready
        TextToSpeech engine = engine();
        assertNotSame(before, engine);
        assertEquals(Arrays.asList("Un"), shadowOf(engine).getSpokenTextList());

        Host.advance(Duration.ofSeconds(10));
        say("Deux");
        Host.advance(Duration.ofSeconds(14));  // 24 s after the first start, 14 s after the last
        say("Trois");
        assertSame(engine, engine());
        assertEquals(Arrays.asList("Un", "Deux", "Trois"), shadowOf(engine).getSpokenTextList());

        Host.advance(Duration.ofSeconds(16));
        assertTrue(shadowOf(engine).isShutdown());  // the stopped service released its engine
        say("Quatre");
        assertNotSame(engine, engine());
    }
}
