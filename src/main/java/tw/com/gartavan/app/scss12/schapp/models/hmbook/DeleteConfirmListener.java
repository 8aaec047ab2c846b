/*
 * Runs the delete once the user confirms, passing the record's "uuid" to the owning activity's
 * deleteMedicine; the which argument is ignored.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.activity.deleteMedicine(clickListener.object.optString("uuid"));
    }
}
