/*
 * Static helpers: a null-or-empty string check, exact package-name matchers, a device identifier
 * string built from four system and hardware ids, a fixed list of package names and a fixed DNS
 * server list.
 */
package org.vd.dragon.vpn;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class Utils {
	/**
	 * Both null and "" count as empty; a string of spaces does not.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	/**
	 * Exact, case-sensitive comparison against five fixed names; like the other matchers it calls
	 * equals on the argument, so a null packageName throws NullPointerException.
	 */
	public static boolean isLiveMe(String packageName) {
		return packageName.equals("com.plusme.live")
				||packageName.equals("com.cmcm.live")
				||packageName.equals("com.europe.live")
				||packageName.equals("com.highlive.live")
				||packageName.equals("com.alive.android");
	}
	
	public static boolean isYouTube(String packageName) {
		return packageName.equals("com.google.android.youtube");
	}
	
	public static boolean isGoogleCamera(String packageName) {
		return packageName.equals("com.google.android.GoogleCamera");
	}
	
	public static boolean isGoogleChrome(String packageName) {
		return packageName.equals("com.android.chrome");
	}
	
	public static boolean isKuaiShou(String packageName) {
		return packageName.equals("com.smile.gifmaker");
	}
	
	
	/**
	 * Joins four device identifiers with "||"; any identifier that is null or withheld comes out
	 * empty, so the result always holds exactly three separators.
	 */
	public static String UUID(Context context) {
		return getImei(context)+"||"+getAndroidId(context)+"||"+getWlanId(context)+"||"+getBluetooth();
	}
	
	@SuppressLint("MissingPermission")
	private static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id;
		try {
			id = tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10 and later, or a missing phone-state permission, refuse the id.
			id = null;
		}
		return id == null ? "" :id;
	}
	
	private static String getAndroidId(Context context) {
		// Reads the ANDROID_ID secure setting through the content resolver; a null result becomes
		// an empty string.
		String id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		return id == null ? "" :id;
	}
	
	private static String getWlanId(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		// Since Android 6 ordinary apps get a fixed placeholder here instead of the real address,
		// so this part of the identifier can be the same on many devices.
		String id = wifiInfo.getMacAddress();
		return id == null ? "" :id;
	}
	
	@SuppressLint("MissingPermission")
	private static String getBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String id;
		try {
			// A device without Bluetooth has no default adapter.
			id = adapter == null ? null : adapter.getAddress();
		} catch (SecurityException e) {
			// Android 12 and later refuse the address without the Bluetooth connect permission.
			id = null;
		}
		return id == null ? "" :id;
	}
	
	/**
	 * Builds a new mutable list on each call, so callers may change it freely; it holds nineteen
	 * names, including every name isLiveMe and isKuaiShou accept.
	 */
	static List<String> getAllowedApplications() {
		List<String> list = new ArrayList<String>();
		list.add("com.ss.android.ugc.aweme");
		list.add("com.zhiliaoapp.musically");
		list.add("com.tencent.mm");
		list.add("com.tencent.mobileqq");
		list.add("com.whatsapp");
		list.add("com.whatsapp.w4b");
		list.add("com.smile.gifmaker");
		list.add("com.plusme.live");
		list.add("com.cmcm.live");
		list.add("com.europe.live");
		list.add("com.highlive.live");
		list.add("com.alive.android");
		list.add("com.mingin.xhs");
		list.add("org.telegram.messenger.web");
		list.add("com.xingin.xhs");
		list.add("com.ss.android.lark");
		list.add("com.facebook.katana");
		list.add("com.twitter.android");
		list.add("com.ss.android.ugc.trill");
		return list;
	}

	/**
	 * Returns a new one-element array with a fixed resolver address on each call.
	 */
	public static String[] getDnsServers() {
		return new String[] {"1.1.1.1"};
	}
}
