/*
 * OkHttp callback for the scan-result upload posted by UploadScanResultManager.startUpload. On a
 * 2xx response it stores today's date as the last upload day, in memory and in PreferenceStore,
 * which stops startUpload for the rest of the day. It also records every hash in loadedAppNames
 * with RiskAppHashDao, so later uploads skip them. A failed call or a non-2xx response only logs,
 * so the next startUpload can try again.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.util.Log;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.dao.RiskAppHashDao;
import com.obvivik.cleaner.security.applock.util.DateUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

final class UploadCallback implements Callback {
    
	@Override
	public void onFailure(Call call, IOException e) {
		Logger.e("UploadScanResultManager", "send fail." + e.getMessage());
	}

	@Override
	public void onResponse(Call call, Response response) 
			throws IOException {
		// The body is read into res once, since an OkHttp response body can be consumed only once.
		String res = response.body().string();
		Log.d("UploadScanResultManager", "response is: " + res);
		UploadScanResultManager.checkResponse(res);

		if (response.isSuccessful()) {
			UploadScanResultManager.lastUploadDay = DateUtils.getDateStringForToday();
			PreferenceStore.setString("day_of_virus_upload", UploadScanResultManager.lastUploadDay);
			Log.d("UploadScanResultManager", "send request successfully.");

			Headers heads = response.headers();
			for (int i = 0; i < heads.size(); i++) {
				Log.d("UploadScanResultManager", heads.name(i) + ": " + heads.value(i)); 
			}
			
			// loadedAppNames is the copy of the batch's hashes made just before posting, so
			// exactly the hashes that were sent get marked.
			for (String name : UploadScanResultManager.loadedAppNames) {
				RiskAppHashDao.addLoadedApp(name);
			}
			
		} else {
			Log.d("UploadScanResultManager", "fail from onResponse.");
		}
		
	}
}
