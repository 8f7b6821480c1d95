/*
 * Connects a merchant's Stripe account through OAuth in an embedded WebView, then stores the
 * account locally and registers it with the app's server. A click on the connect image or the
 * sign-up text loads the authorize page, and StripeWebViewClient catches the redirect that starts
 * with redirectPrefix and passes its query to handleRedirectParams. From there each step starts
 * the next from a Volley callback: exchangeAuthCode trades the code for tokens, loadStripeAccount
 * fetches the account details, saveAccountWithLogo resolves the logo when the icon is a file id,
 * and registerAccount posts the account with the device token and then opens MainActivity. Failed
 * requests to the token, account and registration endpoints call showConnectError so the connect
 * screen shows again.
 */
package com.elrira;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;

import androidx.appcompat.app.AppCompatActivity;

import app.common.AppUtils;
import pay.db.PayPointDatabase;
import pay.model.StripeAccount;
import app.volley.VolleyManager;
import pay.prefs.PrefsHelper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountActivity extends AppCompatActivity {
    /**
     * Base authorize URL that ends in "client_id=", so the click handlers append the client id and
     * then the scope and landing parameters.
     */
    private static final String STRIPE_URL = "https://connect.stripe.com/oauth/authorize?response_type=code&client_id=";
    public WebView webView;
    /**
     * Any navigation whose URL starts with this prefix is treated as the OAuth redirect and never
     * loaded in the WebView.
     */
    public String redirectPrefix = "https://www.merchant-app.example";
    /**
     * Supplies the OAuth client id and the key sent as client_secret. Its methods are only called
     * after the static block has loaded the native library.
     */
    public NativeItemKeys itemKeys;
    public ImageView stripeImage;
    public TextView signUpView;
    public ProgressBar progressBar;
    /**
     * Container of the connect screen. It is hidden while a redirect is being processed and shown
     * again by showConnectError.
     */
    public LinearLayout mainView;

    static {
        // Runs once, when the class is initialized, so the NativeItemKeys library is loaded before
        // onCreate creates the NativeItemKeys object.
        System.loadLibrary("NativeItemKeys");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch while a view has focus hides the soft keyboard and clears that focus. The
        // event is then still passed on, so normal touch handling is kept.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // While the Stripe page is showing, Back closes the WebView instead of the activity.
        // Loading about:blank first drops the half-finished OAuth page, so reopening starts clean.
        if (webView.getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            webView.loadUrl("about:blank");
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_account);
        getSupportActionBar().hide();
        this.itemKeys = new NativeItemKeys();
        stripeImage = findViewById(R.id.ivConnectStripe);
        webView = findViewById(R.id.webview);
        signUpView = findViewById(R.id.tvSignUpAccount);
        this.progressBar = findViewById(R.id.prgLoader);
        mainView = findViewById(R.id.llMainView);
        // Hardware acceleration is requested for the window, and the WebView is later also given a
        // hardware layer.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Starts the Stripe login page. The sign-up handler below does the same with
        // stripe_landing=register. Both do nothing when AppUtils.checkInternet reports no
        // connection.
        stripeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.checkInternet(AddAccountActivity.this)) {
                    return;
                }

                // The WebView becomes visible before loading starts, so onBackPressed can close
                // it, and the progress bar stays up until StripeWebViewClient.onPageFinished hides
                // it.
                webView.setVisibility(View.VISIBLE);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                String url = STRIPE_URL + itemKeys.getClientId() + "&scope=read_write&stripe_landing=login";
                // A new StripeWebViewClient is set on each click. Without it the redirect would
                // not be intercepted and the code would never reach handleRedirectParams.
                webView.setWebViewClient(new StripeWebViewClient());
                webView.setWebChromeClient(new ProgressChromeClient());
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                WebSettings webSettings = webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webSettings.setJavaScriptEnabled(true); // enable javascript
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                webView.loadUrl(url);
            }
        });

        signUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.checkInternet(AddAccountActivity.this)) {
                    return;
                }

                webView.setVisibility(View.VISIBLE);
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                String url = STRIPE_URL + itemKeys.getClientId() + "&scope=read_write&stripe_landing=register";
                webView.setWebViewClient(new StripeWebViewClient());
                webView.setWebChromeClient(new ProgressChromeClient());
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                WebSettings webSettings = webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webSettings.setJavaScriptEnabled(true); // enable javascript
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                webView.loadUrl(url);
            }
        });

        // Clears every WebView cookie so each connect begins without an earlier Stripe session.
        // API 22 and later use removeAllCookies and flush; older releases go through
        // CookieSyncManager. Any exception is only printed, so the screen still opens.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Firebase token arrives asynchronously. The synchronous copy from the "ah_firebase"
        // preferences below is written first, and a successful callback later overwrites
        // DEVICE_TOKEN with the fresh token. A failed task leaves whatever value is already
        // stored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                // Get new Instance ID token
                String mRegId = task.getResult().getToken();
                // save regId
                PrefsHelper.putString("DEVICE_TOKEN", mRegId);
            }
        });

        // A missing or empty regId is skipped, so a stored DEVICE_TOKEN is never overwritten with
        // an empty value here.
        String regId = getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null);
        // save regId
        if (!TextUtils.isEmpty(regId)) {
            PrefsHelper.putString("DEVICE_TOKEN", regId);
        }
    }

    /**
     * Receives the parsed redirect query and uses only its "code" entry. If the entry is missing,
     * code is null, and org.json's put with a null value removes the key, so the token request
     * goes out without a code.
     */
    public final void handleRedirectParams(final Map<String, String> params) {
        // runOnUiThread runs the exchange at once when called on the UI thread and posts it
        // otherwise, so the request always starts from the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String code = params.get("code");
                exchangeAuthCode(code);
            }
        });
    }

    /**
     * Posts the authorization code as a JSON body to the Stripe token endpoint. getBody and
     * getBodyContentType replace Volley's default form encoding with UTF-8 JSON.
     */
    public void exchangeAuthCode(final String code) {
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        JSONObject jsonRoot = new JSONObject();
        try {
            jsonRoot.put("grant_type", "authorization_code");
            jsonRoot.put("code", code);
            jsonRoot.put("client_secret", itemKeys.getSkLiveKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String requestBody = jsonRoot.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://connect.stripe.com/oauth/token", new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                String s = (String) response;
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    // getString throws when a key is absent. A response without any of these four
                    // keys ends in the catch, so no account is stored and nothing further happens.
                    String accessToken = jsonObj.getString("access_token");
                    String stripeUserId = jsonObj.getString("stripe_user_id");
                    jsonObj.getString("refresh_token");
                    String stripePublishableKey = jsonObj.getString("stripe_publishable_key");
                    Context context = AddAccountActivity.this;
                    // PrefsHelper.preferences may not be initialized yet, so it is set to this
                    // package's private preferences before putString uses it.
                    if (PrefsHelper.preferences == null) {
                        PrefsHelper.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    }
                    PrefsHelper.putString("account_id", stripeUserId);
                    // Only live credentials come from this exchange, so both test values are
                    // passed as empty strings.
                    loadStripeAccount(stripeUserId, accessToken, "", stripePublishableKey, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error toast is shown before the response is examined. Only a ServerError
                // that carries a network response has a body to decode, using the charset from its
                // headers.
                showConnectError();
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        new JSONObject(responseBody);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Fetches the account with a GET authorized by the new access token, then stores it in one of
     * two ways. A settings.branding.icon that starts with "http" is used directly as the logo URL.
     * Any other value is handed to saveAccountWithLogo as a file id.
     */
    public void loadStripeAccount(final String accountId, final String accessToken, final String testAccessToken, final String publishableKey, final String testPublishableKey) {
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        String getAccountDetailsUrl = "https://api.stripe.com/v1/accounts/" + accountId;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, getAccountDetailsUrl, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                String s = (String) response;
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    String accountId = jsonObj.getString("id");
                    String name = "";
                    // The name and the branding values stay "" when their sections are absent.
                    // Inside "settings", getJSONObject throws if "branding" or "dashboard" is
                    // missing, which ends in the catch and shows the connect error.
                    if (jsonObj.has("business_profile")) {
                        JSONObject businessProfileJson = jsonObj.getJSONObject("business_profile");
                        if (businessProfileJson != null) {
                            name = businessProfileJson.getString("name");
                        }
                    }
                    String fileUrl = "";
                    String nameSetting = "";
                    if (jsonObj.has("settings")) {
                        JSONObject settingsJson = jsonObj.getJSONObject("settings");
                        if (settingsJson != null) {
                            JSONObject brandingJson = settingsJson.getJSONObject("branding");
                            if (brandingJson != null) {
                                fileUrl = brandingJson.getString("icon");
                            }
                            JSONObject dashboardJson = settingsJson.getJSONObject("dashboard");
                            if (dashboardJson != null) {
                                nameSetting = dashboardJson.getString("display_name");
                            }
                        }
                    }
                    String fileId = fileUrl;
                    String displayName = nameSetting;
                    String defaultCurrency = jsonObj.getString("default_currency");
                    AppUtils.isBlank(defaultCurrency).booleanValue();
                    if (fileUrl.startsWith("http")) {
                        PayPointDatabase accountDatabase = new PayPointDatabase(AddAccountActivity.this);
                        StripeAccount account = new StripeAccount(accountId, name, fileUrl, nameSetting, accessToken, testAccessToken, publishableKey, testPublishableKey, defaultCurrency, true);
                        // An account that is already stored keeps its notificationVibrate setting
                        // from the stored row. Every other field is replaced by the fresh values.
                        if (accountDatabase.userExists(accountId)) {
                            account.notificationVibrate = accountDatabase.loadUser(accountId).notificationVibrate;
                            accountDatabase.updateUser(account);
                        } else {
                            accountDatabase.insertUser(account);
                        }
                        registerAccount(accountId, name, nameSetting);
                    } else {
                        saveAccountWithLogo(fileId, accountId, name, displayName, accessToken, testAccessToken, publishableKey, testPublishableKey, defaultCurrency);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showConnectError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showConnectError();
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        new JSONObject(responseBody);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                Context context = AddAccountActivity.this;
                if (PrefsHelper.preferences == null) {
                    PrefsHelper.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                }
                params.put("Authorization", "Bearer " + accessToken);
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                // An empty parameter map, because this GET request carries no body.
                return new HashMap<String, String>();
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Stores the account with a logo URL resolved from a Stripe file id, then registers it. A
     * blank id saves at once with an empty logo. Otherwise the file object is fetched, and even a
     * failed fetch still saves the account with an empty logo.
     */
    public void saveAccountWithLogo(String fileId, final String accountId, final String accountName, final String displayName, final String accessToken, final String testAccessToken, final String publishableKey, final String testPublishableKey, final String defaultCurrency) {
        if (AppUtils.isBlank(fileId)) {
            PayPointDatabase accountDatabase = new PayPointDatabase(AddAccountActivity.this);
            StripeAccount account = new StripeAccount(accountId, accountName, "", displayName, accessToken, testAccessToken, publishableKey, testPublishableKey, defaultCurrency, true);
            if (accountDatabase.userExists(accountId)) {
                account.notificationVibrate = accountDatabase.loadUser(accountId).notificationVibrate;
                accountDatabase.updateUser(account);
            } else {
                accountDatabase.insertUser(account);
            }
            registerAccount(accountId, accountName, displayName);
        } else {
            RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
            String getLogoUrl = "https://files.stripe.com/v1/files/" + fileId;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, getLogoUrl, new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    String s = (String) response;
                    String url = "";
                    JSONObject jsonObj;
                    try {
                        // A response that is not JSON returns here, before anything is saved, so
                        // this path neither stores nor registers the account.
                        jsonObj = new JSONObject(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // The first entry in links.data with a non-blank "url" wins. If none has
                        // one, the file's own top-level "url" is used, and if that is blank too
                        // the logo stays "".
                        if (jsonObj.has("links")) {
                            JSONObject jsonObjLinks = jsonObj.getJSONObject("links");
                            if (jsonObjLinks.has("data")) {
                                JSONArray linksData = jsonObjLinks.getJSONArray("data");
                                if (linksData != null && linksData.length() != 0) {
                                    for (int i = 0; i < linksData.length(); i++) {
                                        JSONObject linkData = linksData.getJSONObject(i);
                                        if (linkData != null && linkData.has("url") && !AppUtils.isBlank(linkData.getString("url"))) {
                                            url = linkData.getString("url");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (AppUtils.isBlank(url)) {
                            if (jsonObj.has("url") && !AppUtils.isBlank(jsonObj.getString("url"))) {
                                url = jsonObj.getString("url");
                            }
                        }
                    } catch (Exception e) {
                        // the account is still saved, with whatever logo url was found
                        e.printStackTrace();
                    }

                    try {
                        PayPointDatabase accountDatabase = new PayPointDatabase(AddAccountActivity.this);
                        StripeAccount account = new StripeAccount(accountId, accountName, url, displayName, accessToken, testAccessToken, publishableKey, testPublishableKey, defaultCurrency, true);
                        if (accountDatabase.userExists(accountId)) {
                            account.notificationVibrate = accountDatabase.loadUser(accountId).notificationVibrate;
                            accountDatabase.updateUser(account);
                        } else {
                            accountDatabase.insertUser(account);
                        }
                        registerAccount(accountId, accountName, displayName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed logo request still saves and registers the account with an empty
                    // logo, so the connect flow finishes without a logo.
                    PayPointDatabase accountDatabase = new PayPointDatabase(AddAccountActivity.this);
                    StripeAccount account = new StripeAccount(accountId, accountName, "", displayName, accessToken, testAccessToken, publishableKey, testPublishableKey, defaultCurrency, true);
                    if (accountDatabase.userExists(accountId)) {
                        account.notificationVibrate = accountDatabase.loadUser(accountId).notificationVibrate;
                        accountDatabase.updateUser(account);
                    } else {
                        accountDatabase.insertUser(account);
                    }
                    registerAccount(accountId, accountName, displayName);

                    NetworkResponse response = error.networkResponse;
                    if (error instanceof ServerError && response != null) {
                        try {
                            String responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            new JSONObject(responseBody);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("Stripe-Version", "2020-03-02");
                    return params;
                }

                @Override
                public Map<String, String> getParams() {
                    return new HashMap<String, String>();
                }
            };
            queue.add(stringRequest);
        }
    }

    // A failed step of the connect flow shows the connect screen again with a message.
    public final void showConnectError() {
        // Makes the connect screen visible again, since the redirect handler hid it before the
        // token exchange.
        mainView.setVisibility(View.VISIBLE);
        Toast.makeText(this, getString(R.string.some_thing_went_wrong_please_try_again_later), Toast.LENGTH_LONG).show();
    }

    /**
     * Watches WebView navigation for the OAuth redirect. There are two overloads: the String
     * version is called on older Android releases, and the WebResourceRequest version is called on
     * API 24 and later. Both use the same logic.
     */
    public class StripeWebViewClient extends WebViewClient {

        public StripeWebViewClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the progress bar when a page finishes. shouldOverrideUrlLoading shows it again
            // for each navigation it lets through.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(redirectPrefix)) {
                String result = "";
                // Strips the prefix and "/?" to leave only the query string. For example, prefix +
                // "/?code=ac_1&scope=read_write" becomes "code=ac_1&scope=read_write", which is
                // then passed to AppUtils.parseQuery.
                result = url.replace(redirectPrefix + "/?", "");

                if (!AppUtils.isBlank(result) && result.contains("code")) {
                    Map<String, String> auth = AppUtils.parseQuery(result);
                    if (webView != null)
                        webView.setVisibility(View.GONE);
                    // The WebView is hidden even when the redirect URL contains "error". Only a
                    // URL without "error" hides the main view and starts the token exchange, so
                    // the connect screen stays available after a denial.
                    if (!url.contains("error")) {
                        if (mainView != null)
                            mainView.setVisibility(View.GONE);
                        handleRedirectParams(auth);
                    }
                }
                // Returning true stops the WebView from loading the redirect URL itself. Returning
                // false below lets Stripe's own pages load normally.
                return true;
            }
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest resourceRequest) {
            String url = resourceRequest.getUrl().toString();
            if (url.startsWith(redirectPrefix)) {
                String result = "";
                result = url.replace(redirectPrefix + "/?", "");

                if (!AppUtils.isBlank(result) && result.contains("code")) {
                    Map<String, String> auth = AppUtils.parseQuery(result);
                    if (webView != null)
                        webView.setVisibility(View.GONE);
                    if (!url.contains("error")) {
                        if (mainView != null)
                            mainView.setVisibility(View.GONE);
                        handleRedirectParams(auth);
                    }
                }
                return true;
            }
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Set on the WebView with an empty onProgressChanged. The progress bar is driven by
     * StripeWebViewClient instead.
     */
    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
        }
    }

    /**
     * Posts the account and this device's token to the app's server as JSON. DEVICE_TOKEN defaults
     * to "" when no token was saved. A successful reply that parses as JSON opens MainActivity and
     * finishes this activity. A reply that does not parse only prints the error and leaves the
     * hidden screen as it is.
     */
    public final void registerAccount(final String accountId, final String accountName, final String displayName) {
        String regid = PrefsHelper.getString("DEVICE_TOKEN", "");
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        JSONObject jsonRoot = new JSONObject();
        try {
            jsonRoot.put("function", "account_add");
            jsonRoot.put("account_id", accountId);
            jsonRoot.put("version", "1");
            // The display name is preferred over the business name. For example, displayName ""
            // and accountName "Shop" send account_name "Shop". displayName must not be null, and
            // in the shown callers it starts as "".
            if (!displayName.equals(""))
                jsonRoot.put("account_name", displayName);
            else
                jsonRoot.put("account_name", accountName);
            jsonRoot.put("device_token", regid);
            // device_type is always sent as the fixed value "0".
            jsonRoot.put("device_type", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String requestBody = jsonRoot.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.merchant-app.example/app/account.php", new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                String s = (String) response;
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    Intent intent = new Intent(AddAccountActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed registration shows the connect screen and the error toast. The account
                // is still stored locally from the earlier step.
                showConnectError();
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        String responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        new JSONObject(responseBody);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        queue.add(stringRequest);
    }
}
