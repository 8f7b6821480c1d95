/*
 * Drives the keypad against an account connected in setup. Digit keys build an amount in cents and
 * a tax line from the stored default rate. Charge and invoice refuse amounts under a per-currency
 * minimum and otherwise start the payment or invoice screen with that amount. Logout from the
 * drawer empties preferences and the user table. Each test adjusts preferences before calling
 * open(), since the activity reads them when it is built.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pay.db.PayPointDatabase;
import pay.prefs.PrefsHelper;

/** The keypad with a stored account, its minimum amounts, and logout from the drawer. */
public class KeypadTest extends AppTestBase {

    /**
     * Replaced by each open(), so a second open() in one test moves every helper onto the new
     * screen.
     */
    private MainActivity keypad;
    private String accountName;

    @Before
    public void storedAccount() throws Exception {
        accountName = connectAccount().businessName;
        // The stored-account launch in LaunchTest also sets this flag and reaches the keypad; the
        // fresh-install launch leaves it unset and reaches the connect screen.
        PrefsHelper.putBoolean("is_clear_application_data", true);
        PrefsHelper.putString("tax_amount_default", "8.25");
    }

    private void open() {
        keypad = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void press(int... ids) {
        for (int id : ids) {
            keypad.findViewById(id).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) keypad.findViewById(id)).getText().toString();
    }

    @Test
    public void digitsBackspaceClearAndTax() {
        open();
        assertEquals("$0.00", text(R.id.tvAmount));
        // Each digit shifts the cents left, so 1, 2, 3, 4 give 1234 cents, shown as $12.34; 8.25%
        // of that is 1.01805, which rounds to $1.02.
        press(R.id.tvOne, R.id.tvTwo, R.id.tvThree, R.id.tvFour);
        assertEquals("$12.34", text(R.id.tvAmount));
        assertEquals("Tax (8.25%) $1.02", text(R.id.tvTax));
        // Backspace drops the last digit, taking 1234 to 123 cents, and the tax of 0.101475 rounds
        // to $0.10.
        press(R.id.llBackcontent);
        assertEquals("$1.23", text(R.id.tvAmount));
        assertEquals("Tax (8.25%) $0.10", text(R.id.tvTax));
        press(R.id.tvClear);
        assertEquals("$0.00", text(R.id.tvAmount));
        // At zero the tax line keeps its label but shows no amount.
        assertEquals("Tax (8.25%) ", text(R.id.tvTax));
    }

    @Test
    public void chargeAndInvoiceRefuseAmountsBelowTheMinimum() {
        PrefsHelper.putBoolean("isAllowOnlineInvoice", true);
        open();
        // An empty amount gets its own message before any minimum check.
        press(R.id.btnCharge);
        assertEquals("Please enter a valid amount", ShadowToast.getTextOfLatestToast());
        press(R.id.tvFour, R.id.tvNine, R.id.btnCharge);
        assertEquals("Please enter a minimum amount of $0.50", ShadowToast.getTextOfLatestToast());
        press(R.id.btnInvoice);
        assertEquals("Please enter a minimum amount of $0.50", ShadowToast.getTextOfLatestToast());
        // Neither refused button started anything, and getNextStartedActivity consumes what it
        // returns, so the later read sees only the payment launch.
        assertEquals(null, shadowOf(keypad).getNextStartedActivity());
        press(R.id.tvClear);
        ((TextView) keypad.findViewById(R.id.etDescription)).setText("Coffee");
        // Fifty cents equals the dollar minimum and is accepted; the intent carries the amount as
        // a float with the typed description, and the keypad resets to $0.00.
        press(R.id.tvFive, R.id.tvZero, R.id.btnCharge);
        Intent payment = shadowOf(keypad).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(0.5f, payment.getFloatExtra("amount", 0), 0);
        assertEquals("Coffee", payment.getStringExtra("description"));
        assertEquals("$0.00", text(R.id.tvAmount));

        // The new currency changes both the symbol and the minimum, so 199 cents is refused
        // against RM2.00.
        PrefsHelper.putString("currency", "myr");
        open();
        press(R.id.tvOne, R.id.tvNine, R.id.tvNine);
        assertEquals("RM1.99", text(R.id.tvAmount));
        press(R.id.btnInvoice);
        assertEquals("Please enter a minimum amount of RM2.00", ShadowToast.getTextOfLatestToast());
        press(R.id.tvClear, R.id.tvTwo, R.id.tvZero, R.id.tvZero, R.id.btnInvoice);
        Intent invoice = shadowOf(keypad).getNextStartedActivity();
        assertEquals(CreateInvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals("RM2.00", invoice.getStringExtra("amount"));
    }

    @Test
    public void logoutWipesTheAccountAndOpensTheConnectScreen() {
        open();
        press(R.id.ivMenu);
        assertEquals(accountName, ((TextView) keypad.navView.getHeaderView(0).findViewById(R.id.tvName)).getText().toString());
        keypad.navView.getMenu().performIdentifierAction(R.id.menuLogout, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed logout runs on the main looper, so idling it lets the wipe and navigation
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(keypad).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(keypad.isFinishing());
        assertTrue(PrefsHelper.preferences.getAll().isEmpty());
        assertTrue(new PayPointDatabase(keypad).loadAllUsers().isEmpty());
    }
}
