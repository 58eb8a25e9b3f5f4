/*
 * Static helpers that read device identity: the build model and manufacturer, the Android ID, the
 * telephony device ID and subscriber ID, and an MD5 of the Android ID joined with the telephony
 * device ID. getDeviceId and getHashedDeviceId return the same hash. Every telephony call needs a
 * Context and goes through the TelephonyManager system service.
 */
package com.cydavel.ccreading.reader.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cydavel.ccreading.reader.hash.Md5Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DeviceUtils {
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        return getHashedDeviceId(context);
    }

    public static String getHashedDeviceId(Context context) {
        // The two IDs are concatenated before hashing, so a null from either side becomes the text
        // "null" in the hashed input, per Java string concatenation.
        return Md5Utils.stringMd5(getAndroidId(context) + getImei(context));
    }

    public static final String getCustomerServiceDevice() {
        String device = "";
        Process process = null;
        try {
            // Reads a system property by running getprop as a child process and taking the first
            // line it prints.
            process = Runtime.getRuntime().exec("getprop apps.customerservice.device");
            device = new BufferedReader(new InputStreamReader(
                    process.getInputStream())).readLine();
            device = device.toUpperCase();
            if (null != process) {
                process.destroy();
                process = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Destroys the child process if it is still set, which covers the path where an
            // exception skipped the earlier destroy.
            if (null != process) {
                process.destroy();
                process = null;
            }
        }
        // An empty or null property value falls back to Build.MANUFACTURER, so the result is
        // upper-cased whichever source it came from.
        if (TextUtils.isEmpty(device)) {
            device = Build.MANUFACTURER;
        }
        return device.toUpperCase();
    }

    public static String getSubscriberId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    public static String getImei(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
