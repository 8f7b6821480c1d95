/*
 * Checks that links in FAQ answers are ClickableSpans that start other screens, and that the login
 * screen inflates its layout. tapLink scrolls the list so the row is bound, fires the first span
 * of its answer directly and returns the started intent.
 */
package com.elrira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** An FAQ answer's link opens the web screen on that url; the login screen. */
public class FaqAndLoginScreenTest extends AppTestBase {

    /** Taps the link in the answer of the given FAQ row and returns the intent it started. */
    private static Intent tapLink(FAqsActivity faqs, int position) {
        RecyclerView list = faqs.findViewById(R.id.rvfaqs);
        // RecyclerView binds only rows near the viewport, so findViewHolderForAdapterPosition
        // stays null until the row is scrolled to and laid out.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        TextView answer = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvAnswer);
        Spanned text = (Spanned) answer.getText();
        // Calls onClick on the span instead of simulating a touch, so span hit-testing plays no
        // part.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(answer);
        return shadowOf(faqs).getNextStartedActivity();
    }

    @Test
    public void faqLinkOpensTheWebScreen() {
        FAqsActivity faqs = Robolectric.buildActivity(FAqsActivity.class).setup().get();
        // Rows are chosen by position (2 here, 7 below), so reordering the FAQ list changes which
        // links these checks reach.
        Intent web = tapLink(faqs, 2);
        assertEquals(PrivacyPolicyTermsActivity.class.getName(), web.getComponent().getClassName());

        PrivacyPolicyTermsActivity page = Robolectric.buildActivity(PrivacyPolicyTermsActivity.class, web).setup().get();
        assertEquals("FAQs", page.getSupportActionBar().getTitle());
        WebView webView = page.findViewById(R.id.webView);
        assertEquals("https://dashboard.stripe.com/balance/overview", shadowOf(webView).getLastLoadedUrl());

        // The support address opens an e-mail chooser instead.
        Intent chooser = tapLink(faqs, 7);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void loginScreenShowsItsLayout() {
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        ViewGroup content = login.findViewById(android.R.id.content);
        // Reads the first child of the content view's first child, so the check depends on the
        // title being the first element inside the layout's root group.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("PayPoint", title.getText().toString());
    }
}
