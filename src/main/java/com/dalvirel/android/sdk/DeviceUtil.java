/*
 * Gathers device identifiers and builds the SDK user agent string. getDeviceIds puts every
 * identifier it can read into a map that the request payloads carry, while getVendorId picks a
 * single identifier through a chain of fallbacks. getUserAgent joins the app's package and version
 * with many Build fields.
 */
package com.dalvirel.android.sdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

public class DeviceUtil {
	@SuppressLint("NewApi")
	public static String getVendorId(Application application) {
		// The fallback chain is IMEI, then Build.SERIAL on API 9 and later. Below API 9 it goes to
		// ANDROID_ID, then a hashed Wi-Fi MAC, then null.
		String vendorId = null;
		
        try {
            // Try to get IMEI
            TelephonyManager telephonyManager = ((TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE));
            // getDeviceId throws SecurityException without phone-state permission, which leaves
            // vendorId null.
            vendorId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
        	e.printStackTrace();
        }

        // The fifteen-zero IMEI string is handled the same as a missing one.
        if (vendorId == null || vendorId.equals("000000000000000")) {
        	// Fall back to the Android serial number
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        		// From API 9 the serial is taken without further checks, so the ANDROID_ID and MAC
        		// steps run only on older releases.
        		vendorId = Build.SERIAL;
        	} else {
        		// No Serial, try to get Android ID
        		vendorId = Secure.getString(application.getContentResolver(), Secure.ANDROID_ID);

                // Android ID isn't guaranteed to be available, so try to get MAC
                if (vendorId == null || vendorId.equals("9774d56d682e549c") || vendorId.equals("000000000000000")) {
                	if (application.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
                		try {
                            WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
                            WifiInfo info = wifiManager.getConnectionInfo();
                            String mac = info.getMacAddress();
                            // Upper-casing with Locale.ENGLISH keeps the hash independent of the
                            // device locale. The 20-byte SHA-1 digest becomes 28 Base64
                            // characters.
                            mac = mac.toUpperCase(Locale.ENGLISH);
                            
                            MessageDigest md = MessageDigest.getInstance("SHA-1");
                            byte[] digest = md.digest(mac.getBytes());
                            
                            vendorId = Base64.encodeToString(digest, Base64.NO_WRAP);
                            return vendorId;
                		} catch (Exception e) {
                			LogUtil.debug("Failed to get mac address!");
                			e.printStackTrace();
                		}
                	}
                	// Reached when the permission is missing or reading the MAC fails; the result
                	// is then null.
                	vendorId = null;
                }
        	}
        }

		return vendorId;
	}

	@SuppressLint("NewApi")
	public static HashMap<String, String> getDeviceIds(Application application) {
		// Keys are added only when reached, and values may be null, for example when getDeviceId
		// returns null.
		HashMap<String, String> ids = new HashMap<String, String>();

		try {
			TelephonyManager telephonyManager = ((TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE));
			// A SecurityException leaves the "imei" key absent.
			ids.put("imei", telephonyManager.getDeviceId());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			ids.put("android_build_serial", Build.SERIAL);
		}
		
		ids.put("android_id", Secure.getString(application.getContentResolver(), Secure.ANDROID_ID));
		
		if (application.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
			try {
				WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				// Unlike getVendorId, the raw MAC is stored here without hashing.
				ids.put("mac", info.getMacAddress());
            } catch (Exception e) {
            	LogUtil.debug("Failed to get mac address!");
            	e.printStackTrace();
            }
		}

		return ids;
	}

	/**
	 * Throws NameNotFoundException if the app's own package cannot be looked up; the request tasks
	 * catch it and treat it as a failed request.
	 */
	public static String getUserAgent(Application application) throws NameNotFoundException {
		PackageManager pm = application.getPackageManager();
		PackageInfo info = pm.getPackageInfo(application.getPackageName(), 0);
		
		// The SDK name and Consts.VERSION come first, followed by semicolon-separated fields in
		// the order given in the comment below.
		String userAgent = "AdSdk_Android/" + Consts.VERSION + "; ";
		
		// SDK/Version; App Package/Version; OS Codename/Version/Inc. (SDK); Manufacturer/Product (Model); Board; Bootloader; Device; Hardware; Build Type; Build Display; Build Tags
		
		userAgent += info.packageName + "/" + info.versionCode + "; ";
		userAgent += Build.VERSION.CODENAME + "/" + Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL + "(" + Build.VERSION.SDK_INT + "); ";
		userAgent += Build.MANUFACTURER + "/" + Build.PRODUCT + " (" + Build.MODEL + "); ";
		userAgent += Build.BOARD + "; " + Build.BOOTLOADER + "; " + Build.DEVICE + "; " + Build.HARDWARE + "; ";
		userAgent += Build.TYPE + "; " + Build.DISPLAY + "; " + Build.TAGS;
		
		return userAgent;
	}
}
