package com.velveza.callbreakmultiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.socket.ServerConnection;

/**
 * The host's part under Robolectric, as a phone would be: starts the launcher activity, runs the main looper in real time
 * while the network works, starts the activities the app asks for and finishes those it finishes (handing a result back
 * to the activity that asked for it), acts on views as a touchscreen would, and plays the rest of the device: the Home
 * key, the device's network, and the other apps (WhatsApp, a messaging app, camera, gallery) that answer the app.
 */
public class AppDriver {
    private static final String LAUNCHER = "com.android.launcher";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each activity started for a result: the activity that asked, and its request code. */
    private final Map<Activity, Request> requests = new HashMap<>();
    private final List<String> external = new ArrayList<>();
    private final DeviceNetwork network = DeviceNetwork.install();
    private NetworkInfo activeNetwork;
    /** Another app the user is in, started for a result, and the activity that waits for it. */
    private Request otherApp;
    /** Activities the user doesn't see (stopped); the app is in the background after the Home key. */
    private final Set<Activity> stopped = new HashSet<>();
    private boolean background;
    private int toastsSeen, notificationsSeen, externalSeen;

    public AppDriver() {
        // the user accepts the permissions the app asks for at start
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // as a phone has: WhatsApp and one messaging app take shared text
        for (String pkg : new String[]{"com.whatsapp", "com.example.messenger"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".ShareActivity";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg), info);
        }
    }

    public Activity start() {
        inFront(app.getPackageName());
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Intents the app sent outside itself (share, store, camera …), in order. */
    public List<String> externalIntents() {
        return external;
    }

    /** Runs the main looper for ms of real time, following the activities the app starts and finishes. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the current activity is of the given type, or fails after the timeout. */
    public <T extends Activity> T runUntil(Class<T> type, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!type.isInstance(current()) && System.currentTimeMillis() < end) {
            run(100);
        }
        if (!type.isInstance(current())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the app shows " + describe());
        }
        return type.cast(current());
    }

    /** Runs until the condition holds, or fails with the screen after the timeout. */
    public void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited for " + what + " on " + describe());
            run(100);
        }
    }

    public View find(String idName) {
        List<View> views = findAll(idName, false);
        return views.isEmpty() ? null : views.get(0);
    }

    /** The views with that id in the dialog showing, else on the screen; only those shown, if asked. */
    private List<View> findAll(String idName, boolean shownOnly) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> views = new ArrayList<>();
        Dialog dialog = dialog();
        if (id != 0 && dialog != null) collect(dialog.getWindow().getDecorView(), id, shownOnly, views);
        if (id != 0 && views.isEmpty() && current() != null) collect(current().getWindow().getDecorView(), id, shownOnly, views);
        return views;
    }

    /** The dialog in front: the latest shown one still showing over the current activity (one over another activity is behind it). */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == current()) return shown.get(i);
        }
        return null;
    }

    private static void collect(View view, int id, boolean shownOnly, List<View> out) {
        if (view.getId() == id && (!shownOnly || view.isShown())) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, shownOnly, out);
        }
    }

    public void click(String idName) {
        View v = find(idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + describe());
        tap(v);
    }

    /** Clicks the nth shown view with that id (a list's rows share their ids; the first is 1). */
    public void click(String idName, int nth) {
        List<View> views = findAll(idName, true);
        if (nth < 1 || nth > views.size()) throw new IllegalArgumentException(views.size() + " shown views " + idName);
        tap(views.get(nth - 1));
    }

    /** A tap: a disabled view takes none; a view that takes no taps hands it to the nearest one around it that does. */
    private void tap(View v) {
        if (!v.isEnabled()) throw new IllegalStateException(app.getResources().getResourceEntryName(v.getId()) + " is disabled");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        if (!v.isEnabled()) throw new IllegalStateException("the view taking the tap is disabled");
        v.performClick();
        run(50);
    }

    /** Types into a text field; on a seek bar, moves it to that value as a drag would. */
    public void type(String idName, String text) {
        View v = find(idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + describe());
        if (v instanceof SeekBar) {
            ReflectionHelpers.callInstanceMethod(ProgressBar.class, v, "setProgressInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, Integer.parseInt(text.trim())),
                    ReflectionHelpers.ClassParameter.from(boolean.class, true),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false));
        } else {
            ((EditText) v).setText(text);
        }
    }

    /** A finger sweeps across the whole view, row by row: down, moves, up. */
    public void drag(String idName) {
        View v = find(idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + describe());
        long down = SystemClock.uptimeMillis();
        int w = Math.max(1, v.getWidth()), h = Math.max(1, v.getHeight());
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int row = 0; row <= 10; row++) {
            for (int step = 0; step <= 10; step++) {
                float x = (row % 2 == 0 ? step : 10 - step) * w / 10f;
                v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, row * h / 10f, 0));
            }
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, w, h, 0));
        run(50);
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (current() != null) {
            current().onBackPressed();
        }
        run(50);
    }

    /** The Home key: the launcher comes in front and the app goes to the background. */
    public void home() {
        inFront(LAUNCHER);
        background = true;
        stopTop();
        run(50);
    }

    /** The app is opened again from the launcher: its task comes back in front, or, closed, it starts again. */
    public void open() {
        background = false;
        if (stack.isEmpty()) {
            start();
        } else {
            inFront(app.getPackageName());
            resumeTop(null);
        }
        run(50);
    }

    /** The app's process ends (its activities and its connection), and the launcher opens the app again. */
    public void restart() {
        stopTop();
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).destroy();
            // the screens' static message handlers end with the process
            try {
                ReflectionHelpers.setStaticField(stack.get(i).get().getClass(), "messageHandler", null);
            } catch (RuntimeException noSuchField) {
                // a screen without one
            }
        }
        stack.clear();
        stopped.clear();
        requests.clear();
        otherApp = null;
        background = false;
        ServerConnection.getInstance().disconnect();
        run(300);
        start();
    }

    /** The device's network goes away or comes back: its connections with it, then the connectivity broadcast. */
    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on && cm.getActiveNetworkInfo() != null) activeNetwork = cm.getActiveNetworkInfo();
        network.set(on);
        shadowOf(cm).setActiveNetworkInfo(on ? activeNetwork : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        run(50);
    }

    /**
     * The other app the user is in answers the app's request: OK or cancelled. A picture (FILE) is written where the
     * camera was asked to put it, or handed back as the picked picture.
     */
    public void result(boolean ok, String file) throws IOException {
        if (otherApp == null) throw new IllegalStateException("no other app waits to answer");
        Intent data = null;
        if (ok && file != null) {
            Uri output = otherApp.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                    Files.copy(new File(file).toPath(), out);
                }
            } else {
                data = new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile()));
            }
        }
        Request request = otherApp;
        otherApp = null;
        inFront(app.getPackageName());
        int code = ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent answer = data;
        resumeTop(() -> request.answer(code, answer));
        run(50);
    }

    /** The current activity, the ids and texts of its visible views, and any dialog showing. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        if (otherApp != null) out.append("== in another app, which answers with `result`: ").append(otherApp.intent).append('\n');
        out.append("== ").append(activity == null ? "(none)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) dump(activity.getWindow().getDecorView().findViewById(android.R.id.content), 1, out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("== dialog\n");
            dump(dialog.getWindow().getDecorView(), 1, out);
        }
        return out.toString();
    }

    /** What the user saw beside the screen since the last call: toasts, notifications, intents to other apps. */
    public String news() {
        StringBuilder out = new StringBuilder();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("== toast \"").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text")).append("\"\n");
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsSeen < posted.size(); notificationsSeen++) {
            Notification n = posted.get(notificationsSeen);
            out.append("== notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
        for (; externalSeen < external.size(); externalSeen++) out.append("== to another app: ").append(external.get(externalSeen)).append('\n');
        return out.toString();
    }

    private void dump(View view, int depth, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : null;
        if (name != null || (text != null && !text.isEmpty())) {
            for (int i = 0; i < depth; i++) out.append("  ");
            out.append(view.getClass().getSimpleName());
            if (name != null) out.append(" #").append(name);
            if (text != null && !text.isEmpty()) out.append(" \"").append(text).append('"');
            if (!view.isEnabled()) out.append(" (disabled)");
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
        }
    }

    /** getRunningTasks lists the task in front first: the app's, or the launcher's while the app is in the background. */
    private void inFront(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stopTop();
            stack.add(Robolectric.buildActivity(type, intent).setup());
            if (background) stopTop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** FLAG_ACTIVITY_REORDER_TO_FRONT: a running activity of that class comes to the top instead of a new one. */
    private boolean reorderToFront(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) return false;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(intent.getComponent().getClassName()) && !c.get().isFinishing()) {
                if (c.get() != current()) stopTop();
                stack.remove(c);
                stack.add(c);
                return true;
            }
        }
        return false;
    }

    private void follow() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        while (current() != null && shadowOf(app).getNextStartedActivity() != null) {
            // the same intent, with the request code it was started for (-1: no result asked)
            started.add(0, shadowOf(current()).getNextStartedActivityForResult());   // handed out last first
        }
        for (ShadowActivity.IntentForResult start : started) {
            Intent intent = start.intent;
            Request request = start.requestCode >= 0 ? new Request(current(), start.requestCode, intent) : null;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                if (!reorderToFront(intent)) launch(intent);
                if (request != null) requests.put(current(), request);
            } else {
                external.add(intent.toInsecureString());   // the data in full (toString hides a web address's path and query)
                if (request != null) {     // the other app is in front until it answers (result)
                    otherApp = request;
                    inFront(intent.getPackage() != null ? intent.getPackage() : "other.app");
                    stopTop();
                }
            }
        }
        List<Runnable> results = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                if (i == stack.size() - 1) stopTop();
                Request r = requests.remove(c.get());
                int code = shadowOf(c.get()).getResultCode();
                Intent data = shadowOf(c.get()).getResultIntent();
                if (r != null) results.add(() -> r.answer(code, data));
                c.destroy();
                stopped.remove(c.get());
                stack.remove(i);
            }
        }
        if (otherApp == null && !background) {
            resumeTop(() -> results.forEach(Runnable::run));
        } else {
            results.forEach(Runnable::run);
        }
    }

    private void stopTop() {
        if (!stack.isEmpty() && stopped.add(current())) stack.get(stack.size() - 1).pause().stop();
    }

    /** The activity in front, if stopped, is shown again; results for it come before it resumes, as on Android. */
    private void resumeTop(Runnable beforeResume) {
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean wasStopped = top != null && stopped.remove(top.get());
        if (wasStopped) top.restart();
        if (beforeResume != null) beforeResume.run();
        if (wasStopped) top.resume();
    }

    /** An activity's request for a result: who asked, under which code. */
    private static final class Request {
        final Activity asker;
        final int code;
        final Intent intent;

        Request(Activity asker, int code, Intent intent) {
            this.asker = asker;
            this.code = code;
            this.intent = intent;
        }

        void answer(int resultCode, Intent data) {
            if (!asker.isDestroyed()) shadowOf(asker).callOnActivityResult(code, resultCode, data);
        }
    }

    /**
     * The device's network: every connection the app opens goes through it (as a SOCKS proxy on loopback, the JVM's
     * default proxy selector), so that when it goes away its connections break and new ones fail, as on a phone.
     */
    static final class DeviceNetwork extends ProxySelector {
        private static DeviceNetwork instance;
        private final ServerSocket relay;
        private final Set<Socket> open = ConcurrentHashMap.newKeySet();
        private volatile boolean up = true;

        static synchronized DeviceNetwork install() {
            if (instance == null) {
                try {
                    instance = new DeviceNetwork();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                ProxySelector.setDefault(instance);
            }
            instance.up = true;     // a new device has its network
            return instance;
        }

        private DeviceNetwork() throws IOException {
            relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    try {
                        Socket client = relay.accept();
                        daemon(() -> connect(client));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }

        /** The app's HTTP and socket.io connections go through the relay; plain sockets (the relay's own) don't. */
        @Override
        public List<Proxy> select(URI uri) {
            return Collections.singletonList(uri.getScheme().startsWith("http") || uri.getScheme().startsWith("ws")
                    ? new Proxy(Proxy.Type.SOCKS, relay.getLocalSocketAddress()) : Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        synchronized void set(boolean on) {
            up = on;
            if (!on) for (Socket s : open) close(s);
        }

        /** SOCKS 5 without authentication, CONNECT only; refused while the network is down. */
        private void connect(Socket client) {
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                in.readByte();
                in.skipBytes(in.readUnsignedByte());           // the methods offered
                out.write(new byte[]{5, 0});
                in.readByte();
                in.readByte();
                in.readByte();
                int type = in.readUnsignedByte();
                byte[] address = new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()];
                in.readFully(address);
                int port = in.readUnsignedShort();
                Socket server = new Socket(type == 3 ? InetAddress.getByName(new String(address, StandardCharsets.US_ASCII))
                        : InetAddress.getByAddress(address), port);
                synchronized (this) {       // a connection made while the network goes down is closed with the others
                    if (!up) {
                        out.write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});   // network unreachable
                        close(server);
                        close(client);
                        return;
                    }
                    open.add(client);
                    open.add(server);
                }
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                daemon(() -> pipe(server, client));
                pipe(client, server);
            } catch (IOException e) {
                close(client);
            }
        }

        private void pipe(Socket from, Socket to) {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // the other side or the network closed it
            }
            close(from);
            close(to);
        }

        private void close(Socket s) {
            open.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r, "device-network");
            t.setDaemon(true);
            t.start();
        }
    }
}
