/*
 * Volley string request that rebuilds its headers on each call. It looks up the stored account
 * whose id is kept under the "account_id" preference and sends that account's access token as a
 * Bearer credential. It also sends a fixed Stripe-Version header and no form parameters.
 */
package app.common;

import com.elrira.SplashActivity;

import pay.db.PayPointDatabase;
import pay.model.StripeAccount;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class AuthorizedStripeRequest extends StringRequest {

        public final SplashActivity activity;

        public AuthorizedStripeRequest(SplashActivity activity, int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.activity = activity;


        }

        @Override
        public Map<String, String> getHeaders() {

            Map<String, String> headers = new HashMap<>();

            PayPointDatabase accountDatabase = new PayPointDatabase(activity);
            StripeAccount account = accountDatabase.loadUser(activity.prefs.getString("account_id", ""));

            if (account != null) {
                headers.put("Authorization", "Bearer " + account.accessToken);
            } else {
                // When no stored account matches, the Authorization header is still sent, with an
                // empty value.
                headers.put("Authorization", "");
            }

            headers.put("Stripe-Version", "2020-03-02");

            return headers;

        }

        @Override
        public Map<String, String> getParams() {
            return new HashMap<>();
        }
    }
