/*
 * Stand-in for the ad SDK's AdManager, an outside ad service that is not rebuilt here: init
 * accepts the app's settings and fetches no ads.
 */
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int interval, boolean testMode) {
	}
}
