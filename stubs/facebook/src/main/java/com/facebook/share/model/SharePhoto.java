// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * build() hands out the builder's own object, so later setters change it; the SDK builds a new
 * one.
 */
public final class SharePhoto {

    private Uri imageUrl;
    private Bitmap bitmap;

    @Override
    public String toString() {
        return bitmap != null ? "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() : "image " + imageUrl;
    }

    public static class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setImageUrl(Uri imageUrl) {
            photo.imageUrl = imageUrl;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            photo.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return photo;
        }
    }
}
