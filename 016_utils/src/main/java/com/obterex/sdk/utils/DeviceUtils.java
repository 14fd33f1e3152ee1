/*
 * Static helpers for device ids, hardware and OS facts, the game version, digests, and AES
 * decryption. The version name and code are cached in LocalStorageUtils: the getters read the
 * cache and call resetGameVersionInfo to fill it from PackageManager when it is empty. getUuid
 * derives a name-based UUID from the Android id and falls back to a stored guid when there is
 * none. Digests come out as lowercase hex, two digits per byte.
 */
package com.obterex.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device facts, digests and the config cipher. The cipher is AES/ECB/PKCS5Padding whose 16-byte
 * key is the MD5 of the key string, with the cipher text in Base64.
 */
public class DeviceUtils {

    /**
     * Gives 32 hex characters. Every Java platform must support MD5 and UTF-8, so the checked
     * exceptions are rethrown unchecked.
     */
    public static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key and the data are turned into bytes with the platform default charset. The result is
     * 64 hex characters.
     */
    public static String encryptHmacSha256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
        return toHex(mac.doFinal(data.getBytes()));
    }

    /**
     * Undoes the class comment's cipher: it Base64-decodes the text, uses the 16-byte MD5 of the
     * key as an AES-128 key in ECB mode, removes the PKCS5 padding and decodes the plain bytes as
     * UTF-8.
     */
    public static String decryptAES(String cipherText, String key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255: byte -1 becomes 255 and is written "ff",
            // not "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String createUuid() {
        // Random on every call, unlike getUuid.
        return UUID.randomUUID().toString();
    }

    /**
     * A stable id of this device: the same Android id always gives the same value.
     */
    public static String getUuid(Context context) {
        String androidId = getAndroidId(context);
        // No Android id: a guid kept in local storage stands in for it.
        if (androidId == null) {
            return LocalStorageUtils.retrieveOrCreateGuid(context, null);
        }
        // A name-based (MD5, type 3) UUID, so the same id bytes always map to the same value.
        return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            // Any failure, such as a missing Wi-Fi service or connection info, gives null.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the version from the cache that resetGameVersionInfo fills, filling it on first use.
     */
    public static String getGameVersionName(Context context) {
        String name = LocalStorageUtils.retrieve(context, LocalStorageUtils.KEY_VERSION_NAME, null);
        if (name == null) {
            resetGameVersionInfo(context);
            name = LocalStorageUtils.retrieve(context, LocalStorageUtils.KEY_VERSION_NAME, null);
        }
        return name;
    }

    public static int getGameVersionCode(Context context) {
        int code = LocalStorageUtils.retrieveInt(context, LocalStorageUtils.KEY_VERSION_CODE, -1);
        // -1 marks that no code is cached. After the refill the default is 0, so a failed refill
        // returns 0 rather than -1.
        if (code < 0) {
            resetGameVersionInfo(context);
            code = LocalStorageUtils.retrieveInt(context, LocalStorageUtils.KEY_VERSION_CODE, 0);
        }
        return code;
    }

    /**
     * Overwrites both cached values from the package. A failure is only printed, which leaves the
     * cache as it was.
     */
    public static void resetGameVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            LocalStorageUtils.save(context, LocalStorageUtils.KEY_VERSION_NAME, info.versionName);
            LocalStorageUtils.save(context, LocalStorageUtils.KEY_VERSION_CODE, info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The share of one CPU that this process has used since it started, in percent.
     */
    public static float getProcessCpuRate() {
        // For example, a process alive for 10,000 ms that used 2,500 ms of CPU gives 25.0. An age
        // of 0 gives 0 and avoids dividing by zero.
        long alive = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return alive > 0 ? 100f * Process.getElapsedCpuTime() / alive : 0;
    }

    public static String getSystemAvaialbeMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Returns a human-readable size string, not a byte count.
        return Formatter.formatFileSize(context, info.availMem);
    }

    /**
     * The MemTotal line of /proc/meminfo, or null when it can't be read.
     */
    public static String getTotalMemory() {
        // The reader is closed on every path. A line "MemTotal:  3882644 kB" gives "3882644 kB".
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return line.substring("MemTotal:".length()).trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
