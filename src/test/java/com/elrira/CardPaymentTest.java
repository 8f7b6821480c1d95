/*
 * Drives PaymentActivity under Robolectric from the intent the keypad would send. Each paying test
 * first connects an account so the screen has stored credentials. It then types into the form one
 * key at a time, so the field watchers format and validate as for a user. Finally it polls the
 * main looper for the SDK's relay intent, the confirmation screen or a Snackbar. The scan and
 * formatting tests connect no account and assert only on field text.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.card.payment.CreditCard;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Charging a card from the keypad's Charge-done intent, and the card form's rules. */
public class CardPaymentTest extends AppTestBase {

    /** The intent MainActivity builds for the Charge-done button (no tax rate stored). */
    static Intent chargeIntent(float amount, String description) {
        // Tax is set to 0 here; a test that wants tax overrides it after the call with putExtra,
        // as the first test does with 8.5.
        return new Intent().putExtra("amount", amount).putExtra("tax", 0.0f)
                .putExtra("description", description).putExtra("currency", "USD");
    }

    /**
     * Appends one character at a time so each keystroke fires the field's TextWatcher on its own;
     * setText would deliver the whole string as one change.
     */
    static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
    }

    /** Types a card and presses Pay; returns the Stripe SDK's relay intent once the confirm is done. */
    private static Intent pay(PaymentActivity screen, String number) {
        type(screen.cardNumberInput, number);
        type(screen.expiryInput, "1230");
        type(screen.cvvInput, "123");
        type(screen.emailInput, "buyer@example.com");
        screen.payButton.performClick();
        // A one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes it from the queue and a second call would not return it.
        Intent[] relay = new Intent[1];
        waitUntil(() -> (relay[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return relay[0];
    }

    @Test
    public void cardChargeOpensTheConfirmationAndADeclineShowsItsMessage() throws Exception {
        connectAccount();
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, chargeIntent(10f, "Coffee").putExtra("tax", 8.5f)).setup().get();
        // The 8.5 tax acts as a percentage: 10.00 plus 8.5% is 10.85.
        assertEquals("$10.85 USD", screen.totalText.getText().toString());

        Intent relay = pay(screen, "4242424242424242");
        // Hands the relay intent's extras back as an OK result for that same request, as if the
        // SDK's relay activity had returned them.
        shadowOf(screen).receiveResult(relay, Activity.RESULT_OK, new Intent().putExtras(relay.getExtras()));
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(PaymentConfirmationActivity.class.getName(), next[0].getComponent().getClassName());
        // The confirmation screen fills its fields asynchronously, so the test waits for a
        // non-empty amount before reading any field.
        PaymentConfirmationActivity detail = Robolectric.buildActivity(PaymentConfirmationActivity.class, next[0]).setup().get();
        waitUntil(() -> detail.amountText.getText().length() > 0);
        assertEquals("$10.85 USD", detail.amountText.getText().toString());
        assertEquals("Visa •••• 4242", detail.cardText.getText().toString());
        assertEquals("buyer@example.com", detail.emailText.getText().toString());
        assertEquals("Coffee", detail.descriptionText.getText().toString());

        PaymentActivity declined = Robolectric.buildActivity(PaymentActivity.class, chargeIntent(5f, "")).setup().get();
        // The server declines this number; the decline comes back through the same relay path and
        // must end as a Snackbar, not a started activity.
        relay = pay(declined, "4000000000000002");
        shadowOf(declined).receiveResult(relay, Activity.RESULT_OK, new Intent().putExtras(relay.getExtras()));
        waitUntil(() -> snackbar(declined) != null);
        assertEquals("Your card was declined.", snackbar(declined));
    }

    /** card.io's classes come without stack map frames; instrumenting them lets Robolectric compute the frames. */
    @Test
    @Config(instrumentedPackages = "io.card.payment")
    public void cardScanFillsTheFields() {
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, chargeIntent(12.5f, "")).setup().get();
        screen.cameraButton.performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivity();
        assertEquals("io.card.payment.CardIOActivity", scanner.getComponent().getClassName());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("io.card.payment.scanResult", new CreditCard("5555555555554444", 3, 2031, null, null, null)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("5555 5555 5555 4444", screen.cardNumberInput.getText().toString());
        // Month 3 and year 2031 are shown as "03/31": the month is padded to two digits and only
        // the last two digits of the year are kept.
        assertEquals("03/31", screen.expiryInput.getText().toString());
        assertEquals("", screen.cvvInput.getText().toString());
    }

    @Test
    public void cardNumberAndExpiryAreFormattedAsTyped() {
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, chargeIntent(12.5f, "")).setup().get();
        type(screen.cardNumberInput, "4242424242424242");
        assertEquals("4242 4242 4242 4242", screen.cardNumberInput.getText().toString());
        screen.cardNumberInput.setText("");
        type(screen.cardNumberInput, "42424");
        // In "4242 4" the space sits at index 4, so index 5 is the fifth digit. Once that digit
        // goes, the dangling space goes too, leaving "4242".
        screen.cardNumberInput.getText().delete(5, 6); // backspace over the 5th digit
        assertEquals("4242", screen.cardNumberInput.getText().toString());

        type(screen.expiryInput, "12");
        assertEquals("12/", screen.expiryInput.getText().toString());
        // The slash was added right after "12"; deleting it also drops the digit before it, so
        // "12/" becomes "1".
        screen.expiryInput.getText().delete(2, 3); // backspace over the slash
        assertEquals("1", screen.expiryInput.getText().toString());
        type(screen.expiryInput, "3");
        // A 3 after the 1 would make month 13, and the whole field is cleared, not only the last
        // digit.
        assertEquals("", screen.expiryInput.getText().toString()); // month 13
        // Typing "530" into the empty field is shown as "05/30": the 5 is taken as a one-digit
        // month and padded.
        type(screen.expiryInput, "530");
        assertEquals("05/30", screen.expiryInput.getText().toString());
    }

    @Test
    public void fieldErrorsAndRejectedCards() throws Exception {
        connectAccount();
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, chargeIntent(12.5f, "")).setup().get();
        // The Done action on the last field runs the same checks as Pay and marks each empty
        // required field. E-mail is not required outside an invoice charge.
        screen.emailInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please enter the card number", String.valueOf(screen.cardNumberLayout.getError()));
        assertEquals("Please enter the expiry date", String.valueOf(screen.expiryLayout.getError()));
        assertEquals("Please enter the CVV", String.valueOf(screen.cvvLayout.getError()));
        assertNull(screen.emailLayout.getError());
        // Typing clears each field error even though these values are rejected later, so the field
        // errors only report empty input and the other checks run on Pay.
        type(screen.cardNumberInput, "4242424242424241");
        type(screen.expiryInput, "0120");
        type(screen.cvvInput, "12");
        assertNull(screen.cardNumberLayout.getError());
        assertNull(screen.expiryLayout.getError());
        assertNull(screen.cvvLayout.getError());

        // Each row changes one field from an accepted card, so each check's Snackbar text is tied
        // to the number, a past expiry or a two-digit CVV.
        String[][] cases = {{"4242424242424241", "12/30", "123", "Invalid card number"},
                {"4242424242424242", "01/20", "123", "Invalid expiry date"},
                {"4242424242424242", "12/30", "12", "Invalid CVV code"}};
        for (String[] c : cases) {
            screen.cardNumberInput.setText(c[0]);
            screen.expiryInput.setText(c[1]);
            screen.cvvInput.setText(c[2]);
            screen.payButton.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(c[3], snackbar(screen));
        }

        // isFromInvoiceCharge makes e-mail and description required, where the plain charge form
        // left e-mail optional.
        PaymentActivity invoice = Robolectric.buildActivity(PaymentActivity.class,
                chargeIntent(12.5f, "").putExtra("isFromInvoiceCharge", true)).setup().get();
        invoice.payButton.performClick();
        assertEquals("Please enter an email address", String.valueOf(invoice.emailLayout.getError()));
        assertEquals("Please enter a description", String.valueOf(invoice.descriptionLayout.getError()));
        // Typing clears the e-mail error, but the format is checked again on the next Pay, and
        // "buyer@example" fails because its domain has no dot.
        type(invoice.emailInput, "buyer@example");
        assertNull(invoice.emailLayout.getError());
        invoice.payButton.performClick();
        assertEquals("Please enter a valid email address", String.valueOf(invoice.emailLayout.getError()));
    }

    @Test
    public void stripeErrorIsShownAsSent() throws Exception {
        connectAccount();
        // 0.30 is below the server's minimum, and its error text is expected word for word in the
        // Snackbar.
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, chargeIntent(0.3f, "")).setup().get();
        type(screen.cardNumberInput, "4242424242424242");
        type(screen.expiryInput, "1230");
        type(screen.cvvInput, "123");
        screen.payButton.performClick();
        waitUntil(() -> snackbar(screen) != null);
        assertEquals("Amount must be at least 0.50 usd", snackbar(screen));
        assertFalse(screen.paymentInProgress); // a second tap may try again
    }
}
