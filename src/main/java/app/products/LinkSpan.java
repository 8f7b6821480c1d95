/*
 * Click handler for a link in an FAQ answer, created by FaqAdapter.setHtmlText. The support mailto
 * link opens an email chooser with the recipient and subject filled in. Any other URL opens
 * PrivacyPolicyTermsActivity, passing the URL and the FAQ title as extras. A null URL does
 * nothing.
 */
package app.products;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.elrira.PrivacyPolicyTermsActivity;
import com.elrira.R;

public class LinkSpan extends ClickableSpan {


    public final FaqAdapter adapter;
    public final URLSpan span;

    public LinkSpan(FaqAdapter adapter, URLSpan span) {
        super();
        this.adapter = adapter;
        this.span = span;
    }

    @Override
    public void onClick(View widget) {

        if (span.getURL() == null)
            return;
        // The match is exact, so any other mailto link goes to the else branch and is opened in
        // PrivacyPolicyTermsActivity.
        if (span.getURL().equals("mailto:support@company.example")) {

            //email client intent
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));

            //Settings up the intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Email Support");
            // The SENDTO "mailto:" selector narrows the chooser to apps that handle email, while
            // the SEND intent carries the recipient and subject extras.
            intent.setSelector(emailIntent);
            adapter.activity.startActivity(Intent.createChooser(intent, "Send email..."));
        }else {

            //PrivacyPolicy
            Intent intent = new Intent(adapter.activity, PrivacyPolicyTermsActivity.class);
            intent.putExtra("url", span.getURL());
            intent.putExtra("title", adapter.activity.getString(R.string.faqs));
            adapter.activity.startActivity(intent);
        }

    }
}
