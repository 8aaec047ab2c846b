package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The customer-service contact (service hours, phone and e-mail), shown in a dialog from the
 * homepage's earphone icon.
 */
public class CustomerServiceDialog {

    public void showCustomerServiceDialog(Activity activity) {
        String message = activity.getString(R.string.consumer_time)
                + "\n" + activity.getString(R.string.consumer_phone)
                + "\n" + activity.getString(R.string.consumer_mail);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.customer_service_title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
