package cn.sharesdk.sina.weibo;

/**
 * Stand-in for the social share SDK's SinaWeibo platform (not part of the app): its name.
 */
public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
