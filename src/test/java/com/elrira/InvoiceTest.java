/*
 * Exercises the invoice paths of MainActivity, PaymentActivity, CreateInvoiceActivity and
 * InvoiceActivity. It then reads customers and invoices back through the REST API with the
 * connected account's token to check what was billed. Each test starts from a connected account
 * with online invoices allowed. The keypad is an ActivityController so it can be stopped while the
 * payment or invoice screen runs and restarted afterwards, and the result sheet is checked after
 * that restart. Cart tests fill AppUtils' static cart directly with server-created products and
 * prices.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppUtils;
import app.products.InvoiceAdapter;
import pay.model.AccountInfo;
import pay.model.Product;
import pay.prefs.PrefsHelper;

/** Charging and sending invoices from the keypad, and the invoice list. */
public class InvoiceTest extends AppTestBase {
    private static final String API = "https://api.stripe.com/v1/";
    /**
     * Access token of the account connected in connect(), set before each test; post and get use
     * it for direct API calls.
     */
    private String token;

    private String post(String path, String body) throws Exception {
        // Returns only the created object's id, which the tests chain into later form bodies.
        return new JSONObject(call("POST", API + path, token, body)).getString("id");
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject(call("GET", API + path, token, null));
    }

    /** A connected account with "allow online invoice" on, as the settings switch stores it. */
    @Before
    public void connect() throws Exception {
        token = connectAccount().accessToken;
        PrefsHelper.putBoolean("isAllowOnlineInvoice", true);
    }

    /** The keypad, with $25.00 keyed in unless a product cart sets the amount. */
    private static ActivityController<MainActivity> keypad(boolean keyIn) {
        ActivityController<MainActivity> keypad = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = keypad.get();
        // Keys 2, 5, 0, 0, shown as $25.00, so the last two keyed digits fall after the decimal
        // point.
        for (TextView digit : new TextView[]{main.digitTwo, main.digitFive, main.digitZero, main.digitZero}) {
            if (keyIn) digit.performClick();
        }
        return keypad;
    }

    private static void waitForSnackbar(Activity activity, String text) {
        waitUntil(() -> text.equals(snackbar(activity)));
    }

    /** Card form of the invoice charge, filled and paid. */
    private static PaymentActivity payInvoice(Intent intent, String card, String email) {
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // setText delivers each whole value in one change, unlike CardPaymentTest.type, so the
        // expiry is given already formatted as "12/30".
        pay.cardNumberInput.setText(card);
        pay.expiryInput.setText("12/30");
        pay.cvvInput.setText("123");
        pay.emailInput.setText(email);
        pay.descriptionInput.setText("Repair");
        pay.payButton.performClick();
        return pay;
    }

    @Test
    public void chargeAsInvoicePaysItAndShowsTheSheetWithoutDueDate() throws Exception {
        ActivityController<MainActivity> keypad = keypad(true);
        MainActivity main = keypad.get();
        // Creates a customer with this e-mail and an uninvoiced 999-cent item before the charge,
        // so the invoice must reuse the customer and leave that item off.
        String customer = post("customers", "email=charge5@example.com");
        post("invoiceitems", "customer=" + customer + "&amount=999&currency=usd");
        main.chargeButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The keypad is paused and stopped as it would be behind the payment screen; the invoice
        // sheet is checked after it restarts.
        keypad.pause().stop();

        PaymentActivity pay = payInvoice(intent, "4242424242424242", "charge5@example.com");
        waitUntil(pay::isFinishing);
        keypad.restart().resume();

        assertEquals(View.VISIBLE, main.invoiceDialog.getVisibility());
        assertEquals(View.GONE, main.dueDateLayout.getVisibility());
        assertEquals("$25.00", main.invoiceAmountText.getText().toString());
        assertEquals("charge5@example.com", main.sentToText.getText().toString());
        JSONObject invoice = get("invoices?customer=" + customer).getJSONArray("data").getJSONObject(0);
        assertEquals("paid", invoice.getString("status"));
        assertEquals("charge_automatically", invoice.getString("collection_method"));
        // 2500 cents is the keyed $25.00; billing the 999-cent item as well would have made it
        // 3499.
        assertEquals(2500, invoice.getLong("amount_paid"));
        JSONArray lines = invoice.getJSONObject("lines").getJSONArray("data");
        assertEquals(1, lines.length()); // the stale pending item was cleared, not billed
        assertEquals("Repair", lines.getJSONObject(0).getString("description"));
    }

    private void addToCart(String name, long cents, int quantity) throws Exception {
        AccountInfo item = new AccountInfo();
        // Creates a product and a price on the server so the invoice can bill the price id; price
        // holds dollars as text, 450 cents giving "4.5".
        item.product = new Product(post("products", "name=" + name), name, name + " slice");
        item.product.quantity = quantity;
        item.priceId = post("prices", "currency=usd&unit_amount=" + cents + "&product=" + item.product.id);
        item.currency = "usd";
        item.price = String.valueOf(cents / 100.0);
        AppUtils.cartItems.add(item);
        AppUtils.fromCart = true;
    }

    @Test
    public void cartInvoiceChargeBillsEachPriceWithItsQuantity() throws Exception {
        PrefsHelper.putBoolean("isAllowProducts", true);
        addToCart("Tea", 450, 2);
        addToCart("Cake", 300, 1);
        ActivityController<MainActivity> keypad = keypad(false);
        // 2 × $4.50 + 1 × $3.00 = $12.00.
        assertEquals("$12.00", keypad.get().amountText.getText().toString());
        keypad.get().chargeButton.performClick();
        Intent intent = shadowOf(keypad.get()).getNextStartedActivity();
        // Each cart item is written as quantity, name and product description, in cart order,
        // joined by ", ".
        assertEquals("2x Tea (Tea slice), 1x Cake (Cake slice)", intent.getStringExtra("description"));

        PaymentActivity pay = payInvoice(intent, "4242424242424242", "cart5@example.com");
        waitUntil(pay::isFinishing);
        String customer = get("customers?email=cart5@example.com").getJSONArray("data").getJSONObject(0).getString("id");
        JSONObject invoice = get("invoices?customer=" + customer).getJSONArray("data").getJSONObject(0);
        assertEquals(1200, invoice.getLong("amount_paid"));
        JSONArray lines = invoice.getJSONObject("lines").getJSONArray("data");
        // One invoice line per price carrying its quantity, not one line per unit; 2 × 450 + 300
        // gives the 1200 paid.
        assertEquals(2, lines.length());
        assertEquals(2, lines.getJSONObject(0).getLong("quantity"));
        assertEquals("Tea slice", lines.getJSONObject(0).getString("description"));
    }

    @Test
    public void declinedInvoiceChargeShowsStripesMessage() throws Exception {
        ActivityController<MainActivity> keypad = keypad(true);
        keypad.get().chargeButton.performClick();
        PaymentActivity pay = payInvoice(shadowOf(keypad.get()).getNextStartedActivity(), "4000000000009995", "decline5@example.com");

        // The server answers this number with an insufficient-funds decline, and the message is
        // shown as the server worded it.
        waitForSnackbar(pay, "Your card has insufficient funds.");
        assertFalse(pay.isFinishing());
        assertFalse(AppUtils.hideDueDate);
    }

    @Test
    public void sentInvoiceShowsTheSheetWithItsDueDateAndLink() throws Exception {
        ActivityController<MainActivity> keypad = keypad(true);
        MainActivity main = keypad.get();
        main.descriptionInput.setText("Cake");
        main.invoiceButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        keypad.pause().stop();

        CreateInvoiceActivity create = Robolectric.buildActivity(CreateInvoiceActivity.class, intent).setup().get();
        assertEquals("Cake", create.descriptionInput.getText().toString());
        create.emailInput.setText("send6@example.com");
        // The sheet's due date is compared below with the server's due_date passed through
        // formatLongDate, not with a date computed from these 7 days.
        create.daysUntilDueInput.setText("7");
        create.sendButton.performClick();
        waitUntil(create::isFinishing);
        keypad.restart().resume();

        // Takes the first send_invoice invoice as the one just created, since the API lists newest
        // first.
        JSONObject invoice = get("invoices?collection_method=send_invoice").getJSONArray("data").getJSONObject(0);
        assertEquals("send6@example.com", invoice.getString("customer_email"));
        assertEquals("open", invoice.getString("status"));
        assertEquals(2500, invoice.getLong("amount_due"));
        assertEquals(View.VISIBLE, main.invoiceDialog.getVisibility());
        assertEquals(View.VISIBLE, main.dueDateLayout.getVisibility());
        assertEquals("$25.00", main.invoiceAmountText.getText().toString());
        assertEquals(AppUtils.formatLongDate(invoice.getLong("due_date")), main.dueDateText.getText().toString());
        main.viewInvoiceText.performClick();
        // The view-invoice link starts an intent whose data is the hosted invoice URL.
        assertEquals(invoice.getString("hosted_invoice_url"), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void invoiceFormReportsItsFieldErrors() throws Exception {
        ActivityController<MainActivity> keypad = keypad(true);
        keypad.get().invoiceButton.performClick();
        CreateInvoiceActivity create = Robolectric.buildActivity(CreateInvoiceActivity.class,
                shadowOf(keypad.get()).getNextStartedActivity()).setup().get();

        // With every field empty, the first message shown is about the e-mail.
        create.sendButton.performClick();
        waitForSnackbar(create, "Please enter an email address");
        create.descriptionInput.setText("Cake");
        create.emailInput.setText("cake@example");
        create.daysUntilDueInput.setText("3");
        // No Send tap follows these edits, yet the Snackbar updates, so editing alone re-runs
        // validation and Send stays unclickable until every field is valid.
        waitForSnackbar(create, "Please enter a valid email address");
        assertFalse(create.sendButton.isClickable());
        create.emailInput.setText("cake@example.com");
        assertTrue(create.sendButton.isClickable());
        create.daysUntilDueInput.setText("");
        waitForSnackbar(create, "Please enter the days until due");
        assertFalse(create.sendButton.isClickable());
        // Validation that failed must not have created a customer for the e-mail on the server.
        assertEquals(0, get("customers?email=cake@example.com").getJSONArray("data").length());
    }

    /** The invoice form opened from the keypad's Invoice button, filled and sent. */
    private static CreateInvoiceActivity sendInvoice(MainActivity main, String email) {
        main.invoiceButton.performClick();
        CreateInvoiceActivity create = Robolectric.buildActivity(CreateInvoiceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        create.emailInput.setText(email);
        create.descriptionInput.setText("Cake");
        create.daysUntilDueInput.setText("7");
        create.sendButton.performClick();
        return create;
    }

    private JSONObject firstInvoiceOf(String email) throws Exception {
        String customer = get("customers?email=" + email).getJSONArray("data").getJSONObject(0).getString("id");
        return get("invoices?customer=" + customer).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void aReturningCustomerBeyondTheFirstPageIsFoundByEmail() throws Exception {
        // Ten newer customers follow this one, so it is not on the first page of ten that a plain
        // customer listing returns. Finding exactly one customer with one invoice afterwards shows
        // it was reused, not duplicated.
        post("customers", "email=older@example.com");
        for (int i = 0; i < 10; i++) {
            post("customers", "email=newer" + i + "@example.com");
        }
        ActivityController<MainActivity> keypad = keypad(true);
        keypad.get().chargeButton.performClick();
        PaymentActivity pay = payInvoice(shadowOf(keypad.get()).getNextStartedActivity(), "4242424242424242", "older@example.com");
        waitUntil(pay::isFinishing);

        JSONArray customers = get("customers?email=older@example.com").getJSONArray("data");
        assertEquals(1, customers.length());
        assertEquals(1, get("invoices?customer=" + customers.getJSONObject(0).getString("id")).getJSONArray("data").length());
    }

    @Test
    public void anItemStripeRefusesShowsItsMessageAndMakesNoMoreCustomers() throws Exception {
        PrefsHelper.putBoolean("isAllowProducts", true);
        addToCart("Pie", 400, 1);
        // active=false archives the price while it is still in the cart, so billing it is refused
        // with the server's message.
        post("prices/" + AppUtils.cartItems.get(0).priceId, "active=false"); // archived while in the cart
        String refused = "The price specified is inactive. This field only accepts active prices.";

        ActivityController<MainActivity> keypad = keypad(false);
        keypad.get().chargeButton.performClick();
        PaymentActivity pay = payInvoice(shadowOf(keypad.get()).getNextStartedActivity(), "4242424242424242", "pie5@example.com");
        waitForSnackbar(pay, refused);
        // A second keypad over the same cart tries the archived price through the send-invoice
        // path.
        CreateInvoiceActivity create = sendInvoice(keypad(false).get(), "pie6@example.com");
        waitForSnackbar(create, refused);

        // Each e-mail ends with exactly one customer, so each refused attempt created its customer
        // once and made no more.
        assertEquals(1, get("customers?email=pie5@example.com").getJSONArray("data").length());
        assertEquals(1, get("customers?email=pie6@example.com").getJSONArray("data").length());
    }

    @Test
    public void underADecimalCommaLocaleTheKeyedAndCartAmountsAreBilledAsShown() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            PrefsHelper.putBoolean("isAllowProducts", true);
            addToCart("Tea", 450, 2);
            MainActivity cart = keypad(false).get();
            // Two teas at 4.5 give 9 even though the price text uses a dot while the default
            // locale now expects a comma.
            assertEquals("$9.00", cart.amountText.getText().toString());
            cart.chargeButton.performClick();
            assertEquals(9f, shadowOf(cart).getNextStartedActivity().getFloatExtra("amount", 0), 0);
            // Products are switched off so the next keypads use keyed digits, while the cart still
            // holds the tea.
            PrefsHelper.putBoolean("isAllowProducts", false);

            ActivityController<MainActivity> keypad = keypad(true);
            keypad.get().chargeButton.performClick();
            PaymentActivity pay = payInvoice(shadowOf(keypad.get()).getNextStartedActivity(), "4242424242424242", "comma5@example.com");
            waitUntil(pay::isFinishing);
            // The keyed $25.00 must reach the server as 2500 cents here and, below, through the
            // send-invoice path.
            assertEquals(2500, firstInvoiceOf("comma5@example.com").getLong("amount_paid"));
            CreateInvoiceActivity create = sendInvoice(keypad(true).get(), "comma6@example.com");
            waitUntil(create::isFinishing);
            assertEquals(2500, firstInvoiceOf("comma6@example.com").getLong("amount_due"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private String invoice(String customer, String method) throws Exception {
        // Each invoice gets one 1500-cent item first, so each row shows $15.00. method is appended
        // to the form body as it stands, so it must begin with "&" unless it is empty.
        post("invoiceitems", "customer=" + customer + "&amount=1500&currency=usd");
        return post("invoices", "customer=" + customer + method);
    }

    private static View row(InvoiceActivity screen, int position) {
        return screen.invoiceList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String status(InvoiceActivity screen, int position) {
        // Returns null while the row is not bound, so waitUntil can poll it without a
        // NullPointerException.
        return screen.invoiceList.findViewHolderForAdapterPosition(position) == null ? null
                : ((TextView) row(screen, position).findViewById(R.id.tvDescription)).getText().toString();
    }

    private static void cancel(InvoiceActivity screen, int position) {
        row(screen, position).findViewById(R.id.tvCancelInvoice).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void invoiceListPagesOpensTheLinkAndCancels() throws Exception {
        String customer = post("customers", "email=list9@example.com");
        for (int i = 0; i < 10; i++) {
            // These ten invoices are left as drafts. Then one open send_invoice invoice and one
            // more draft follow, so newest first the draft is at 0 and the open one at 1.
            invoice(customer, "");
        }
        String open = invoice(customer, "&collection_method=send_invoice&days_until_due=30");
        post("invoices/" + open + "/send", "");
        String draft = invoice(customer, "");

        InvoiceActivity screen = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        InvoiceAdapter adapter = screen.invoiceAdapter;
        // The screen's first load is expected to hold at least ten invoices; the full count is
        // reached only after scrolling to the end.
        waitUntil(() -> adapter.getItemCount() >= 10);
        assertEquals("$15.00", ((TextView) row(screen, 1).findViewById(R.id.tvTitle1)).getText().toString());
        assertEquals("Status: open", status(screen, 1));
        row(screen, 1).performClick();
        assertEquals(get("invoices/" + open).getString("hosted_invoice_url"), shadowOf(screen).getNextStartedActivity().getDataString());

        cancel(screen, 1);
        waitUntil(() -> "Status: void".equals(status(screen, 1)));
        assertEquals(View.GONE, row(screen, 1).findViewById(R.id.tvCancelInvoice).getVisibility());
        assertEquals("void", get("invoices/" + open).getString("status"));
        // Cancelling the draft removes it from the list instead of voiding it, so the open invoice
        // moves up to index 0.
        cancel(screen, 0);
        waitUntil(() -> !draft.equals(adapter.invoices.get(0).reference));
        assertEquals(open, adapter.invoices.get(0).reference);

        // limit=100 is the API's largest page, giving the server-side total that the adapter must
        // reach after paging through.
        int total = get("invoices?limit=100").getJSONArray("data").length();
        assertTrue(total > 10);
        screen.invoiceList.scrollToPosition(adapter.getItemCount() - 1);
        waitUntil(() -> adapter.getItemCount() == total);
    }
}
