/*
 * Keeps nothing running and offers no binding: a start command returns at once.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the device is signed in as an agency device (preference "is_agency"); the homepage
 * starts it and stops it when it closes.
 */
public class AgencyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not restart the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
