/*
 * Wraps ProgressDialog with an optional self-closing timer run on the main thread's Handler. show
 * starts or restarts the timer, dismiss cancels it, and the timer task closes the dialog and shows
 * the timeout message as a long Toast.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A progress dialog for a request in flight. Made with a timeout in seconds, it closes itself when
 * the request has not ended by then and shows the timeout message, if one was set.
 */
public class LoadingDialog extends ProgressDialog {
    private final int timeoutSeconds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String timeoutMessage;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!isShowing()) return;
            dismiss();
            if (timeoutMessage != null && !timeoutMessage.isEmpty()) {
                Toast.makeText(getContext(), timeoutMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /** A dialog that stays until it is dismissed. */
    public LoadingDialog(Context context) {
        this(context, 0);
    }

    /** A dialog that closes itself after timeoutSeconds; 0 or less means never. */
    public LoadingDialog(Context context, int timeoutSeconds) {
        super(context);
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setTimeoutMessage(String timeoutMessage) {
        this.timeoutMessage = timeoutMessage;
    }

    @Override
    public void show() {
        super.show();
        // Dropping any pending task first means a second show restarts the countdown instead of
        // leaving two timers.
        handler.removeCallbacks(timeoutTask);
        if (timeoutSeconds > 0) {
            // The multiplication is done in long, so large second counts do not overflow int; 30
            // seconds gives 30000 ms.
            handler.postDelayed(timeoutTask, timeoutSeconds * 1000L);
        }
    }

    @Override
    public void dismiss() {
        // Cancelled before closing, so a dismissed dialog that is shown again later is not closed
        // by the old timer.
        handler.removeCallbacks(timeoutTask);
        super.dismiss();
    }
}
