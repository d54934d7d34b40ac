package com.alvimex.alvimex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvimex.alvimex.auth.AuthActivity;
import com.alvimex.alvimex.auth.TVAuth;
import com.alvimex.alvimex.common.UserSetting;
import com.alvimex.alvimex.stub.StubBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test gets a fresh stand-in backend that the app is pointed at, and fresh app statics (the
 * test JVM keeps them between tests, a new app process would not).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String PHONE = "9876543210";
    public static final String PASSWORD = "secret1";
    public static final String OTHER_PHONE = "9123456780";
    public static final String OTHER_PASSWORD = "secret2";

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final AtomicInteger pending = new AtomicInteger();
    protected StubBackend backend;
    private final List<HttpServer> servers = new ArrayList<>();
    /** The bodies of the requests that {@link #serve} answered, in order. */
    protected final List<byte[]> served = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        clear(UserSetting.class, null, "mSharedPreferences");
        clear(UserSetting.class, null, "mPrefsEditor");
        clear(TVAuth.class, TVAuth.sharedInstance(), "activeSession");
        backend = StubBackend.start(0);
        TVAuth.sharedInstance().setRestApiUrl(backend.baseUrl());
        TVAuth.sharedInstance().setAdsJsonUrl(backend.adsJsonUrl());
        // Counts the app's background requests, so that settle() knows when they are all done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pending.incrementAndGet();
            POOL.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopBackend() {
        settle();
        backend.stop();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A server on this machine that answers every request with this status and body; gives its URL. */
    protected String serve(int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                request.write(b);
            }
            served.add(request.toByteArray());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void clear(Class<?> owner, Object instance, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(instance, null);
    }

    /** Lets every background request finish and runs what each posts to the main thread. */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("requests did not finish");
    }

    /** Logs in through the login screen, as a user does. */
    protected void logIn(String phone, String password) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.number_et)).setText(phone);
        ((EditText) auth.findViewById(R.id.password_et)).setText(password);
        auth.findViewById(R.id.send_button).performClick();
        settle();
        assertTrue(TVAuth.hasValidSession());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the screen that the activity started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The texts a RecyclerView shows, row by row (each row's TextViews joined by "|"). */
    public static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? "|" : "").append(child);
                }
            }
        }
        return text.toString();
    }

    /** The action bar's menu (AppCompat keeps it on its own Toolbar). */
    protected static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }
}
