// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * build() returns the builder's own object; the SDK builds a new one.
 */
public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos = new ArrayList<>();

    @Override
    public String toString() {
        return "photos " + photos;
    }

    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            content.photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return content;
        }
    }
}
