/*
 * Lists the recorded failed unlock attempts from IllegalAccessDao, each row showing the app's
 * icon, its name and the time of the attempt. The list is built once in onCreate and is not
 * refreshed while the screen stays open; when nothing is recorded, the empty-state text is shown
 * instead.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.model.dao.IllegalAccessDao;
import com.obvivik.cleaner.security.applock.model.pojo.IllegalAccessInfo;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

import java.util.Collections;
import java.util.List;

/**
 * The failed unlock attempts of the app locker: app and time, newest first.
 */
public class IllegalAccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_access);
        List<IllegalAccessInfo> records = IllegalAccessDao.getIllegalAccessInfoList();
        // rows are stored as the attempts happen
        Collections.reverse(records);
        // The empty-state text shows only when no attempt is stored; the list view stays in place
        // either way.
        findViewById(R.id.tv_illegal_access_empty).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(ListView.class, R.id.lv_illegal_access).setAdapter(
                new ArrayAdapter<IllegalAccessInfo>(this, R.layout.item_illegal_access, records) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Rows are recycled: an inflated view is reused and only its contents are
                        // replaced.
                        if (convertView == null) {
                            convertView = getLayoutInflater().inflate(R.layout.item_illegal_access, parent, false);
                        }
                        // Icon and name are looked up by package each time a row is drawn, and the
                        // time is shown with a four-digit year, a 24-hour clock and seconds.
                        IllegalAccessInfo info = getItem(position);
                        ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
                        ((TextView) ViewHolderUtils.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(info.packageName));
                        ((TextView) ViewHolderUtils.get(convertView, R.id.tv_time)).setText(
                                DateFormat.format("yyyy-MM-dd HH:mm:ss", info.timeStamp));
                        return convertView;
                    }
                });
    }
}
