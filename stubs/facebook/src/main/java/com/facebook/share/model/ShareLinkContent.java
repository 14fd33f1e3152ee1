// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

import android.net.Uri;

/**
 * build() returns the builder's own object, not a new one as in the SDK.
 */
public final class ShareLinkContent extends ShareContent {

    private Uri contentUrl;

    @Override
    public String toString() {
        return "link " + contentUrl;
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
