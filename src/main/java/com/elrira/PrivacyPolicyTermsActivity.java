package com.elrira;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/// <summary>	Activity that shows privacy policy and terms and condition. </summary>
public class PrivacyPolicyTermsActivity extends AppCompatActivity {

    //Variable declaration
    public WebView webView;
    public ProgressBar progressBar;

    //region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_terms);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.prgLoader);

        //region page title to the top
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        // The progress bar may be missing from the layout, so every access is null-checked.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        //endregion

        // back button with up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //region getting intent extras
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("url")) {
                //region show HTML based on the url
                if (getIntent().getStringExtra("url") != null) {
                    // Nothing is loaded when the "url" extra is absent or null.
                    webView.loadUrl(getIntent().getStringExtra("url"));
                }
                //endregion
            }
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        //endregion

        //region Adding web client and chrome client
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new ProgressWebChromeClient());
        //endregion

        //region enabling JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        //endregion
    }

    //endregion

    //class handling details of the webchromeclient
    public class ProgressWebChromeClient extends WebChromeClient {
        /**
         * Progress updates are ignored; the bar is toggled only by the page client.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }

    //class handling details of the webviewclient
    public class PageWebViewClient extends WebViewClient {

        /**
         * Creating the client shows the bar again, and it stays visible until the first page
         * finishes.
         */
        public PageWebViewClient() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Followed links are loaded inside this WebView instead of being handed to another
            // app.
            view.loadUrl(url);
            return false;
        }
    }

    //region <Description> handling back button of the toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
