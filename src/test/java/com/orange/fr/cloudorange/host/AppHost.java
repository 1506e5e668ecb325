package com.orange.fr.cloudorange.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.UniversFragmentActivity;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.messaging.BroadcastHandler;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicObserver;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.services.manager.ServiceManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.StandIns;

/**
 * The host's part of a start under Robolectric, which stands in for Android here: starts the stand-in servers,
 * launches the app from its launcher intent as the system would, starts each activity the app asks for, and lets
 * the app run until it is idle. Every process of the app shares this one JVM, so a System.exit that ends one of
 * the app's service processes is refused instead of ending the JVM.
 */
public final class AppHost {

    /** ServiceMessageHandler's log-to-file switch. */
    private static final int LOG_INTO_FILE = 101;

    private AppHost() {
    }

    public static void prepare() throws IOException {
        StandIns.start();
        if (!(System.getSecurityManager() instanceof ProcessExitGuard)) {
            System.setSecurityManager(new ProcessExitGuard());
        }
        // Robolectric keeps the app's singletons from one test to the next, the message broadcaster among them: the
        // screens of an earlier test, whose process a device would have ended, no longer follow its messages (the
        // folder browses they ask for on them would take the place of this test's screens').
        TopicBroadcaster broadcaster = TopicBroadcaster.getInstance();
        synchronized (broadcaster) {
            for (List<TopicObserver> observers : ReflectionHelpers.<Map<String, List<TopicObserver>>>getField(broadcaster, "observers").values()) {
                observers.removeIf(AppHost::ofAnEarlierProcess);
            }
        }
    }

    private static boolean ofAnEarlierProcess(TopicObserver observer) {
        Activity screen = observer instanceof Activity ? (Activity) observer
                : observer instanceof Fragment ? ((Fragment) observer).getActivity() : null;
        return screen != null && screen.getApplication() != RuntimeEnvironment.getApplication();
    }

    /** Launches the app from its launcher intent and returns the activity in front once it is idle. */
    public static Activity launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity front = start(launcher);
        // Robolectric records what the launched activity starts; the host starts it as the system would.
        long idleSince = System.currentTimeMillis();
        long deadline = idleSince + 60_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - idleSince < 3_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            Intent next = shadowOf(application).getNextStartedActivity();
            // As on a device, only an activity that is installed starts (another app's is not here).
            if (next != null && application.getPackageManager().resolveActivity(next, 0) != null) {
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

    /**
     * Creates one of the app's Messenger services (on a device: in its own process) and hands its binder to
     * whoever binds it. A client's BroadcastHandler, which on a device carries the service process's broadcasts
     * over to the app's process, is not handed on: here both share one TopicBroadcaster, whose observers already
     * get every message, and a relay to itself would repeat each message without end. Nor is the log-to-file switch
     * (ServiceMessageHandler's message 101): the service passes it on to the managers of its process, which here are
     * the app's own, bound to the service, so it would come back without end.
     */
    public static <T extends Service> T serveBinding(Class<T> type) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, type);
        T service = Robolectric.buildService(type, intent).create().get();
        Messenger target = new Messenger(service.onBind(intent));
        IBinder binder = new IMessenger.Stub() {
            @Override
            public void send(Message message) throws RemoteException {
                if (RuntimeEnvironment.getApplication() != application) {
                    // Robolectric keeps static state from one test to the next: a service manager may still hold the
                    // binder of an earlier test's service, whose process a device would have ended.
                    throw new DeadObjectException();
                }
                if (message.what == LOG_INTO_FILE) {
                    return;
                }
                if (message.replyTo != null && handlerOf(message.replyTo) instanceof BroadcastHandler) {
                    message.replyTo = null;
                }
                target.send(message);
            }
        };
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, type), binder);
        // A manager that an earlier test's work bound to this application before its binder was served got none
        // (Robolectric answers such a bind with a null binder, where a device starts the service): it binds again.
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceManager<?> manager : ReflectionHelpers.<List<ServiceManager<?>>>getStaticField(ServiceManager.class, "instances")) {
            Messenger messenger = ReflectionHelpers.getField(manager, "messenger");
            if (manager.getServiceClass() == type && messenger != null && ReflectionHelpers.getField(messenger, "mTarget") == null) {
                ReflectionHelpers.setField(manager, "connected", false);
                ReflectionHelpers.setField(manager, "messenger", null);
            }
        }
        return service;
    }

    /** The handler a Messenger of this process delivers to. */
    private static Handler handlerOf(Messenger messenger) {
        Object impl = IMessenger.Stub.asInterface(messenger.getBinder());
        for (Field field : impl.getClass().getDeclaredFields()) {
            if (Handler.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return (Handler) field.get(impl);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The cache provider's settings for a folder's rows as the cache holds them, sorted as the tree lists them. */
    public static BrowseSettings localListing() {
        BrowseSettings settings = new BrowseSettings();
        settings.setSelectionType(NodeKind.Both);
        settings.setBrowseLocal(true);
        settings.setBrowseBackend(false);
        SortManager.applyToCacheProvider(settings, UniverseView.UniverseTreeView);
        return settings;
    }

    /** The sign-on stand-in's account: login (ulo), password, uid. */
    public static Properties account() throws IOException {
        Properties account = new Properties();
        try (InputStream in = new FileInputStream("stubs/standin/usso-account.properties")) {
            account.load(in);
        }
        return account;
    }

    /** Signed in as the login screen leaves it: the sign-on cookie, the account status, the user saved and remembered. */
    public static void signIn(Properties account) throws Exception {
        inBackground(() -> {
            assertEquals(SessionManager.CookieResult.OK,
                    SessionManager.getInstance().askExplicitWassupCookie(account.getProperty("ulo"), account.getProperty("password")));
            return UserJourneyManager.getInstance().fetchUserStatus();
        });
        SessionManager.getInstance().saveCurrentUser(account.getProperty("ulo"), true, false);
    }

    /** Lets the app run (main looper and background threads) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /** Runs work off the main thread, as the app's tasks do, while the main looper keeps running. */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        Future<T> result = Executors.newSingleThreadExecutor().submit(work);
        await(result::isDone);
        return result.get();
    }

    /** The texts the screen shows, in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * The cloud tree opened on a folder, as the app opens one: the menu item clicked, the named rows ticked, the
     * selection validated with the action bar's check button.
     */
    public static UniversFragmentActivity select(String folderId, int menuItem, String... names) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UniversFragmentActivity.class)
                .putExtra("BundleCurrentTab", "univers.treeViewCloud").putExtra("BundleIdFolder", folderId);
        UniversFragmentActivity tree = Robolectric.buildActivity(UniversFragmentActivity.class, intent).setup().get();
        validate(tree, menuItem, names);
        return tree;
    }

    /** In a list screen: the menu item clicked, the named rows ticked, the selection validated. */
    public static void validate(Activity activity, int menuItem, String... names) throws Exception {
        await(() -> visibleTexts(activity).containsAll(Arrays.asList(names)));
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        for (String name : names) {
            tapRow(activity, name);
        }
        activity.findViewById(R.id.action_mode_close_button).performClick();
        idle();
    }

    /**
     * The screen left for the next one, as a device pauses it: it no longer follows the app's messages (a folder
     * browse it would ask for on them takes the place of the next screen's).
     */
    public static void leave(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps the list row that shows the text, as a finger on the screen would (in a selection: ticks it). */
    public static void tapRow(Activity activity, String text) {
        View row = row(activity, text);
        assertTrue(text + " not shown", row != null);
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The list row (or grid cell) that shows the text, or null. */
    public static View row(Activity activity, String text) {
        View view = shown(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof AbsListView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** The visible text view that shows the text, or null. */
    public static View shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (frame.getClassName().startsWith("org.apache.maven.surefire.")) {
                    // the test runner ends the JVM once the tests are done
                    return;
                }
            }
            throw new SecurityException("System.exit(" + status + ") of an app process refused by the host");
        }
    }
}
