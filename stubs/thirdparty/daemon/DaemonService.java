// Stand-in for the keep-alive daemon library (not served here): the service of one watched process. With
// one process there is nothing to keep alive; it only lets the app start it.
package thirdparty.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DaemonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
