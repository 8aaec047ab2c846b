package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while an energy (EMS) widget is on the home screen; the homepage starts it when a widget
 * exists.
 */
public class EmsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
