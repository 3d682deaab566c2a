/*
 * Keeps the latest battery percentage delivered as BatteryInfo events on the EventBus and serves
 * it through a lazily created singleton. Creating the instance reads the full-charge capacity and
 * registers for events, so the percent stays 0 until the first event arrives.
 */
package com.obvivik.cleaner.security.applock.manager;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.BatteryInfo;
import com.obvivik.cleaner.security.applock.util.BatteryUtils;

import de.greenrobot.event.EventBus;

public class BatteryMonitor {
	private static BatteryMonitor instance;

	// 电池满格时的容量值
	private static double batteryCapacity;
	// 当前的可用电量
	private double availableCharge;
	private int batteryPercent;

	private BatteryMonitor() {
		Logger.d("battery", "before init -----");
		batteryCapacity = BatteryUtils.getBatteryCapacity(ApplicationEx
				.getInstance().getApplicationContext());
		EventBus.getDefault().register(this);
		Logger.d("battery", "init -----");
	}

	public static BatteryMonitor getInstance() {
		synchronized (BatteryMonitor.class) {
			if (instance == null) {
				instance = new BatteryMonitor();
			}
		}

		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void onEventBackgroundThread(BatteryInfo info) {
		batteryPercent = info.batteryPercent();
		// Scales full capacity by the percent, e.g. capacity 3000 at 40% gives 1200.0; the 100d
		// divisor forces floating-point division.
		availableCharge = batteryCapacity * batteryPercent / 100d;
		Logger.d("battery", "avail: " + batteryPercent);
	}

	/**
	 * The first call creates the singleton and so also registers it for battery events.
	 */
	public static int availBatteryPercent() {
		return getInstance().batteryPercent;
	}
}
