/*
 * Dialog button listener that only dismisses the dialog; the helper passed to the constructor is
 * neither stored nor used.
 */
package app.common;

import android.content.DialogInterface;

import com.elrira.ProductsListActivity.ArchiveDialogHelper;

public class DismissClickListener implements DialogInterface.OnClickListener {

        public DismissClickListener(ArchiveDialogHelper archiveDialogHelper) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
