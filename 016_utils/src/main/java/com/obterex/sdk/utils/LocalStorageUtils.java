/*
 * Stores and reads typed values, a device identifier, a first-launch record and Java-serialized
 * objects in one private SharedPreferences file, so every method here, the subscription helpers
 * included, shares one key space. Each write commits synchronously, and each typed read falls back
 * to the caller's default when the key is absent or holds another type. The GUID and first-launch
 * helpers build on save and the typed reads to persist a value once and return it afterwards, and
 * writeObject/readObject store objects as Base64 text under a String key.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalStorageUtils {
    private static final String PREF_NAME = "com.obterex.sdk";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";
    private static final String KEY_GUID = "guid";
    public static final String KEY_UID_CREATE_TS = "created_ts";

    public static final String KEY_ACCOUNT_EMAIL = "account_email";

    public static final String KEY_INSTALL_SOURCE = "install_source";
    public static final String KEY_INSTALL_SOURCE_NETWORK = "install_source_network";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_VERSION_CODE = "version_code";

    /**
     * Dispatches on the runtime type; a value of any other type, or null, puts nothing, yet commit
     * still runs. commit writes synchronously before returning, so a following read of this file
     * sees the value.
     */
    public static void save(Context context, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        editor.commit();
    }

    /**
     * Only this reader guards against a null context, and it returns null rather than
     * defaultValue. A key stored as a non-String makes getString throw ClassCastException, which
     * is caught so defaultValue is returned.
     */
    public static String retrieve(Context context, String key, String defaultValue) {
        if (context == null)
            return null;
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = defaultValue;

        try {
            value = sp.getString(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same pattern as retrieve: a key saved with another type, for example a Long through save,
     * yields defaultValue instead of throwing.
     */
    public static int retrieveInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int value = defaultValue;
        try {
            value = sp.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long retrieveLong(Context context, String key, long defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long value = defaultValue;
        try {
            value = sp.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static float retrieveFloat(Context context, String key, float defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float value = defaultValue;
        try {
            value = sp.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean retrieveBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean value = defaultValue;
        try {
            value = sp.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static void wipe(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The first call with no stored GUID derives one from androidId through DeviceUtils.md5, or
     * from DeviceUtils.createUuid when androidId is null, and saves it; later calls return the
     * stored value and ignore androidId.
     */
    public static String retrieveOrCreateGuid(Context context, String androidId) {

        String guid = LocalStorageUtils.retrieve(context, KEY_GUID, null);

        if (guid == null) {
            if (androidId != null) {
                guid = DeviceUtils.md5(androidId);
            } else {
                guid =  DeviceUtils.createUuid();
            }
            LocalStorageUtils.save(context, KEY_GUID, guid);
        }
        return guid;
    }

    /**
     * 保存第一次的时间
     */
    public static void saveFirstLaunchIfNeed(Context context) {

        // The timestamp is committed before the flag is cleared, so once isFirstLaunch is false
        // getFirstLaunchTs has a value; a second call does nothing.
        if (isFirstLaunch(context)) {
            save(context, KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
            save(context, KEY_FIRST_LAUNCH, false);
        }
    }

    /**
     * 是否第一次打开
     */
    public static boolean isFirstLaunch(Context context) {
        // An absent key defaults to true, so a fresh install counts as a first launch until
        // saveFirstLaunchIfNeed runs.
        return retrieveBoolean(context, KEY_FIRST_LAUNCH, true);
    }

    /**
     * 获取第一次的时间
     */
    public static long getFirstLaunchTs(Context context) {
        // Returns 0 until saveFirstLaunchIfNeed has recorded the time.
        return retrieveLong(context, KEY_FIRST_LAUNCH_TS, 0);
    }

    /**
     * Serializes the object with Java serialization, Base64-encodes the bytes and stores them as a
     * String under key; if serialization throws, for example on a non-Serializable field, the
     * exception is printed and nothing is saved.
     */
    public static void writeObject(Context context, String key, Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            os.writeObject(object);
            byte[] sessionByteArray = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            save(context, key, new String(sessionByteArray));
            os.close();
            baos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverses writeObject; returns null when the key is absent, the context is null, or decoding
     * or deserialization throws, so callers cannot tell a missing entry from a failed read.
     */
    public static Object readObject(Context context, String key) {
        Object object = null;
        try {
            String sessionStr = retrieve(context, key, null);
            if (sessionStr != null) {
                byte[] sessionByteArray = Base64.decode(sessionStr.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(sessionByteArray);
                ObjectInputStream is = new ObjectInputStream(bais);
                object = is.readObject();
                is.close();
                bais.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Reads the same file and key space as retrieve, returning null when the key is absent or not
     * a String.
     */
    public static String getSubscriptionLocalSave(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = null;
        try {
            value = sp.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Stores subsJson under key in the shared file, so a key also used by the other helpers here
     * is overwritten.
     */
    public static void saveSubscriptionToLocal(Context context, String key, String subsJson) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, subsJson);
        editor.commit();
    }
}
