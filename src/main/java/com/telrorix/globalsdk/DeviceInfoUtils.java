/*
 * Collects device, app and network facts for SDK requests, each as one URL-encoded "key=value"
 * query fragment. Most getters wrap their lookup in try/catch and return "" on failure, so a
 * caller can join the results with "&" without aborting the whole request. getAppVersion and
 * getNetworkConnection instead fall back to a placeholder value and still return a fragment.
 * getChannel, getPackageName and getOSType have no catch, and the getTotalRAM helper returns a raw
 * human-readable size that getRam then encodes. All lookups that need a Context go through
 * App.getContext.
 */
package com.telrorix.globalsdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class DeviceInfoUtils {
    public static String getAppVersion() throws UnsupportedEncodingException {
        // Stays "unknown" when the package lookup throws, so a fragment is always returned.
        String appVersion = "unknown";
        try {
            appVersion = App.getContext().getApplicationContext().getPackageManager()
                    .getPackageInfo(App.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            // do nothing
        }
        return String.format("GameVersion=%s", URLEncoder.encode(appVersion, "UTF-8"));
    }

    public static String getBoard() throws UnsupportedEncodingException {
        String board;
        try {
            // The same pattern repeats for brand, CPU ABI, hardware, manufacturer and model:
            // encode a Build constant, or return "" if encoding throws.
            board = String.format("board=%s", URLEncoder.encode(Build.BOARD, "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            board = "";
        }
        return board;
    }

    public static String getBrand() throws UnsupportedEncodingException {
        String brand;
        try {
            brand = String.format("brand=%s", URLEncoder.encode(Build.BRAND, "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            brand = "";
        }
        return brand;
    }

    public static String getChannel() throws UnsupportedEncodingException {
        // Reads the channel cached by the attribution paths; before any is stored it is "", which
        // gives "channel=".
        String channel = CacheUtils.getChannel();
        return String.format("channel=%s", URLEncoder.encode(channel, "UTF-8"));
    }

    public static String getCpu() throws UnsupportedEncodingException {
        String cpu;
        try {
            cpu = String.format("cpu=%s", URLEncoder.encode(Build.CPU_ABI, "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            cpu = "";
        }
        return cpu;
    }

    public static String getDevice() throws UnsupportedEncodingException {
        String info;
        try {
            // Uses the Settings.Secure ANDROID_ID as the device value; a null ID makes the encoder
            // throw, so "" is returned.
            info = String.format("device=%s", URLEncoder.encode(Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            info = "";
        }
        return info;
    }

    public static String getDeviceSize() throws UnsupportedEncodingException {
        String displayDescription;

        try {
            DisplayMetrics display = App.getContext().getResources().getDisplayMetrics();
            displayDescription = String.format(
                    "diagonal=%s&width=%s&height=%s&density=%s&dpi=%s",
                    URLEncoder.encode(String.valueOf(Math.sqrt(
                            Math.pow(display.widthPixels / display.xdpi, 2) + Math.pow(display.heightPixels / display.ydpi, 2))), "UTF-8"),
                    URLEncoder.encode(String.valueOf(display.widthPixels), "UTF-8"),
                    URLEncoder.encode(String.valueOf(display.heightPixels), "UTF-8"),
                    URLEncoder.encode(String.valueOf(display.density), "UTF-8"),
                    URLEncoder.encode(String.valueOf(display.densityDpi), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            displayDescription = "";
        }

        return displayDescription;
    }

    public static String getHardware() throws UnsupportedEncodingException {
        String hardware;

        try {
            hardware = String.format("hardware=%s", URLEncoder.encode(Build.HARDWARE, "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            hardware = "";
        }

        return hardware;
    }

    @SuppressLint("MissingPermission")
    public static String getIMEI() throws UnsupportedEncodingException {
        String IMEI;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = String.format("IMEI=%s", URLEncoder.encode(telephonyManager.getDeviceId(), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            IMEI = "";
        }

        return IMEI;
    }

    public static String getKernel() throws UnsupportedEncodingException {
        String kernel;

        try {
            kernel = String.format("kernel=%s", URLEncoder.encode(System.getProperty("os.version"), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            kernel = "";
        }

        return kernel;
    }

    @SuppressLint("MissingPermission")
    public static String getMac() throws UnsupportedEncodingException {
        String mac;

        try {
            WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            // When no MAC is reported, the method returns "" rather than a key with an empty
            // value.
            String macAddress = wInfo.getMacAddress();
            if (macAddress == null) {
                mac = "";
            } else {
                // Colons are removed before encoding, so six two-digit groups become twelve hex
                // digits.
                mac = String.format("MACAddress=%s", URLEncoder.encode(macAddress.replace(":", ""), "UTF-8"));
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            mac = "";
        }

        return mac;
    }

    public static String getManufacturer() throws UnsupportedEncodingException {
        String manufacturer;

        try {
            manufacturer = String.format("manufacturer=%s", URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            manufacturer = "";
        }

        return manufacturer;
    }

    public static String getModel() throws UnsupportedEncodingException {
        String model;

        try {
            model = String.format("model=%s", URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            model = "";
        }

        return model;
    }

    public static String getNetworkConnection() throws UnsupportedEncodingException {
        // Stays "unknow" if either getNetworkInfo call returns null or throws, because the catch
        // swallows the error.
        String networkFlag = "unknow";

        try {
            ConnectivityManager connManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi is checked first, so a device with both networks available reports "Wifi".
            // isAvailable reports whether a connection is possible, not whether one is active.
            if (mWifi.isAvailable()) {
                networkFlag = "Wifi";
            } else if (mMobile.isAvailable()) {
                networkFlag = "Mobile";
            } else {
                networkFlag = "NoInternet";
            }
        } catch (Exception e) {
            // do nothing
        }

        return String.format("networkConnection=%s", URLEncoder.encode(networkFlag, "UTF-8"));
    }

    public static String getNetworkProvider() throws UnsupportedEncodingException {
        String provider;

        try {
            TelephonyManager manager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperatorName returns the registered carrier name, which can be "" on
            // devices without a SIM or signal.
            provider = String.format("networkProvider=%s", URLEncoder.encode(manager.getNetworkOperatorName(), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            provider = "";
        }

        return provider;
    }

    public static String getOSType() {
        // Constant; needs no lookup and cannot fail.
        return String.format("osType=%s", "Android");
    }

    public static String getOSVersion() throws UnsupportedEncodingException {
        String version;

        try {
            version = String.format("osVersion=%s", URLEncoder.encode("Android " + Build.VERSION.RELEASE, "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            version = "";
        }

        return version;
    }

    public static String getOpengl() throws UnsupportedEncodingException {
        String openGL;

        try {
            ActivityManager activityManager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // getGlEsVersion returns a string such as "3.2".
            openGL = String.format("openGL=%s", URLEncoder.encode(configurationInfo.getGlEsVersion(), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            openGL = "";
        }

        return openGL;
    }

    public static String getPackageName() throws UnsupportedEncodingException {
        String packageName = App.getContext().getPackageName();
        // No try here, so a null App context throws out of this method.
        return packageName != null ? String.format("gamePackageName=%s", URLEncoder.encode(packageName, "UTF-8")) : "";
    }

    public static String getPhoneType() throws UnsupportedEncodingException {
        String phoneType;

        try {
            TelephonyManager manager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getPhoneType is an integer constant, sent as its decimal string.
            phoneType = String.format("phoneType=%s", URLEncoder.encode(String.valueOf(manager.getPhoneType()), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            phoneType = "";
        }

        return phoneType;
    }

    public static String getRam() throws UnsupportedEncodingException {
        try {
            // getTotalRAM can throw NumberFormatException when it finds no digits; the catch here
            // turns that into "".
            String ram = getTotalRAM();
            if (ram != null) {
                ram = String.format("ram=%s", URLEncoder.encode(ram, "UTF-8"));
                return ram;
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }
        return "";
    }

    public static String getSoftwardVersion() throws UnsupportedEncodingException {
        String version;

        try {
            TelephonyManager manager = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceSoftwareVersion can return null, which makes the encoder throw, so the
            // catch returns "".
            version = String.format("softwareVersion=%s", URLEncoder.encode(manager.getDeviceSoftwareVersion(), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            version = "";
        }

        return version;
    }

    public static String getTotalRAM() {

        DecimalFormat df = new DecimalFormat("#.##");
        String tRam = "";
        double totalRam = 0;
        RandomAccessFile reader;
        String load;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read; in /proc/meminfo that line is the total memory in kB.
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Keeps the last run of digits on the line, so "MemTotal:  3882924 kB" gives
            // "3882924".
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            // Throws NumberFormatException when no digits were found; that is not an IOException,
            // so it goes up to the caller.
            totalRam = Double.parseDouble(value);

            double mb = totalRam / 1024.0;
            double gb = totalRam / 1048576.0;
            double tb = totalRam / 1073741824.0;

            // Picks the largest unit above 1: 3882924 kB gives gb ≈ 3.703 and tb < 1, so the
            // result is "3.7 GB" under the "#.##" pattern.
            if (tb > 1) {
                tRam = df.format(tb).concat(" TB");
            } else if (gb > 1) {
                tRam = df.format(gb).concat(" GB");
            } else if (mb > 1) {
                tRam = df.format(mb).concat(" MB");
            } else {
                tRam = df.format(totalRam).concat(" KB");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return tRam;
    }

    public static String getVersionSDK() throws UnsupportedEncodingException {
        // Always reports SDK version 1.
        return String.format("SDKVersion=%s", URLEncoder.encode(String.valueOf(1), "UTF-8"));
    }
}
