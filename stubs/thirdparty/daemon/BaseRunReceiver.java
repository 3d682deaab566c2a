// Stand-in for the keep-alive daemon library (not served here): the receiver of one watched process. With
// one process there is nothing to restart.
package thirdparty.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BaseRunReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
