// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

/**
 * build() hands out the builder's own object; the SDK builds a new one.
 */
public final class ShareOpenGraphContent extends ShareContent {

    private String previewPropertyName;
    private ShareOpenGraphAction action;

    @Override
    public String toString() {
        return "story " + previewPropertyName + " " + action;
    }

    public static class Builder {
        private final ShareOpenGraphContent content = new ShareOpenGraphContent();

        public Builder setPreviewPropertyName(String previewPropertyName) {
            content.previewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            content.action = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return content;
        }
    }
}
