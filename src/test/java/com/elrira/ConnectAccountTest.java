/*
 * Walks AddAccountActivity's OAuth flow end to end. The test reads the URL the WebView was told to
 * load and fetches it itself without following redirects. It then hands the merchant redirect to
 * the WebView's client, as if the page had navigated there. The activity exchanges the code and
 * stores the account asynchronously, so its results are read only after waiting on the looper.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pay.db.PayPointDatabase;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;

/** The connect button opens Stripe's OAuth page; its redirect stores the account and opens the keypad. */
public class ConnectAccountTest extends AppTestBase {

    @Test
    public void connectStoresTheAccountAndOpensTheKeypad() throws Exception {
        AddAccountActivity activity = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        activity.findViewById(R.id.ivConnectStripe).performClick();
        WebView webView = activity.findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The assertion message is the URL itself, so a failure shows where the WebView actually
        // went.
        assertTrue(page, page.startsWith("https://connect.stripe.com/oauth/authorize?"));

        // The host's browser: Stripe's sign-in answers with a redirect to the merchant site.
        HttpsURLConnection authorize = (HttpsURLConnection) new URL(page).openConnection();
        // The Location header carries the code the activity must receive; following the redirect
        // would load the merchant page and lose it.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        String redirect = authorize.getHeaderField("Location");
        // true means the client handles the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

        PayPointDatabase database = new PayPointDatabase(activity);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String accountId = PrefsHelper.getString("account_id", "");
        StripeAccount stored = database.loadUser(accountId);
        assertTrue(accountId.startsWith("acct_"));
        // Only the live token pair is checked; the test-mode fields of the stored account are not
        // looked at.
        assertTrue(stored.accessToken.startsWith("sk_live_"));
        assertTrue(stored.stripePublishKey.startsWith("pk_live_"));
        assertTrue(stored.businessLogo, stored.businessLogo.startsWith("https://files.stripe.com/links/"));
        // The name is compared with what the API returns for this account now, so the check holds
        // whatever name the server assigned.
        JSONObject account = new JSONObject(call("GET", "https://api.stripe.com/v1/accounts/" + accountId, stored.accessToken, null));
        assertEquals(account.getJSONObject("business_profile").getString("name"), stored.businessName);
    }

    @Test
    public void aFailedCodeExchangeShowsTheConnectScreenAgain() {
        AddAccountActivity activity = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        activity.findViewById(R.id.ivConnectStripe).performClick();
        WebView webView = activity.findViewById(R.id.webview);
        // A code that Stripe doesn't know (or no longer knows, as when a redirect comes twice).
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.merchant-app.example/?code=ac_used"));
        // A failed exchange is reported only by a Toast; no account id is asserted because none is
        // expected to be stored.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.some_thing_went_wrong_please_try_again_later), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
