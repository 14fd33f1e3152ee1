// Stand-in for the Helpshift support SDK (not the real library): values kept for the app's session, such as the
// open screen ("current_open_screen").
package com.helpshift.support.storage;

import java.util.HashMap;
import java.util.Map;

public class IMAppSessionStorage {
    private static final IMAppSessionStorage instance = new IMAppSessionStorage();
    private final Map<String, Object> values = new HashMap<>();

    public static IMAppSessionStorage getInstance() {
        return instance;
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
