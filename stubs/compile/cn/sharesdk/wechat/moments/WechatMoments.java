package cn.sharesdk.wechat.moments;

/**
 * Stand-in for the social share SDK's WechatMoments platform (not part of the app): its name.
 */
public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
