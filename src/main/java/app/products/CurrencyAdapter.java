/*
 * List adapter for the currency picker. Each row shows a symbol and code, and the row whose code
 * matches the "currency" preference (default "usd") is highlighted. Tapping a row closes the
 * dialog, shows the code on the settings screen, saves it to preferences and sets
 * AppUtils.currencyChanged. The listener passed in must be a SettingsDialogCallback, which
 * supplies the dialog and the SettingsActivity.
 */
package app.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrira.R;
import com.elrira.SettingsActivity;

import app.common.AppUtils;
import app.common.SettingsDialogCallback;

import pay.model.StringPair;
import pay.prefs.Listener;
import pay.prefs.PrefsHelper;

import java.util.ArrayList;

public class CurrencyAdapter extends BaseAdapter {

    public Context context;
    public ArrayList<StringPair> currencies;
    public Listener listener;

    public CurrencyAdapter(Context context, ArrayList<StringPair> currencies, Listener listener) {
        this.context = context;
        this.currencies = currencies;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    @Override
    public Object getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        StringPair item = currencies.get(position);

        // A recycled view is reused as is, so the text, click handler and colours below are set on
        // every call to clear the previous row's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.currency_item, parent, false);
        }

        TextView code = convertView.findViewById(R.id.tvCurrencyCode);
        FrameLayout frameLayout = convertView.findViewById(R.id.flCurrencyCode);

        code.setText(item.key + item.value);

        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cast fails unless the adapter was built with a SettingsDialogCallback.
                SettingsDialogCallback callback = (SettingsDialogCallback) listener;
                callback.alertDialog.dismiss();
                SettingsActivity activity = callback.activity;
                // The code is read from the activity's currencies list by this row's position, so
                // that list must be in the same order as this adapter's list.
                activity.currencyText.setText(activity.currencies.get(position).value.toUpperCase());
                PrefsHelper.putString("currency", callback.activity.currencies.get(position).value);
                AppUtils.currencyChanged = true;
            }
        });

        // The stored code is upper-cased before comparing, so the default "usd" matches the "USD"
        // value from AppUtils.getCurrencies.
        String code2 = PrefsHelper.getString("currency", "usd");
        if (currencies.get(position).value.equals(code2.toUpperCase())) {
            frameLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            code.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            frameLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            code.setTextColor(context.getResources().getColor(R.color.black));
        }

        return convertView;
    }
}
