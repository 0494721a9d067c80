package com.velveza.callbreakmultiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part under Robolectric: starts the launcher activity, runs the main looper in real time while the network
 * works, starts the activities the app asks for and finishes those it finishes, and acts on views as a touchscreen would.
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<String> external = new ArrayList<>();

    public Activity start() {
        // the user accepts the permissions the app asks for at start
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // as on a device, getRunningTasks lists the app's own task, with the app in front
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "SplashScreen");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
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

    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (id != 0 && dialog != null && dialog.isShowing()) {
            View v = dialog.getWindow().getDecorView().findViewById(id);
            if (v != null) return v;
        }
        return id == 0 || current() == null ? null : current().getWindow().getDecorView().findViewById(id);
    }

    public void click(String idName) {
        View v = find(idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + describe());
        v.performClick();
        run(50);
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (current() != null) {
            current().onBackPressed();
        }
        run(50);
    }

    /** The current activity, the ids and texts of its visible views, and any dialog showing. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("== ").append(activity == null ? "(none)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) dump(activity.getWindow().getDecorView().findViewById(android.R.id.content), 1, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog\n");
            dump(dialog.getWindow().getDecorView(), 1, out);
        }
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
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
        }
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void follow() {
        Intent next;
        List<Intent> started = new ArrayList<>();
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, next);   // Robolectric hands the started intents out last first
        }
        for (Intent intent : started) {
            next = intent;
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next);
            } else {
                external.add(String.valueOf(next));
            }
        }
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                topGone |= top;
                if (top) c.pause().stop();
                c.destroy();
                stack.remove(i);
            }
        }
        if (topGone && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
    }
}
