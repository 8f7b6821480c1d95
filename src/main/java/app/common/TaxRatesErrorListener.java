/*
 * Volley error handler for the tax-rate request. For server errors that carry a response, it
 * decodes the body with the charset from the response headers, parses it as JSON and toasts the
 * message found under error.message. Other error types, a missing response, or a body without an
 * "error" key produce no message.
 */
package app.common;

import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.elrira.SplashActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxRatesErrorListener implements Response.ErrorListener {
    public final SplashActivity activity;

    public TaxRatesErrorListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        NetworkResponse errorNetworkResponse = error.networkResponse;

        if (error instanceof ServerError && errorNetworkResponse != null) {

            try {

                String jsonError = new String(errorNetworkResponse.data, HttpHeaderParser.parseCharset(errorNetworkResponse.headers));

                JSONObject errorObject = new JSONObject(jsonError);

                if (errorObject.has("error")) {

                    JSONObject errorJson = errorObject.getJSONObject("error");
                    Toast.makeText(activity, errorJson.getString("message"), Toast.LENGTH_LONG).show();

                }

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

            } catch (JSONException e) {

                // Malformed JSON, or an error object without "message", is only logged and shows
                // nothing to the user.
                e.printStackTrace();

            }
        }
    }
}
