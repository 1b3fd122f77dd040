package cn.sharesdk.tencent.qq;

/**
 * Stand-in for the social share SDK's QQ platform (not part of the app): its name.
 */
public class QQ {
    public static final String NAME = "QQ";
}
