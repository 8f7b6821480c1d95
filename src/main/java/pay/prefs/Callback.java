package pay.prefs;

import java.util.ArrayList;

import pay.model.AccountInfo;

/**
 * Told when a row's quantity changes, with the adapter's items and the row's position.
 */
public interface Callback {
    void onItemChanged(ArrayList<AccountInfo> items, int position);
}
