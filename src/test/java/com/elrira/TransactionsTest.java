/*
 * Seeds a connected account with charges through the Stripe API, then checks the charges list (row
 * text, colours, paging) and the payment detail screen its rows open. charge and refund make the
 * seed data, row scrolls a position into view and returns its bound view, and detail opens the
 * detail screen for an id and waits until it loads or reports an error.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The charges list with its paging, and the payment detail screen a row opens. */
public class TransactionsTest extends AppTestBase {

    private static final String API = "https://api.stripe.com/v1/";

    /** A payment intent confirmed with the card at the stand-in (declines too); returns its id. */
    private static String charge(String token, long amount, String card, String extra) throws Exception {
        // extra is appended raw to the form, so it must start with & and be URL-encoded, as in
        // &description=Gift%20card.
        String pi = new JSONObject(call("POST", API + "payment_intents", token, "amount=" + amount + "&currency=usd" + extra)).getString("id");
        // call reports a failed request as an AssertionError; for a decline card it is caught, so
        // the intent id is still returned and its failed charge stays listed.
        try {
            call("POST", API + "payment_intents/" + pi + "/confirm", token, "payment_method_data[type]=card&payment_method_data[card][number]="
                    + card + "&payment_method_data[card][exp_month]=12&payment_method_data[card][exp_year]=2030&payment_method_data[card][cvc]=123");
        } catch (AssertionError declined) {
            // a declined card leaves a failed charge
        }
        return pi;
    }

    private static void refund(String token, String pi, String amount) throws Exception {
        // Refunds the intent's first charge; amount is "" for a full refund or "&amount=500" for
        // part of one.
        String charge = new JSONObject(call("GET", API + "charges?payment_intent=" + pi, token, null)).getJSONArray("data").getJSONObject(0).getString("id");
        call("POST", API + "refunds", token, "charge=" + charge + amount);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int colour(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle1)).getCurrentTextColor();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and idling come first because findViewHolderForAdapterPosition gives null for
        // a position not yet laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chargesAreListedPagedAndOpenTheirPayment() throws Exception {
        String token = connectAccount().accessToken;
        // 25 charges in all: 21 from $10.00 to $10.20, a declined $7.00, a fully refunded $8.00, a
        // $12.50 refunded by $5.00 and the $12.50 Latte, more than a first page of 20 holds.
        for (int i = 0; i < 21; i++) {
            charge(token, 1000 + i, "4242424242424242", "");
        }
        charge(token, 700, "4000000000000002", "");
        refund(token, charge(token, 800, "4242424242424242", ""), "");
        refund(token, charge(token, 1250, "5555555555554444", ""), "&amount=500");
        String latte = charge(token, 1250, "4242424242424242", "&description=Latte");

        TransactionActivity screen = Robolectric.buildActivity(TransactionActivity.class).setup().get();
        waitUntil(() -> screen.recyclerView.getAdapter().getItemCount() == 20);
        RecyclerView list = screen.recyclerView;
        int black = 0xFF000000, red = 0xFFE53935;
        // Newest first: the part-refunded charge shows its remaining $7.50 beside the original
        // $12.50, and the refunded and failed rows are red.
        String[][] rows = {{"$12.50", " USD Charged", "Latte"},
                {"$7.50", " Charged (pre-authorized $12.50)", "Mastercard •••• 4444"},
                {"$8.00", " USD Refunded", "Visa •••• 4242"},
                {"$7.00", " USD Failed", "Visa •••• 0002"}};
        int[] colours = {black, black, red, red};
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            assertEquals(rows[i][0], text(row, R.id.tvTitle1));
            assertEquals(rows[i][1], text(row, R.id.tvTitle));
            assertEquals(rows[i][2], text(row, R.id.tvDescription));
            assertEquals(colours[i], colour(row));
        }

        // Bringing position 19, the last of the first page, into view loads the next page;
        // position 24 is the oldest charge, the loop's first 1000 cents, shown as $10.00.
        row(list, 19);
        waitUntil(() -> list.getAdapter().getItemCount() > 20);
        assertEquals("$10.00", text(row(list, 24), R.id.tvTitle1));

        row(list, 0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(PaymentConfirmationActivity.class.getName(), detail.getComponent().getClassName());
        // The row passes the payment intent id, not the charge id, as the extra "id".
        assertEquals(latte, detail.getStringExtra("id"));
    }

    private static PaymentConfirmationActivity detail(String id) {
        PaymentConfirmationActivity screen = Robolectric.buildActivity(PaymentConfirmationActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        waitUntil(() -> screen.amountText.getText().length() > 0 || ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    @Test
    public void paymentDetailShowsAmountDateCardEmailAndDescription() throws Exception {
        String token = connectAccount().accessToken;
        String pi = charge(token, 2000, "5555555555554444", "&description=Gift%20card&receipt_email=buyer%40example.com");
        long created = new JSONObject(call("GET", API + "payment_intents/" + pi, token, null)).getLong("created");

        PaymentConfirmationActivity screen = detail(pi);
        assertEquals("$20.00 USD", screen.amountText.getText().toString());
        ZonedDateTime time = Instant.ofEpochSecond(created).atZone(ZoneId.systemDefault());
        // The expected text uses a 12-hour clock with a lowercase suffix in the default zone and
        // locale, so 14:05 ends in "02:05 pm".
        assertEquals(DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm", Locale.getDefault()).format(time) + (time.getHour() < 12 ? " am" : " pm"),
                screen.dateText.getText().toString());
        assertEquals("Mastercard •••• 4444", screen.cardText.getText().toString());
        assertEquals("buyer@example.com", screen.emailText.getText().toString());
        assertEquals("Gift card", screen.descriptionText.getText().toString());
        assertEquals(View.VISIBLE, screen.emailLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.descriptionLayout.getVisibility());

        // Without receipt_email and description, both of their rows are hidden.
        PaymentConfirmationActivity plain = detail(charge(token, 900, "4242424242424242", ""));
        assertEquals("$9.00 USD", plain.amountText.getText().toString());
        assertEquals(View.GONE, plain.emailLayout.getVisibility());
        assertEquals(View.GONE, plain.descriptionLayout.getVisibility());

        // An unknown id loads nothing, and the API's error message is shown as a toast.
        detail("pi_missing");
        assertEquals("No such payment_intent: 'pi_missing'", ShadowToast.getTextOfLatestToast());
    }
}
