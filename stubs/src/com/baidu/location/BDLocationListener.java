/*
 * Stand-in for the Baidu location SDK (com.baidu.location): see LocationClient.
 */
package com.baidu.location;

/**
 * Receives the fixes of a LocationClient, on the main thread.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
