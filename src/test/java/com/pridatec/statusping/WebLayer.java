/*
 * Runs the Capacitor bridge without a browser. One shadow supplies the service-worker controller
 * the bridge asks for, and another records every script the WebView is told to evaluate. send
 * posts a message to the androidBridge interface and waits until the bridge's plugin thread has
 * handled it. replies then idles the main looper and pulls the fromNative payloads out of the
 * recorded scripts. The recorded list is static and shared, so start and replies clear it, and
 * replies must follow send for a call's answers to be collected.
 */
package com.pridatec.statusping;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs MainActivity under Robolectric, posts each line of the file -Dcalls as the web layer
 * does, prints the replies and the activities started, then closes the app. Tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayer {
    /**
     * Every plugin reply arrives as a script of this form; replies cuts off this prefix and the
     * last character, so "window.Capacitor.fromNative({...})" leaves "{...}".
     */
    private static final String REPLY = "window.Capacitor.fromNative(";
    /**
     * Static, so callbackIds stay unique across every send in one JVM run, even across tests.
     */
    private static int callbacks;

    /** Capacitor's bridge asks for a ServiceWorkerController, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation protected static ServiceWorkerController getInstance() {
            // Each call builds a new controller that has no settings and ignores the client it is
            // given.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** Keeps every script that Capacitor evaluates, so that no reply is missed. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The ShadowWebView implementation still runs first, so recording the script changes
            // nothing else it does.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    /** Starts MainActivity as Android does, on a host with a current WebView. */
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Scripts left from an earlier app would otherwise be read as replies to the first call.
        HostWebView.scripts.clear();
        // setup runs create, start, postCreate and resume, so the bridge and its plugins exist
        // once this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a message to the androidBridge interface and waits for the plugin's thread. */
    static void send(Bridge bridge, JSONObject message) throws Exception {
        // A callbackId the caller set is kept; otherwise the counter supplies the next one.
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(++callbacks));
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        CountDownLatch done = new CountDownLatch(1);
        // The bridge runs queued tasks in order on its own thread. So this countdown, queued after
        // the message, fires only once the plugin method has returned, and whatever that method
        // posted to the main looper is then waiting for replies.
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Runs what is due on the main looper and takes the replies sent since the last call. */
    static List<String> replies() {
        // Idling first runs main-thread work such as the stub store's callbacks and any reply
        // scripts posted there, before the scripts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> replies = new ArrayList<>();
        for (String script : HostWebView.scripts) {
            if (script.startsWith(REPLY)) replies.add(script.substring(REPLY.length(), script.length() - 1));
        }
        // Clearing here means each call sees only the replies produced since the previous one.
        HostWebView.scripts.clear();
        return replies;
    }

    @Test public void run() throws Exception {
        ActivityController<MainActivity> app = start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped; every other line must be one whole message object.
            if (line.isBlank()) continue;
            send(app.get().getBridge(), new JSONObject(line));
            print(replies(), app.get());
        }
        app.pause().stop().destroy();
        // Destroying the app can answer calls that are still open, so replies and started
        // activities are printed once more.
        print(replies(), app.get());
    }

    private static void print(List<String> replies, MainActivity activity) {
        for (String reply : replies) System.out.println(reply);
        // Drains every activity started since the last print, one intent per line, until
        // Robolectric reports none left.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
        }
    }
}
