/*
 * Maps each login kind to a group and a platform tag, and converts between account types and their
 * text names. The group carries the server API name that getApi returns. Non-social types get the
 * tag "fp". fromString parses names and aliases without regard to case. fromObterexType goes the
 * other way, giving a lowercase name or a platform tag.
 */
package com.obterex.sdk.account;

public enum ObterexAccountType {
    // group - express_signin
    Express(Group.Express),
    // group - signin
    Email(Group.Email),
    Mobile(Group.Mobile),
    // group - sns
    Facebook(Group.Social, "fb"),
    Naver(Group.Social, "naver"),
    Google(Group.Social, "google"),
    Twitter(Group.Social, "twitter"),
    Cache(Group.Cache, "cache"),
    Platform(Group.Platform, "platform")
    ;

    /**
     * Several groups share an API string: Platform and Express both give "express_signin", while
     * Social and Cache both give "login_with_sns".
     */
    public enum Group {
        Express("express_signin"),
        Email("signin"),
        Mobile("todo"),
        Social("login_with_sns"),
        Platform("express_signin"),
        Cache("login_with_sns");

        private final String api;
        Group(String api) {
            this.api = api;
        }
    }

    private final Group group;
    private final String platform;

    /**
     * This constructor gives the default platform tag "fp", so getSocialPlatform returns "fp" for
     * Express, Email and Mobile.
     */
    ObterexAccountType(Group group) {
        this.group = group;
        this.platform = "fp";
    }

    ObterexAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return group;
    }

    public String getApi() {
        return group.api;
    }

    /**
     * Returns the enum name, such as "Facebook", only for the Social group. Cache and Platform
     * carry a platform tag but still return null here.
     */
    public String getSocialType() {
        if (group.equals(Group.Social)) {
            return name();
        } else {
            return null;
        }
    }

    public String getSocialPlatform() {
        return platform;
    }

    /**
     * Parsing ignores case: "FB", "fb" and "Facebook" all give Facebook. Unknown text gives null,
     * as does null input.
     */
    public static ObterexAccountType fromString(String string) {
        if (string == null) {
            return null;
        }
        ObterexAccountType type = null;
        switch (string.toLowerCase()) {
            case "express":
                type = Express;
                break;
            case "email":
                type = Email;
                break;
            case "mobile":
                type = Mobile;
                break;
            case "facebook":
            case "fb":
                type = Facebook;
                break;
            case "naver":
                type = Naver;
                break;
            case "google":
                type = Google;
                break;
            case "twitter":
                type = Twitter;
                break;
            case "cache":
                type = Cache;
                break;
            case "platform":
                type = Platform;
        }
        return type;
    }

    /**
     * Express gives "express" and Email gives "email". The social types and Platform give their
     * tag, so Facebook gives "fb". Mobile and Cache have no case and give null.
     */
    public static String fromObterexType(ObterexAccountType obterexType) {
        if (obterexType == null) {
            return null;
        }
        String string = null;
        switch (obterexType) {
            case Express:
                string= Express.name().toLowerCase();
                break;
            case Email:
                string = Email.name().toLowerCase();
                break;
            case Naver:
                string = Naver.getSocialPlatform();
                break;
            case Google:
                string = Google.getSocialPlatform();
                break;
            case Twitter:
                string = Twitter.getSocialPlatform();
                break;
            case Facebook:
                string = Facebook.getSocialPlatform();
                break;
            case Platform:
                string = Platform.getSocialPlatform();
        }
        return string;
    }
}
