// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

import android.net.Uri;

/**
 * build() returns the builder's own object, not a new one.
 */
public final class ShareVideo {

    private Uri localUrl;

    @Override
    public String toString() {
        return String.valueOf(localUrl);
    }

    public static class Builder {
        private final ShareVideo video = new ShareVideo();

        public Builder setLocalUrl(Uri localUrl) {
            video.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return video;
        }
    }
}
