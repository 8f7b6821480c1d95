package app.common;

import android.content.DialogInterface;

import com.elrira.ProductsListActivity.ArchiveDialogHelper;

/**
 * Confirm button of the archive dialog; closes the dialog, then archives the product by its id and
 * price id.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
        public final ArchiveDialogHelper owner;
        public final String first;
        public final String second;

        public ConfirmClickListener(ArchiveDialogHelper archiveDialogHelper, String productId, String priceId) {owner = archiveDialogHelper;
            first = productId;
            second = priceId;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            p1.dismiss();
            owner.activity.archiveProduct(first, second);
        }
    }
