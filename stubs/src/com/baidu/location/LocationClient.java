/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves. Instead of
 * Baidu's service it reports the fix that Android's LocationManager already holds (last known
 * location of the GPS provider, else of the network provider), as a device or a test has set it.
 * The address and the city code are read from that Location's extras "addr" and "citycode".
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * start() and requestLocation() deliver the current fix to every registered listener, posted to
 * the main thread. Without a fix nothing is delivered. With a scan span of 1000 ms or more the fix
 * is delivered again every span until stop().
 */
public class LocationClient {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			if (started) {
				deliver();
				mainHandler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option == null ? new LocationClientOption() : option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		if (option.getScanSpan() >= 1000) {
			mainHandler.post(repeat);
		} else {
			deliver();
		}
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(repeat);
	}

	/**
	 * Asks for one more fix.
	 *
	 * @return 0 when asked, 1 when the client is not started (then nothing is delivered)
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		deliver();
		return 0;
	}

	/**
	 * Posts the current fix, if there is one, to the listeners.
	 */
	private void deliver() {
		Location fix = lastKnownFix();
		// With no cached fix nothing is reported at all, whereas Baidu's client still calls the
		// listener, with a location whose type code marks the failure.
		if (fix == null) {
			return;
		}
		final BDLocation location = new BDLocation(fix);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private Location lastKnownFix() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null) {
					return fix;
				}
			} catch (RuntimeException e) {
				// no permission or no such provider: try the next one
			}
		}
		return null;
	}
}
