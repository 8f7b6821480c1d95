package com.elrira;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AppUtils;
import app.volley.VolleyManager;
import pay.db.PayPointDatabase;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;
import standin.StripeStandIn;

/** Shared set-up: the stand-in server, a fresh process state per test, and a stored connected account. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startStandIn() {
        StripeStandIn.start();
    }

    /** Each test is a new install: the app's process-wide statics start empty again. */
    @Before
    public void freshProcess() {
        PrefsHelper.preferences = null;
        new PrefsHelper(RuntimeEnvironment.getApplication());
        // A host with an accessibility service on: snackbars show and hide at once instead of animating.
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(new AccessibilityServiceInfo()));
        VolleyManager.instance = null;
        AppUtils.cartItems.clear();
        AppUtils.fromCart = false;
        AppUtils.showDueDate = false;
        AppUtils.hideDueDate = false;
        AppUtils.currencyChanged = false;
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; network answers arrive from Volley's and the SDK's threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("condition not reached in 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the newest Snackbar in the activity's window, or null. */
    protected static String snackbar(Activity activity) {
        return snackbar(activity.getWindow().getDecorView());
    }

    private static String snackbar(View view) {
        String found = view.getId() == com.google.android.material.R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = snackbar(((ViewGroup) view).getChildAt(i));
            found = inner != null ? inner : found;
        }
        return found;
    }

    /** Connects the run's default merchant at the stand-in (the same account in every test of the run); see below. */
    protected static StripeAccount connectAccount() throws Exception {
        return connectAccount(null);
    }

    /** Connects an account at the stand-in (OAuth code, token, account) and stores it as the connect screen does; a new e-mail gives a new account. */
    protected static StripeAccount connectAccount(String email) throws Exception {
        HttpsURLConnection authorize = (HttpsURLConnection) new URL("https://connect.stripe.com/oauth/authorize?response_type=code&client_id="
                + System.getenv("STRIPE_CLIENT_ID") + "&scope=read_write" + (email == null ? "" : "&stripe_user%5Bemail%5D=" + email)).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String redirect = authorize.getHeaderField("Location");
        String code = AppUtils.parseQuery(redirect.substring(redirect.indexOf('?') + 1)).get("code");
        JSONObject token = new JSONObject(call("POST", "https://connect.stripe.com/oauth/token", null,
                new JSONObject().put("grant_type", "authorization_code").put("code", code)
                        .put("client_secret", System.getenv("STRIPE_SECRET_KEY")).toString()));
        String accountId = token.getString("stripe_user_id");
        String accessToken = token.getString("access_token");
        JSONObject account = new JSONObject(call("GET", "https://api.stripe.com/v1/accounts/" + accountId, accessToken, null));
        StripeAccount stored = new StripeAccount(accountId, account.getJSONObject("business_profile").getString("name"), "",
                "", accessToken, "", token.getString("stripe_publishable_key"), "", account.getString("default_currency"), true);
        new PayPointDatabase(RuntimeEnvironment.getApplication()).insertUser(stored);
        PrefsHelper.putString("account_id", accountId);
        return stored;
    }

    /** Calls the stand-in as the account (form or JSON body) and returns the body; fails on an error status. */
    protected static String call(String method, String url, String accessToken, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        if (status >= 400) {
            fail(method + " " + url + " -> " + status + " " + text);
        }
        return text;
    }
}
