// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * build() returns the builder's own object, not a new one as in the SDK.
 */
public final class ShareOpenGraphObject {

    private final Map<String, String> values = new TreeMap<>();

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Builder {
        private final ShareOpenGraphObject object = new ShareOpenGraphObject();

        public Builder putString(String key, String value) {
            object.values.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return object;
        }
    }
}
