/*
 * Handles the Play Store install referrer broadcast. The referrer extra is saved to preferences
 * and announced with an SDK broadcast. The same intent is then handed to every receiver class
 * listed in this receiver's manifest meta-data. Errors while saving are reported but are still
 * followed by forwarding, and other actions are ignored.
 */
package com.elbelor.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.VPLog;

import java.util.Set;

public class VPInstallReceiver extends BroadcastReceiver {
	private static final String TAG = "VPInstallReceiver";
	
	public static final String ACTION_RECEIVED_INSTALL_REFERRER = "com.elbelor.sdk.VPInstallReceiver.ACTION_RECEIVED_INSTALL_REFERRER";

	@Override
	public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();

	  if ("com.android.vending.INSTALL_REFERRER".equals(action)){
		    try {
	        Bundle b = intent.getExtras();
	        
	        // With no extras the method returns before forwarding, so the listed receivers get
	        // nothing either.
	        if (b == null) {
	          return ;
	        }
	        
		      String referrer = b.getString("referrer");
		      VPLog.cp(TAG, "install_referrer is: " + referrer);
		      
		      PreferenceHelper.setReferrer(context, referrer);
		      
		      // The announcement carries only the action, with no extras.
		      Intent VPIntent = new Intent(ACTION_RECEIVED_INSTALL_REFERRER);
		      context.sendBroadcast(VPIntent);
		    } catch (Exception e) {
		      VPExceptionHandler.report(e);
		    }
		    
		    // This call sits outside the try, so forwarding happens even when saving threw.
		    forwardToOtherReceivers(context, intent);
	  }
	}
	
    // Passes the intent on to every receiver class named in this receiver's manifest meta-data
    private void forwardToOtherReceivers(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();

            ComponentName receiverComponentName = new ComponentName(context, VPInstallReceiver.class.getName());
            // GET_META_DATA is needed for metaData to be filled; a missing receiver entry throws
            // NameNotFoundException, which is caught below.
            ActivityInfo activityInfo = packageManager.getReceiverInfo(receiverComponentName, PackageManager.GET_META_DATA);

            if (activityInfo != null) {
                Bundle metaData = activityInfo.metaData;

                if (metaData != null) {
                    // Every meta-data key is treated as a receiver entry, whatever its name.
                    Set<String> otherReceiverKeys = metaData.keySet();

                    // Each value must name a BroadcastReceiver with a no-argument constructor. A
                    // failing entry is skipped and the remaining keys are still handled.
                    for (String otherReceiverKey : otherReceiverKeys) {
                        try {
                            String otherReceiverName = metaData.getString(otherReceiverKey);

                            BroadcastReceiver otherReceiver = (BroadcastReceiver) Class.forName(otherReceiverName).newInstance();

                            otherReceiver.onReceive(context, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Lookup failures are printed and dropped and never reach the error reporter.
            e.printStackTrace();
        }
    }
}
