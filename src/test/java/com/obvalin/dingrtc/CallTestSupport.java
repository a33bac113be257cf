package com.obvalin.dingrtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts call pages as a host app would, and serves a recording call server on 127.0.0.1. */
abstract class CallTestSupport {

    private static int sChannel;

    protected final String channel = "ch" + (++sChannel);

    protected Application app;

    protected HttpServer server;

    /** "METHOD path accessToken" of each request the server got. */
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** What GET /rtc/call/{id} answers. */
    protected volatile String status = "RINGING";

    protected String buyerBase;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + ex.getRequestHeaders().getFirst("accessToken"));
            byte[] body = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        buyerBase = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The Intent of a caller in this test's channel; pairs of extras override or add. */
    protected Intent intent(String... extras) {
        Intent i = new Intent(app, DingRtcCallActivity.class)
                .putExtra(DingRtcCallActivity.EXTRA_APP_ID, "app")
                .putExtra(DingRtcCallActivity.EXTRA_CHANNEL_ID, channel)
                .putExtra(DingRtcCallActivity.EXTRA_USER_ID, "u1")
                .putExtra(DingRtcCallActivity.EXTRA_TOKEN, "tok");
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    /** The same, with the call server's callId, accessToken and buyerBase. */
    protected Intent serverIntent(String... extras) {
        String[] all = Arrays.copyOf(new String[] {DingRtcCallActivity.EXTRA_CALL_ID, "c1",
            DingRtcCallActivity.EXTRA_ACCESS_TOKEN, "at", DingRtcCallActivity.EXTRA_BUYER_BASE, buyerBase},
                6 + extras.length);
        System.arraycopy(extras, 0, all, 6, extras.length);
        return intent(all);
    }

    /** The controller of the page that {@link #start} started last. */
    protected ActivityController<DingRtcCallActivity> controller;

    protected DingRtcCallActivity start(Intent intent) {
        controller = Robolectric.buildActivity(DingRtcCallActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the page and waits until it is in the call, its timer running. */
    protected DingRtcCallActivity joined(Intent intent) {
        DingRtcCallActivity a = start(intent);
        advance(300);
        await(() -> text(a, "ding_rtc_status").matches("\\d\\d:\\d\\d"));
        return a;
    }

    /** Runs the main looper's tasks that fall due within the next {@code ms}. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper, its clock going five times as fast as the real one, until the page's
     * other threads have made {@code done} true.
     */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            advance(50);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(DingRtcCallActivity a, String name) {
        return (T) a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    protected static String text(DingRtcCallActivity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    protected static boolean shown(DingRtcCallActivity a, String name) {
        return view(a, name).getVisibility() == View.VISIBLE;
    }

    /** How many requests the call server got that start with {@code methodAndPath}. */
    protected long count(String methodAndPath) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(methodAndPath)).count();
        }
    }

    /** Action and callId of each broadcast sent so far. */
    protected List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .map(b -> b.getAction() + " " + b.getStringExtra(DingRtcCallActivity.EXTRA_CALL_ID))
                .collect(Collectors.toList());
    }
}
