// Stand-in for the Facebook SDK (not the real library).
package com.facebook.share.model;

/**
 * build() hands out the builder's own object, where the SDK builds a new one.
 */
public final class GameRequestContent {

    private String to;
    private String message;

    public String getTo() {
        return to;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setTo(String to) {
            content.to = to;
            return this;
        }

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public GameRequestContent build() {
            return content;
        }
    }
}
