/*
 * Handles a tap on a parent list row's push control by asking, in a dialog, whether to send a push
 * notification to the parents. Confirming hands this listener to PushConfirmClickListener, which
 * uses the stored adapter's activity and item; cancel only closes the dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

class PushNoticeClickListener implements View.OnClickListener {
    final AbsentMainActivity.ParentAdapter parentAdapter;
    final JSONObject item;

    PushNoticeClickListener(AbsentMainActivity.ParentAdapter parentAdapter,
            JSONObject item) {
        this.parentAdapter = parentAdapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(parentAdapter.activity)
                .setTitle(R.string.notice)
                .setMessage("是否發送推播給家長")
                .setPositiveButton(R.string.confirm, new PushConfirmClickListener(this))
                .setNeutralButton(R.string.cancel, null)
                .show();
    }
}
