package cn.sharesdk.tencent.qzone;

/**
 * Stand-in for the social share SDK's QZone platform (not part of the app): its name.
 */
public class QZone {
    public static final String NAME = "QZone";
}
