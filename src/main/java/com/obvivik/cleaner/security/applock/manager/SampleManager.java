/*
 * Shares one NetworkSampler among callers through reference counting and republishes its readings
 * on EventBus. Each start adds a reference, and the first one starts sampling; each stop removes
 * one, and sampling ends when the count reaches 0, so start and stop calls must be paired. The
 * inner listener posts every TrafficSummary as an ItemHolder event. A ChargingStoppedEvent lowers
 * the sampling rate and an AppScanStub restores it, both handled on EventBus background threads.
 */
package com.obvivik.cleaner.security.applock.manager;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.model.event.ChargingStoppedEvent;
import com.obvivik.cleaner.security.applock.model.event.ItemHolder;
import com.obvivik.cleaner.security.applock.model.pojo.TrafficSummary;
import com.obvivik.cleaner.security.applock.listener.SampleDataListener;
import com.obvivik.cleaner.security.applock.util.NetworkSampler;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

public class SampleManager {

    private static SampleManager instance;

    /**
     * Holds the period to restore, where 0 means nothing is saved; it starts at 3000, so a restore
     * before any slow-down sets the sampler to 3000.
     */
    private long samplePeriod = 3 * 1000;
    private AtomicInteger refCount;
    private SampleListener listener;
    private NetworkSampler sampler;

    private SampleManager() {
        refCount = new AtomicInteger(0);
        listener = new SampleListener();
        sampler = new NetworkSampler("single-sampler");
        refCount.set(0);
        EventBus.getDefault().register(this);
    }

    public static SampleManager instance() {
        if (instance == null) {
            synchronized (SampleManager.class) {
                if (instance == null) {
                    instance = new SampleManager();
                }
            }
        }
        return instance;
    }

    private void log(String s) {
        Logger.d("sample-manager", s);
    }

    private void postSampleData(TrafficSummary summary) {
        EventBus.getDefault().post(new ItemHolder(summary));
    }

    private void startSampling() {
        sampler.start();
        sampler.addListener(listener);
    }

    private void stopSampling() {
        sampler.stop();
        sampler.removeListener(listener);
    }

    public void start() {
        // For example, start twice leaves the count at 2 with one sampler running; one stop drops
        // it to 1 and keeps sampling, and the second stop reaches 0 and stops it.
        if (refCount.get() == 0) {
            startSampling();
            log("start sampler!");
        } else {
            log("already started!");
        }
        refCount.getAndIncrement();
    }

    public void stop() {
        if (refCount.decrementAndGet() == 0) {
            stopSampling();
            log("stop sampler");
        } else {
            log("already stopped!");
        }
    }

    private void slowDown() {
        // Saves the current period only when it is not already the slow value, so two slow-downs
        // in a row keep the original; for example, 3000 is saved once while 1,800,000 is set
        // twice.
        if (sampler.getSamplePeriod() != 1800 * 1000) {
            samplePeriod = sampler.getSamplePeriod();
        }
        sampler.setSamplePeriod(1800 * 1000);
        log("slow frequency!");
    }

    private void restoreFrequency() {
        // Resetting the saved value to 0 makes a second restore in a row change nothing but the
        // log.
        if (samplePeriod > 0) {
            sampler.setSamplePeriod(samplePeriod);
            samplePeriod = 0;
        }
        log("recover frequency!");
    }

    /**
     * EventBus runs onEventAsync handlers on a background thread, not on the poster's thread.
     */
    public void onEventAsync(ChargingStoppedEvent event) {
        slowDown();
    }

    public void onEventAsync(AppScanStub stub) {
        restoreFrequency();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    class SampleListener implements SampleDataListener {

        @Override
        public void updateData(TrafficSummary summary) {
            postSampleData(summary);
        }

    }

}
