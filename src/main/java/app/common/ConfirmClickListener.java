package app.common;

import android.content.DialogInterface;

import com.elrira.ProductsListActivity.ArchiveDialogHelper;

/**
 * Confirm button of the archive dialog; closes the dialog, then archives the product by its id and
 * price id.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
        public final ArchiveDialogHelper owner;
        public final String productId;
        public final String priceId;

        public ConfirmClickListener(ArchiveDialogHelper archiveDialogHelper, String productId, String priceId) {owner = archiveDialogHelper;
            this.productId = productId;
            this.priceId = priceId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            owner.activity.archiveProduct(productId, priceId);
        }
    }
