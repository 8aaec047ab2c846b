/*
 * Asks the user to confirm deleting a record. A click builds a message from the record's "sdate"
 * and "edate" values and shows an alert dialog. The confirm button gets a DeleteConfirmListener
 * that reads this listener's activity and object fields to run the delete.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.view.View;

import app.util.DateUtil;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

class DeleteClickListener implements View.OnClickListener {

    /**
     * Both fields are package-visible so DeleteConfirmListener can reach the activity and the
     * record after the dialog closes.
     */
    final HMBookListActivity activity;
    final JSONObject object;

    DeleteClickListener(HMBookListActivity activity, JSONObject object) {
        this.activity = activity;
        this.object = object;
    }

    @Override
    public void onClick(View v) {
        String sdate = object.optString("sdate");
        String edate = object.optString("edate");
        String message = String.format("%s 至 %s\n確定要刪除？"
                , DateUtil.formatDate(sdate, false, "7")
                , DateUtil.formatDate(edate, false, "7"));

        // The cancel button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DeleteConfirmListener(this))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }
}
