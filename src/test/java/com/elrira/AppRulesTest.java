/*
 * Unit checks of AppUtils' static helpers on fixed inputs, plus a round trip through
 * PayPointDatabase. Tests that depend on the default Locale or TimeZone set it and restore it in a
 * finally block, so later tests in the same JVM see the original value.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.common.AppUtils;
import pay.db.PayPointDatabase;
import pay.model.StripeAccount;

/** AppUtils' currency, e-mail, amount, date and query rules, and the account store. */
public class AppRulesTest extends AppTestBase {

    @Test
    public void currenciesEmailsAndAmounts() {
        // The zero-decimal check ignores case: lower-case "jpy" and upper-case "KRW" both pass.
        assertTrue(AppUtils.isZeroDecimalCurrency("jpy"));
        assertTrue(AppUtils.isZeroDecimalCurrency("KRW"));
        assertFalse(AppUtils.isZeroDecimalCurrency("usd"));
        assertEquals("RM", AppUtils.getCurrencySymbol("MYR"));
        assertEquals("$", AppUtils.getCurrencySymbol("SGD"));

        assertTrue(AppUtils.isValidEmail("jane.doe@shop.example.com"));
        assertTrue(AppUtils.isValidEmail("jane@my-shop.example"));
        // The e-mail rule rejects a plus sign in the local part, a domain with no dot and a
        // one-letter top-level domain, while dots and hyphens pass.
        assertFalse(AppUtils.isValidEmail("jane+tag@shop.example"));
        assertFalse(AppUtils.isValidEmail("jane@shop"));
        assertFalse(AppUtils.isValidEmail("jane@shop.c"));

        assertEquals(12.5f, AppUtils.parseNumber("12.50"), 0);
        assertThrows(NumberFormatException.class, () -> AppUtils.parseNumber("abc"));
        Locale locale = Locale.getDefault();
        try {
            // Under GERMANY the comma is the decimal separator, so "1,5" must parse as 1.5.
            Locale.setDefault(Locale.GERMANY);
            assertEquals(1.5f, AppUtils.parseNumber("1,5"), 0);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Visa", AppUtils.capitalize("visa"));
        assertEquals("null", AppUtils.capitalize("null"));
    }

    @Test
    public void datesAndTimeSpans() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            long sale = 1_700_000_000L; // Tuesday 14 November 2023, 22:13:20 UTC
            assertEquals("14 Nov, 2023 10:13 PM", AppUtils.formatDate(sale, "dd MMM, yyyy hh:mm a"));
            // The pattern's dots are absent from the expected output, so formatDate drops "." from
            // what it formats.
            assertEquals("14112023", AppUtils.formatDate(sale, "dd.MM.yyyy"));
            assertEquals("Tuesday, 14 Nov, 2023", AppUtils.formatLongDate(sale));
            long monthAgo = System.currentTimeMillis() / 1000 - 30 * 86_400L;
            Context context = RuntimeEnvironment.getApplication();
            // Thirty days back is outside the relative range, so formatRelativeTime is expected to
            // fall back to the absolute "dd MMM, yy" form.
            assertEquals(AppUtils.formatDate(monthAgo, "dd MMM, yy"), AppUtils.formatRelativeTime(monthAgo, context));
        } finally {
            TimeZone.setDefault(zone);
        }
        Context context = RuntimeEnvironment.getApplication();
        Date start = new Date(0);
        // Spans are cut down to whole units. 90,061,000 ms is 1 day, 1 hour, 1 minute and 1
        // second, yet it reads "1 day ago". 119,000 ms (1 min 59 s) reads "1 minute ago".
        assertEquals("1 day ago", AppUtils.formatTimeSpan(start, new Date(90_061_000L), context));
        assertEquals("2 hours ago", AppUtils.formatTimeSpan(start, new Date(7_200_000L), context));
        assertEquals("1 minute ago", AppUtils.formatTimeSpan(start, new Date(119_000L), context));
        assertEquals("Just now", AppUtils.formatTimeSpan(start, new Date(59_000L), context));
    }

    @Test
    public void queryParsing() {
        Map<String, String> query = AppUtils.parseQuery("code=ac_1&scope=read_write&state=a%20b%3D&flag&next=x=y");
        // A pair without "=" ("flag") is dropped, keys keep input order, values are
        // percent-decoded, and only the first "=" splits, so "next=x=y" keeps "x=y".
        assertEquals(List.of("code", "scope", "state", "next"), List.copyOf(query.keySet()));
        assertEquals("ac_1", query.get("code"));
        assertEquals("a b=", query.get("state"));
        assertEquals("x=y", query.get("next"));
    }

    @Test
    public void accountStoreInsertsUpdatesAndLoads() {
        PayPointDatabase database = new PayPointDatabase(RuntimeEnvironment.getApplication());
        // For an unknown id, userExists is false and loadUser returns null rather than throwing.
        assertFalse(database.userExists("acct_1"));
        assertNull(database.loadUser("acct_1"));
        database.insertUser(new StripeAccount("acct_1", "Shop", "", "Shop", "sk_1", "", "pk_1", "", "usd", false));
        database.insertUser(new StripeAccount("acct_2", "Cafe", "", "", "sk_2", "", "pk_2", "", "myr", true));
        assertTrue(database.userExists("acct_1"));

        // updateUser rewrites the row matched by id, including logo, tokens and currency; acct_2
        // must keep its own vibrate flag, and both rows remain.
        database.updateUser(new StripeAccount("acct_1", "Shop Ltd", "https://files.stripe.com/links/x", "Shop", "sk_3", "", "pk_3",
                "", "sgd", false));
        StripeAccount shop = database.loadUser("acct_1");
        assertEquals("Shop Ltd", shop.businessName);
        assertEquals("https://files.stripe.com/links/x", shop.businessLogo);
        assertEquals("sk_3", shop.accessToken);
        assertEquals("pk_3", shop.stripePublishKey);
        assertEquals("sgd", shop.defaultCurrency);
        assertFalse(shop.notificationVibrate);
        assertTrue(database.loadUser("acct_2").notificationVibrate);
        assertEquals(2, database.loadAllUsers().size());
    }
}
