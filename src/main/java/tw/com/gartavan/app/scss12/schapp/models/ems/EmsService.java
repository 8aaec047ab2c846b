/*
 * Fetches the energy dashboard once per start and passes it to the EMS widget. onStartCommand
 * fires the request with this service as the result handler. Either onSuccess or onFailure then
 * stops the service, so it lives only as long as one request.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.UploadResultHandler;
import app.core.SchoolApp;
import app.net.EmsApi;
import app.widget.EmsWidgetProvider;

/**
 * Runs while an energy (EMS) widget is on the home screen; the homepage starts it when a widget
 * exists. It asks for the school's dashboard as EmsSchMainActivity does, hands its rows to the
 * widget as the "para" extra of an update broadcast, and stops.
 */
public class EmsService extends Service implements UploadResultHandler {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The body is an empty JSON object, and the base URL and auth code are read from SchoolApp
        // at the moment of the call.
        new EmsApi(this).getDashboard(SchoolApp.getInstance().getTargetUrlBase(), new JSONObject(),
                SchoolApp.getInstance().getAuthCode());
        // If the process is killed before the reply arrives, the system does not restart the
        // service.
        return START_NOT_STICKY;
    }

    @Override
    public void onSuccess(JSONArray item, String from, JSONObject result) {
        // Only the get_dashboard reply is forwarded; a reply from any other call still stops the
        // service.
        if ("get_dashboard".equals(from)) {
            // setClass makes the broadcast explicit to EmsWidgetProvider, and the rows travel as
            // one JSON string.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(this, EmsWidgetProvider.class)
                    .putExtra("para", item.toString()));
        }
        stopSelf();
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
