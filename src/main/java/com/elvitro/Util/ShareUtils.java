/*
 * Translates a caller's share-platform code into an internal index from 0 to 4 and hands image,
 * link or link-with-image content to the matching UIHelper share call. The three public entry
 * points differ only in which of picture, text, url and title they fill; they pass empty strings
 * for the rest. All three end in share, which also notifies Unity for some platforms.
 */
package com.elvitro.Util;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;

import com.elvitro.music.util.UIHelper;
import com.unity3d.player.UnityPlayer;

public class ShareUtils {
    /**
     * Codes accepted as platformToShare. They are not the indices that share switches on:
     * SinaWeibo 1 becomes 0, WechatSession 22 becomes 1, QQFriend 24 becomes 2, WechatTimeline 23
     * becomes 3 and QZone 6 becomes 4.
     */
    public static final int SSDKPlatformTypeSinaWeibo = 1;
    public static final int SSDKPlatformSubTypeQZone = 6;
    public static final int SSDKPlatformSubTypeWechatSession = 22;
    public static final int SSDKPlatformSubTypeWechatTimeline = 23;
    public static final int SSDKPlatformSubTypeQQFriend = 24;

    public static void ShareImage(String picPath, int platformToShare, Context context, PlatformActionListener platformActionListener) {
        // Any code outside the five constants skips every case and leaves platform at 0, so it is
        // shared to Weibo.
        int platform = 0;
        switch (platformToShare) {
            case SSDKPlatformTypeSinaWeibo:
                platform = 0;
                break;
            case SSDKPlatformSubTypeWechatSession:
                platform = 1;
                break;
            case SSDKPlatformSubTypeWechatTimeline:
                platform = 3;
                break;
            case SSDKPlatformSubTypeQQFriend:
                platform = 2;
                break;
            case SSDKPlatformSubTypeQZone:
                platform = 4;
                break;
        }
        // Image share: only picPath is set, and text, url and title go as empty strings.
        share(platform, picPath, "", "", "", context, platformActionListener);
    }

    public static void ShareUrl(String url, String text, int platformToShare, Context context, PlatformActionListener platformActionListener) {
        int platform = 0;
        switch (platformToShare) {
            case SSDKPlatformTypeSinaWeibo:
                platform = 0;
                break;
            case SSDKPlatformSubTypeWechatSession:
                platform = 1;
                break;
            case SSDKPlatformSubTypeWechatTimeline:
                platform = 3;
                break;
            case SSDKPlatformSubTypeQQFriend:
                platform = 2;
                break;
            case SSDKPlatformSubTypeQZone:
                platform = 4;
                break;
        }
        // Link share without a picture: text and url are set, while picPath and title are empty.
        share(platform, "", text, url, "", context, platformActionListener);
    }

    public static void ShareUrl(String url, String title, String imgUrl, int platformToShare, Context context, PlatformActionListener platformActionListener) {
        int platform = 0;
        switch (platformToShare) {
            case SSDKPlatformTypeSinaWeibo:
                platform = 0;
                break;
            case SSDKPlatformSubTypeWechatSession:
                platform = 1;
                break;
            case SSDKPlatformSubTypeWechatTimeline:
                platform = 3;
                break;
            case SSDKPlatformSubTypeQQFriend:
                platform = 2;
                break;
            case SSDKPlatformSubTypeQZone:
                platform = 4;
                break;
        }
        // imgUrl goes in the picPath slot, so that parameter carries a path or an image URL
        // depending on the entry point; text is empty.
        share(platform, imgUrl, "", url, title, context, platformActionListener);
    }

    /**
     * Forwards its arguments to UIHelper in the order text, url, picPath, title, which differs
     * from its own parameter order.
     */
    static void share(int platform, String picPath, String text, String url, String title, Context context, PlatformActionListener platformActionListener) {
        // Weibo, QQ and QZone get no listener and send Unity "onShared" right after the call, with
        // "11", "12" or "13". The WeChat cases pass the listener and send no Unity message here.
        // An unknown platform does nothing.
        switch (platform) {
            // Unity响应分享成功信号，新浪微博
            case 0:
                UIHelper.shareToWeibo(context, text, url, picPath, title, null);
                UnityPlayer.UnitySendMessage("NativeBridgeHelper", "onShared", "11");
                break;
            // 微信好友
            case 1:
                UIHelper.shareToWechat(context, text, url, picPath, title, platformActionListener);
                break;
            // Unity响应分享成功信号，QQ好友
            case 2:
                UIHelper.shareToQQ(context, text, url, picPath, title, null);
                UnityPlayer.UnitySendMessage("NativeBridgeHelper", "onShared", "12");
                break;
            // 微信朋友圈
            case 3:
                UIHelper.shareToWechatMoments(context, text, url, picPath, title, platformActionListener);
                break;
            // Unity响应分享成功信号，QQ空间
            case 4:
                UIHelper.shareToQzone(context, text, url, picPath, title, null);
                UnityPlayer.UnitySendMessage("NativeBridgeHelper", "onShared", "13");
                break;
        }
    }

}
