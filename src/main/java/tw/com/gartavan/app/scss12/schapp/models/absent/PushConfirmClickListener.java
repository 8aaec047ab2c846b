/*
 * Sends the leave reminder once the user confirms the push dialog: taps that SchoolApp flags as
 * rapid are ignored, otherwise the stored JSON item is passed as both arguments of
 * sendStdLeaveRemind.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.DialogInterface;

import app.core.SchoolApp;

class PushConfirmClickListener implements DialogInterface.OnClickListener {
    final PushNoticeClickListener listener;

    PushConfirmClickListener(PushNoticeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        listener.parentAdapter.activity.sendStdLeaveRemind(listener.item, listener.item);
    }
}
