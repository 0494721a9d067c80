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
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The start: the stand-in server on this machine (unless one already answers on the port), then the app's launcher under
 * Robolectric, driven by typed commands (standard input, or a file named as the first argument; README lists them).
 * After each command it prints what the screen shows, and any toast, notification or intent to another app.
 * Not a test (Surefire runs only *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    private static final String USAGE = "commands: click ID [N], type ID TEXT, drag ID, back, home, open, restart, network on|off,"
            + " result ok [FILE] | result cancel, wait MS, show, shot FILE.png, quit";

    public static void main(String[] args) {
        // a system property: the session runs in Robolectric's own class loader, where this class's statics are new
        if (args.length > 0) System.setProperty("callbreak.commands", args[0]);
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
        int port = Integer.parseInt(System.getenv().getOrDefault("CALLBREAK_SERVER_PORT", "3000"));
        StandInServer server = answers(port) ? null : StandInServer.start(port);
        // frames come as the app's time passes, so the table's endless turn-ring animation cannot hold up the looper
        ShadowChoreographer.setPaused(true);
        AppDriver app = new AppDriver();
        String commandFile = System.getProperty("callbreak.commands");
        try (BufferedReader in = new BufferedReader(commandFile == null
                ? new InputStreamReader(System.in) : new FileReader(commandFile))) {
            app.start();
            app.run(500);
            System.out.print(app.describe() + app.news());
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] word = line.trim().split("\\s+", 3);
                if (word[0].isEmpty() || word[0].startsWith("#")) continue;
                System.out.println("> " + line.trim());
                try {
                    switch (word[0]) {
                        case "click":
                            if (word.length > 2) app.click(word[1], Integer.parseInt(word[2])); else app.click(word[1]);
                            break;
                        case "type": app.type(word[1], word.length > 2 ? word[2] : ""); break;
                        case "drag": app.drag(word[1]); break;
                        case "back": app.back(); break;
                        case "home": app.home(); break;
                        case "open": app.open(); break;
                        case "restart": app.restart(); break;
                        case "network": app.network(word[1].equals("on")); break;
                        case "result": app.result(word[1].equals("ok"), word.length > 2 ? word[2] : null); break;
                        case "wait": app.run(Long.parseLong(word[1])); break;
                        case "show": break;
                        case "shot": shot(app, word[1], pictures); break;
                        case "quit": return;
                        default: System.out.println(USAGE);
                    }
                } catch (RuntimeException | IOException e) {
                    System.out.println("! " + e);
                }
                app.run(200);
                System.out.print(app.describe() + app.news());
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    /** Whether a server (another start's, or the stand-in run alone) already answers on the port. */
    private static boolean answers(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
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
