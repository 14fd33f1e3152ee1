// Stand-in for the Adobe AIR runtime (not the real one): an ActionScript value handed to a
// native function; reading it as another type fails, as in the runtime.
package com.adobe.fre;

public class FREObject {

    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public String getAsString() {
        if (value instanceof String) {
            return (String) value;
        }
        throw new IllegalStateException("type mismatch: " + value + " is not a String");
    }

    public int getAsInt() {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        throw new IllegalStateException("type mismatch: " + value + " is not an int");
    }
}
