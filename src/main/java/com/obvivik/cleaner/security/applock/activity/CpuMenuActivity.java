/*
 * Small sort menu. A tap on rootView just closes it, and each of the three options stores its sort
 * code under "cpu_sort_type" in PreferenceStore before closing.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.os.Bundle;
import android.view.View;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

public class CpuMenuActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu_menu);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.menu_cpu).setOnClickListener(this);
        findViewById(R.id.menu_pid).setOnClickListener(this);
        findViewById(R.id.menu_memory).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Codes are 0 for cpu, 1 for pid and 2 for memory. An id outside these cases writes
        // nothing, but finish still runs after every click.
        switch (view.getId()) {
            case R.id.menu_cpu:
                PreferenceStore.setInt("cpu_sort_type", 0);
                break;
            case R.id.menu_pid:
                PreferenceStore.setInt("cpu_sort_type", 1);
                break;
            case R.id.menu_memory:
                PreferenceStore.setInt("cpu_sort_type", 2);
                break;
        }
        finish();
    }
}
