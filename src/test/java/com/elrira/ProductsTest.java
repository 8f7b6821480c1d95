/*
 * Exercises the product catalogue screen and the cart screen against an account connected for each
 * test, seeding products through the Stripe API. The screens load asynchronously, so tests poll
 * with waitUntil and read rows by laying out each RecyclerView and joining the texts of each row.
 * The catalogue test adds, searches, edits and archives products, then checks on the API that only
 * the archived product turned inactive. The cart tests carry selected quantities through the
 * static AppUtils cart into the keypad and payment screens, and check that leaving without Add
 * keeps the earlier cart.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppUtils;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;

/** The product catalogue (add, search, edit, archive) and the cart that feeds the keypad and payment screen. */
public class ProductsTest extends AppTestBase {

    private StripeAccount account;

    @Before
    public void connect() throws Exception {
        // The nanoTime suffix gives every test and run a different email address.
        account = connectAccount("products" + System.nanoTime() + "@example.com");
    }

    /**
     * Creates a product, then a USD price in cents for it; name and description enter the form
     * body unencoded, so they must contain no & or = characters.
     */
    private void seed(String name, String description, int cents) throws Exception {
        String product = new JSONObject(call("POST", "https://api.stripe.com/v1/products", account.accessToken,
                "name=" + name + "&description=" + description)).getString("id");
        call("POST", "https://api.stripe.com/v1/prices", account.accessToken, "currency=usd&unit_amount=" + cents + "&product=" + product);
    }

    /** The rows the list shows, each as "name|description|price[|quantity]". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // A hidden list reads as no rows, so an empty or hidden catalogue returns an empty list.
        if (list.getVisibility() != View.VISIBLE) return rows;
        // A measure and layout at a fixed 1080 by 1920 makes the RecyclerView bind its rows as
        // child views; only rows that fit that area are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = text(row, R.id.tvProductName) + "|" + text(row, R.id.tvProductDesc) + "|" + text(row, R.id.tvProductPrice);
            // Cart rows have a quantity view and catalogue rows do not, so the quantity is
            // appended only when the view exists.
            rows.add(row.findViewById(R.id.tvProductQuantity) == null ? text : text + "|" + text(row, R.id.tvProductQuantity));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(RecyclerView list, String name, int id) {
        // Called only for its layout, so the children searched next are bound; the first row with
        // a matching name is clicked.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tvProductName).equals(name)) {
                list.getChildAt(i).findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void catalogueAddsSearchesEditsAndArchivesProducts() throws Exception {
        PrefsHelper.putBoolean("isAllowProducts", true);
        seed("Tea", "Green", 300);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navView.getMenu().performIdentifierAction(R.id.menuProducts, 0);
        // The catalogue is built from the intent the drawer item started, just as the app would
        // launch it.
        ProductsListActivity screen = Robolectric.buildActivity(ProductsListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The seeded price of 300 cents appears as $3.00 once the asynchronous load finishes.
        waitUntil(() -> rows(screen.productsList).equals(List.of("Tea|Green|$3.00")));

        screen.addProductFab.performClick();
        screen.nameInput.setText("Coffee");
        screen.descInput.setText("Hot");
        // "2.5" becomes a $2.50 price, and a successful add also hides the add/edit panel.
        screen.priceInput.setText("2.5");
        screen.addButton.performClick();
        waitUntil(() -> rows(screen.productsList).contains("Coffee|Hot|$2.50"));
        assertEquals(View.GONE, screen.addEditPanel.getVisibility());

        // The filter applies as the text changes and matches "cof" in Coffee but not Tea.
        screen.searchField.setText("cof");
        assertEquals(List.of("Coffee|Hot|$2.50"), rows(screen.productsList));
        screen.searchField.setText("");

        click(screen.productsList, "Coffee", R.id.ivProductEdit);
        assertEquals("Edit Product", screen.titleView.getText().toString());
        assertEquals("Coffee", screen.nameInput.getText().toString());
        assertEquals("Hot", screen.descInput.getText().toString());
        // The edit form hides the price field, so the renamed product keeps its $2.50 price.
        assertEquals(View.GONE, screen.priceLayout.getVisibility());
        screen.nameInput.setText("Espresso");
        screen.submitButton.performClick();
        waitUntil(() -> rows(screen.productsList).contains("Espresso|Hot|$2.50"));

        click(screen.productsList, "Tea", R.id.ivProductDelete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling closes the confirmation and leaves both rows in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertEquals(2, rows(screen.productsList).size());
        click(screen.productsList, "Tea", R.id.ivProductDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(screen.productsList).equals(List.of("Espresso|Hot|$2.50")));

        // Each price is expanded with its product so both active flags can be checked: Tea's price
        // and product turn inactive while the others stay active, so the delete archives rather
        // than removes.
        JSONArray prices = new JSONObject(call("GET", "https://api.stripe.com/v1/prices?expand[]=data.product", account.accessToken, null)).getJSONArray("data");
        for (int i = 0; i < prices.length(); i++) {
            JSONObject price = prices.getJSONObject(i);
            boolean tea = price.getJSONObject("product").getString("name").equals("Tea");
            assertEquals(!tea, price.getBoolean("active"));
            assertEquals(!tea, price.getJSONObject("product").getBoolean("active"));
        }
    }

    @Test
    public void catalogueFieldErrorsClearOnTypingAndAStripeErrorIsShown() throws Exception {
        ProductsListActivity screen = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
        // This test seeds nothing, so the new account's catalogue settles on the empty view with
        // search disabled.
        waitUntil(() -> screen.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("No products created yet", screen.emptyView.getText().toString());
        assertFalse(screen.searchField.isEnabled());

        screen.addProductFab.performClick();
        // Submitting the empty form flags all three fields at once.
        screen.addButton.performClick();
        assertEquals("Please enter a product name", screen.nameLayout.getError().toString());
        assertEquals("Please enter a product description", screen.descLayout.getError().toString());
        assertEquals("Please enter a product price", screen.priceLayout.getError().toString());
        screen.nameInput.setText("C");
        screen.descInput.setText("D");
        screen.priceInput.setText("1");
        // Typing into a field clears its error, and either null or an empty message counts as
        // cleared.
        assertTrue(screen.nameLayout.getError() == null || screen.nameLayout.getError().length() == 0);
        assertTrue(screen.descLayout.getError() == null || screen.descLayout.getError().length() == 0);
        assertTrue(screen.priceLayout.getError() == null || screen.priceLayout.getError().length() == 0);

        // A negative price gets past the field checks, and the resulting error text is shown in a
        // snackbar.
        screen.priceInput.setText("-1");
        screen.addButton.performClick();
        waitUntil(() -> screen.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("This value must be greater than or equal to 0.",
                ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        screen.closeButton.performClick();
        assertEquals(View.GONE, screen.addEditPanel.getVisibility());
    }

    @Test
    public void cartTotalsGoToTheKeypadAndThePaymentScreen() throws Exception {
        PrefsHelper.putBoolean("isAllowProducts", true);
        seed("Tea", "Green", 300);
        seed("Coffee", "Hot", 250);
        // The controller is kept so the keypad can later be paused and resumed.
        ActivityController<MainActivity> keypad = Robolectric.buildActivity(MainActivity.class).setup();
        keypad.get().findViewById(R.id.llProducts).performClick();
        ProductsActivity cart = Robolectric.buildActivity(ProductsActivity.class, shadowOf(keypad.get()).getNextStartedActivity()).setup().get();
        waitUntil(() -> rows(cart.recyclerView).size() == 2);
        // Every product starts at quantity 0, and Add stays hidden while nothing is selected.
        assertTrue(rows(cart.recyclerView).contains("Coffee|Hot|$2.50|0"));
        assertEquals(View.GONE, cart.addButton.getVisibility());

        click(cart.recyclerView, "Coffee", R.id.ivProductQuantityPlus);
        click(cart.recyclerView, "Coffee", R.id.ivProductQuantityPlus);
        click(cart.recyclerView, "Tea", R.id.ivProductQuantityPlus);
        assertTrue(rows(cart.recyclerView).contains("Coffee|Hot|$2.50|2"));
        // Two Coffee at $2.50 plus one Tea at $3.00 totals $8.00 over 3 items.
        assertEquals("Total: $8.00", cart.totalAmountText.getText().toString());
        assertEquals("Items: 3", cart.totalItemsText.getText().toString());
        cart.searchEdit.setText("te");
        // "te" matches Tea only, and Tea keeps its selected quantity of 1 while filtered.
        assertEquals(List.of("Tea|Green|$3.00|1"), rows(cart.recyclerView));
        cart.addButton.performClick();
        assertTrue(cart.isFinishing());

        // The keypad picks up the cart only after a pause and resume, as on returning from the
        // cart screen. It then shows the $8.00 total and a description listing each line as
        // quantity, name and description.
        keypad.pause().resume();
        assertEquals("$8.00", keypad.get().amountText.getText().toString());
        assertEquals("2x Coffee (Hot), 1x Tea (Green)", keypad.get().descriptionText.getText().toString());
        keypad.get().chargeDoneButton.performClick();
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, shadowOf(keypad.get()).getNextStartedActivity()).setup().get();
        RecyclerView lines = pay.findViewById(R.id.rvPaymentProductsList);
        rows(lines);
        assertEquals(2, lines.getChildCount());
        View first = lines.getChildAt(0);
        // The first payment line is numbered from 1 and shows its subtotal, 2 × $2.50, as "$5.0".
        assertEquals("1|Coffee|$2.50|2|$5.0", text(first, R.id.tvProductIndex) + "|" + text(first, R.id.tvProductName) + "|"
                + text(first, R.id.tvProductPrice) + "|" + text(first, R.id.tvProductQuantity) + "|" + text(first, R.id.tvProductSubTotal));
    }

    @Test
    public void cartQuantitiesStopAtZeroComeBackFromTheCartAndAnEmptySelectionClearsIt() throws Exception {
        seed("Tea", "Green", 300);
        ProductsActivity cart = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        waitUntil(() -> rows(cart.recyclerView).size() == 1);
        // Minus at 0 leaves the quantity at 0 rather than going negative, and Add stays hidden.
        click(cart.recyclerView, "Tea", R.id.ivProductQuantityMinus);
        assertEquals(List.of("Tea|Green|$3.00|0"), rows(cart.recyclerView));
        assertEquals(View.GONE, cart.addButton.getVisibility());
        click(cart.recyclerView, "Tea", R.id.ivProductQuantityPlus);
        // Add with Tea at 1 commits that quantity to AppUtils.cartItems and closes the screen.
        cart.addButton.performClick();

        // Quantities changed and closed without Add leave the cart as it was.
        ProductsActivity browse = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        waitUntil(() -> rows(browse.recyclerView).size() == 1);
        click(browse.recyclerView, "Tea", R.id.ivProductQuantityPlus);
        browse.closeButton.performClick();
        // The committed quantity stays 1 although this screen raised it to 2, because it closed
        // without Add.
        assertEquals(1, AppUtils.cartItems.get(0).product.quantity);

        ProductsActivity again = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // A new cart screen starts from the committed cart, so Tea shows 1, the total is $3.00 and
        // Add is visible.
        waitUntil(() -> rows(again.recyclerView).equals(List.of("Tea|Green|$3.00|1")));
        assertEquals("Total: $3.00", again.totalAmountText.getText().toString());
        assertEquals(View.VISIBLE, again.addButton.getVisibility());
        click(again.recyclerView, "Tea", R.id.ivProductQuantityMinus);
        assertEquals(View.GONE, again.addButton.getVisibility());
        // With nothing selected, the total text is empty and Add hides again.
        assertEquals("", again.totalAmountText.getText().toString());
        again.searchEdit.setText("milk");
        assertEquals(View.VISIBLE, again.emptyText.getVisibility());
        assertEquals("No results found", again.emptyText.getText().toString());

        // Closing with an empty selection clears the shared cart and resets the fromCart flag.
        again.closeButton.performClick();
        assertFalse(AppUtils.fromCart);
        assertTrue(AppUtils.cartItems.isEmpty());
    }
}
