package app.common;

import android.content.DialogInterface;

import com.elrira.ProductsListActivity.ArchiveDialogHelper;

/**
 * Confirm button of the archive dialog; closes the dialog, then archives the product by name and
 * id.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
        public final ArchiveDialogHelper owner;
        public final String first;
        public final String second;

        public ConfirmClickListener(ArchiveDialogHelper archiveDialogHelper, String productName, String id) {owner = archiveDialogHelper;
            first = productName;
            second = id;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            p1.dismiss();
            owner.activity.archiveProduct(first, second);
        }
    }
