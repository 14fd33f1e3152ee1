// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

/**
 * build() hands out the builder's own object, not a new one.
 */
public final class ShareVideoContent extends ShareContent {

    private ShareVideo video;

    @Override
    public String toString() {
        return "video " + video;
    }

    public static class Builder {
        private final ShareVideoContent content = new ShareVideoContent();

        public Builder setVideo(ShareVideo video) {
            content.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return content;
        }
    }
}
