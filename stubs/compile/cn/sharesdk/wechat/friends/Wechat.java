package cn.sharesdk.wechat.friends;

/**
 * Stand-in for the social share SDK's Wechat platform (not part of the app): its name.
 */
public class Wechat {
    public static final String NAME = "Wechat";
}
