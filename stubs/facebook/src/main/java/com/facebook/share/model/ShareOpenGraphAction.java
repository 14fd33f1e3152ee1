// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * build() returns the builder's own object, where the SDK builds a new one.
 */
public final class ShareOpenGraphAction {

    private String actionType;
    private final Map<String, ShareOpenGraphObject> objects = new TreeMap<>();

    @Override
    public String toString() {
        return actionType + " " + objects;
    }

    public static class Builder {
        private final ShareOpenGraphAction action = new ShareOpenGraphAction();

        public Builder setActionType(String actionType) {
            action.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            action.objects.put(key, object);
            return this;
        }

        public ShareOpenGraphAction build() {
            return action;
        }
    }
}
