package com.orange.fr.cloudorange.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/**
 * The host's part of a start under Robolectric, which stands in for Android here: starts the stand-in servers,
 * launches the app from its launcher intent as the system would, starts each activity the app asks for, and lets
 * the app run until it is idle. Every process of the app shares this one JVM, so a System.exit that ends one of
 * the app's service processes is refused instead of ending the JVM.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void prepare() throws IOException {
        StandIns.start();
        if (!(System.getSecurityManager() instanceof ProcessExitGuard)) {
            System.setSecurityManager(new ProcessExitGuard());
        }
    }

    /** Launches the app from its launcher intent and returns the activity in front once it is idle. */
    public static Activity launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity front = start(launcher);
        long idleSince = System.currentTimeMillis();
        long deadline = idleSince + 60_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - idleSince < 3_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                front = start(next);
                idleSince = System.currentTimeMillis();
            }
        }
        return front;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts the screen shows, in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Refuses System.exit: in the host's one JVM it would end every process of the app, and the host. */
    private static final class ProcessExitGuard extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("System.exit(" + status + ") of an app process refused by the host");
        }
    }
}
