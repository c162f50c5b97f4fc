package com.miverel.stubhost;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import com.miverel.stubserver.StubServer;

/**
 * The start command: runs the app under Robolectric as Android would. It launches MainActivity from
 * its launcher intent, does the host's part (Host), then prints the texts of the screen it reaches
 * and saves a PNG of that screen. The stand-in server (stubs/server) runs beside it, and a setting
 * points the app at it. Arguments:
 *   --png FILE        where the PNG goes (default target/screen.png)
 *   --logged-in       begin behind the login: a token from the stand-in for NUMBER and its config
 *                     stored, permissions granted
 *   --number NUMBER   the account (default 0033612345678, see stubs/server/accounts.json)
 *   --push COMMAND    once the screen is reached, hand Firebase's push message {"command": COMMAND}
 *                     (SYNCHRO, Indoor or Outdoor) to the app, then print the events the server got
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static String png = "target/screen.png";
    private static String number = "0033612345678";
    private static String push;
    private static boolean loggedIn;

    public static void main(String[] args) {
        // The run happens in Robolectric's sandbox, which loads this class again: the arguments
        // reach it as a system property.
        System.setProperty("start.args", String.join(" ", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void readArguments() {
        String[] words = System.getProperty("start.args", "").trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals("--png") && i + 1 < words.length) png = words[++i];
            else if (words[i].equals("--number") && i + 1 < words.length) number = words[++i];
            else if (words[i].equals("--push") && i + 1 < words.length) push = words[++i];
            else if (words[i].equals("--logged-in")) loggedIn = true;
        }
    }

    @Test
    public void run() throws Exception {
        readArguments();
        StubServer server = new StubServer();
        server.start();
        try {
            show(server);
        } finally {
            server.stop();
        }
    }

    private void show(StubServer server) throws IOException {
        Host.install(loggedIn);
        Host.pointAt(server);
        if (loggedIn) Host.signIn(server, number);
        Host.launch();
        Host.run(Duration.ofSeconds(3));
        if (push != null) {
            Host.push(Map.of("CorrelId", String.valueOf(System.currentTimeMillis()), "command", push));
            Host.run(Duration.ofSeconds(3));
            System.out.println("== events received by the server: " + server.eventTypes());
        }
        Activity activity = Host.top();
        System.out.println("== " + (activity == null ? "no screen" : activity.getClass().getSimpleName()
                + ": " + activity.getTitle()));
        if (activity == null) return;
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            root = dialog.getWindow().getDecorView();
            printTexts(root);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
