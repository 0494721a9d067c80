package com.velveza.callbreakmultiplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velveza.callbreakmultiplayer.server.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The start: the stand-in server on this machine, then the app's launcher under Robolectric, driven by typed commands
 * (standard input, or a file named as the first argument): click ID, type ID TEXT, back, wait MS, show, shot FILE.png, quit.
 * After each command it prints what the screen shows. Not a test (Surefire runs only *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    private static String commandFile;

    public static void main(String[] args) {
        commandFile = args.length > 0 ? args[0] : null;
        boolean nativeGraphics = System.getProperty("os.arch").matches("amd64|x86_64");
        Result result = new JUnitCore().run(Request.method(AppConsole.class, nativeGraphics ? "sessionWithPictures" : "session"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        run(false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sessionWithPictures() throws Exception {
        run(true);
    }

    private void run(boolean pictures) throws Exception {
        StandInServer server = StandInServer.start(Integer.parseInt(System.getenv().getOrDefault("CALLBREAK_SERVER_PORT", "3000")));
        AppDriver app = new AppDriver();
        try (BufferedReader in = new BufferedReader(commandFile == null
                ? new InputStreamReader(System.in) : new FileReader(commandFile))) {
            app.start();
            app.run(500);
            System.out.print(app.describe());
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] word = line.trim().split("\\s+", 3);
                if (word[0].isEmpty() || word[0].startsWith("#")) continue;
                System.out.println("> " + line.trim());
                try {
                    switch (word[0]) {
                        case "click": app.click(word[1]); break;
                        case "type": app.type(word[1], word.length > 2 ? word[2] : ""); break;
                        case "back": app.back(); break;
                        case "wait": app.run(Long.parseLong(word[1])); break;
                        case "show": break;
                        case "shot": shot(app, word[1], pictures); break;
                        case "quit": return;
                        default: System.out.println("commands: click ID, type ID TEXT, back, wait MS, show, shot FILE.png, quit");
                    }
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                app.run(200);
                System.out.print(app.describe());
            }
        } finally {
            server.stop();
        }
    }

    private static void shot(AppDriver app, String file, boolean pictures) throws Exception {
        if (!pictures) {
            System.out.println("shot: this machine has no native graphics for Robolectric (Linux Arm); going on");
            return;
        }
        View root = app.current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file);
    }
}
