/*
 * Gathers screen-size helpers, toast helpers and ShareSDK share calls for QZone, QQ,
 * WechatMoments, Wechat and SinaWeibo. Screen sizes come from the default display's metrics, and
 * the logical variants divide them by density. Each static share method builds a
 * Platform.ShareParams from content, link, image and title. It fills an empty title or text from
 * string resources, picks an image or webpage share type from whichever of image and link are
 * given, then attaches the optional listener and calls share. The instance's
 * platformActionListener turns share results into toasts on the main thread.
 */
package com.elvitro.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elvitro.Util.FileUtils;
import com.elvitro.music.IMusicApplication;
import com.elvitro.musiclass.R;

import java.util.HashMap;

public class UIHelper {

    /**
     * Density cache used only by dip2px; 0 means not yet read, and it is filled lazily from the
     * application's resources. Because it is public and static, any write here changes every later
     * conversion.
     */
    public static float density;

    /**
     * Reads density afresh on each call from the given context and ignores the cached field.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(float dipValue) {
        if (density == 0) {
            density = IMusicApplication.getInstance().getResources().getDisplayMetrics().density;
        }
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px. For negative values the cast truncates toward zero, so
        // -10 dp gives -27.
        return (int) (dipValue * density + 0.5f);
    }

    /**
     * 返回逻辑宽
     *
     * @param context .
     * @return .
     */
    public static int getScreenWidthLG(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);
        int widthPixels = outMetrics.widthPixels;
        // Integer division by density, truncated: 1080 px at density 3.0 gives 360.
        return (int) (widthPixels / getDensity(context));
    }

    /**
     * 返回逻辑高
     *
     * @param context .
     * @return .
     */
    public static int getScreenHeightLG(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);
        int height = outMetrics.heightPixels;
        return (int) (height / getDensity(context));
    }

    /**
     * 返回物理宽
     *
     * @param context .
     * @return .
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);
        return outMetrics.widthPixels;
    }

    /**
     * 返回物理高
     *
     * @param context .
     * @return .
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics outMetrics = getDisplayMetricsInternal(context);
        return outMetrics.heightPixels;
    }

    /**
     * Builds a new DisplayMetrics from the context's default display on every call, so nothing
     * here is cached, unlike density.
     */
    private static DisplayMetrics getDisplayMetricsInternal(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    public UIHelper() {
    }

    /**
     * Uses the application context so the toast holds no activity. The y offset of 180 px lifts it
     * above the bottom edge. Toast.makeText needs a thread with a Looper, which is why the share
     * listener posts to the main looper before calling this.
     */
    public void toastMsg(int stringId) {
        String message = IMusicApplication.getInstance().getString(stringId);
        Toast toast = Toast.makeText(IMusicApplication.getInstance(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 180);
        toast.show();
    }

    public void toastMsg(String msg) {
        Toast toast = Toast.makeText(IMusicApplication.getInstance(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 180);
        toast.show();
    }

    /**
     * Each callback posts its toast to the main looper, so the toast is built on the main thread
     * whichever thread ShareSDK calls from. Success shows share_success, while both error and
     * cancel show share_error. The field belongs to an instance, so callers must pass it into the
     * static share methods themselves.
     */
    PlatformActionListener platformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toastMsg(R.string.share_success);
                }
            });
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toastMsg(R.string.share_error);
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int i) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toastMsg(R.string.share_error);
                }
            });
        }
    };


    /**
     * Fallback thumbnail for webpage shares to QZone, QQ and WechatMoments when the caller
     * supplies no image.
     */
    public static final String urlIcon = "http://s.musicapp.example/static/images/download_qr_new.jpg";

    /**
     * Site name and site URL are set whatever is being shared.
     */
    public static void shareToQzone(Context context, String content, String urlLink, String imgUrl, String title, PlatformActionListener platformActionListener) {
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setSite(context.getString(R.string.app_name));
        shareParams.setSiteUrl("http://musicapp.example/");
        // A non-empty imgUrl makes this an image-only share, and link, title and text are then
        // left unset. A value starting with "http" in any case goes to setImageUrl; anything else,
        // such as "/sdcard/a.jpg", is treated as a local file path.
        if (!TextUtils.isEmpty(imgUrl)) {
            if (imgUrl.toLowerCase().startsWith("http"))
                shareParams.setImageUrl(imgUrl);
            else {
                shareParams.setImagePath(imgUrl);
            }
            shareParams.setShareType(Platform.SHARE_IMAGE);
        } else {
            shareParams.setUrl(urlLink);
            shareParams.setImageUrl(urlIcon);
            shareParams.setShareType(Platform.SHARE_WEBPAGE);
            shareParams.setTitleUrl(urlLink); // 网友点击链接后，可以看到分享的详情
            // Empty title falls back to share_title and empty content to app_name, so a webpage
            // share never goes out without a title or text.
            if (TextUtils.isEmpty(title))
                shareParams.setTitle(context.getString(R.string.share_title));
            else
                shareParams.setTitle(title);
            if (!TextUtils.isEmpty(content)) {
                shareParams.setText(content);
            } else {
                shareParams.setText(context.getString(R.string.app_name));
            }
        }
        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        // A null listener leaves the platform's current listener untouched rather than clearing
        // it.
        if (platformActionListener != null)
            qzone.setPlatformActionListener(platformActionListener);
        qzone.share(shareParams);
    }

    public static void shareToQQ(final Context context, String content, String urlLink, String imgUrl, String title, PlatformActionListener platformActionListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // Unlike QZone, the title is set before the image check, so image shares carry it too.
        if (TextUtils.isEmpty(title)) {
            sp.setTitle(context.getString(R.string.share_title));
        } else {
            sp.setTitle(title);
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            if (imgUrl.toLowerCase().startsWith("http"))
                sp.setImageUrl(imgUrl);
            else {
                sp.setImagePath(imgUrl);
            }
            sp.setShareType(Platform.SHARE_IMAGE);
        } else {
            sp.setUrl(urlLink);
            sp.setImageUrl(urlIcon);
            sp.setTitleUrl(urlLink); // 网友点击链接后，可以看到分享的详情
            sp.setShareType(Platform.SHARE_WEBPAGE);
            if (!TextUtils.isEmpty(content)) {
                sp.setText(content);
            } else {
                sp.setText(context.getString(R.string.app_name));
            }
        }

        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        if (platformActionListener != null)
            qq.setPlatformActionListener(platformActionListener);
        qq.share(sp);
    }

    /**
     * Title and text fallbacks run first. Non-empty content then overwrites the title as well, so
     * the caller's title survives only when content is empty.
     */
    public static void shareToWechatMoments(Context context, String content, String urlLink, String imgUrl, String title, PlatformActionListener platformActionListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        if (TextUtils.isEmpty(title)) {
            sp.setTitle(context.getString(R.string.share_title));
        } else {
            sp.setTitle(title);
        }
        sp.setTitleUrl(urlLink); // 网友点击链接后，可以看到分享的详情
        sp.setSiteUrl("http://musicapp.example/");
        if (!TextUtils.isEmpty(content)) {
            sp.setText(content);
            sp.setTitle(content);
        } else {
            sp.setText(context.getString(R.string.app_name));
        }

        // Only an image gives an image share. Only a link gives a webpage share with urlIcon as
        // thumbnail. Both give a webpage share that uses the caller's image as thumbnail. With
        // neither, no share type and no URL are set.
        if (TextUtils.isEmpty(imgUrl) || TextUtils.isEmpty(urlLink)) {
            if (!TextUtils.isEmpty(imgUrl)) {
                if (imgUrl.toLowerCase().startsWith("http"))
                    sp.setImageUrl(imgUrl);
                else {
                    sp.setImagePath(imgUrl);
                }
                sp.setShareType(Platform.SHARE_IMAGE);
            } else if (!TextUtils.isEmpty(urlLink)) {
                sp.setUrl(urlLink);
                sp.setImageUrl(urlIcon);
                sp.setShareType(Platform.SHARE_WEBPAGE);
            }
        } else {
            if (imgUrl.toLowerCase().startsWith("http"))
                sp.setImageUrl(imgUrl);
            else {
                sp.setImagePath(imgUrl);
            }
            sp.setUrl(urlLink);
            sp.setShareType(Platform.SHARE_WEBPAGE);
        }

        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        if (platformActionListener != null)
            wechatMoments.setPlatformActionListener(platformActionListener);
        wechatMoments.share(sp);
    }

    public static void shareToWechat(Context context, String content, String urlLink, String imgUrl, String title, PlatformActionListener platformActionListener) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitleUrl(urlLink); // 网友点击链接后，可以看到分享的详情
        sp.setSiteUrl("http://musicapp.example/");
        if (TextUtils.isEmpty(title)) {
            sp.setTitle(context.getString(R.string.share_title));
        } else {
            sp.setTitle(title);
        }
        if (!TextUtils.isEmpty(content)) {
            sp.setText(content);
        } else {
            sp.setText(context.getString(R.string.app_name));
        }

        // With no imgUrl, the app icon file becomes the image path. A link-only webpage share
        // therefore carries that icon rather than urlIcon as in WechatMoments.
        if (TextUtils.isEmpty(imgUrl)) {
            sp.setImagePath(FileUtils.getAppIconPath(context));
        }

        // Same three-way choice as WechatMoments, except that the link-only case keeps the app
        // icon path set above.
        if (TextUtils.isEmpty(imgUrl) || TextUtils.isEmpty(urlLink)) {
            if (!TextUtils.isEmpty(imgUrl)) {
                if (imgUrl.toLowerCase().startsWith("http"))
                    sp.setImageUrl(imgUrl);
                else {
                    sp.setImagePath(imgUrl);
                }
                sp.setShareType(Platform.SHARE_IMAGE);
            } else if (!TextUtils.isEmpty(urlLink)) {
                sp.setUrl(urlLink);
                sp.setShareType(Platform.SHARE_WEBPAGE);
            }
        } else {
            if (imgUrl.toLowerCase().startsWith("http"))
                sp.setImageUrl(imgUrl);
            else {
                sp.setImagePath(imgUrl);
            }
            sp.setUrl(urlLink);
            sp.setShareType(Platform.SHARE_WEBPAGE);
        }

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        if (platformActionListener != null)
            wechat.setPlatformActionListener(platformActionListener);
        wechat.share(sp);
    }

    /**
     * Always sends SHARE_IMAGE, even when no image is given.
     */
    public static void shareToWeibo(Context context, String content, String urlLink, String imgUrl, String title, PlatformActionListener platformActionListener) {
        Platform.ShareParams shareParams = new Platform.ShareParams();

        if (TextUtils.isEmpty(title)) {
            shareParams.setTitle(context.getString(R.string.share_title));
        } else {
            shareParams.setTitle(title);
        }

        if (!TextUtils.isEmpty(content)) {
            shareParams.setText(content);
        } else {
            shareParams.setText(context.getString(R.string.app_name));
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            if (imgUrl.toLowerCase().startsWith("http"))
                shareParams.setImageUrl(imgUrl);
            else {
                shareParams.setImagePath(imgUrl);
            }
        } else {
            // Without an image, the link is added to the text. The raw arguments are joined, not
            // the fallback, so content "Hi" and link "u" give "Hiu", and a null content gives
            // "null" before the link.
            shareParams.setText(content + urlLink);
        }
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        shareParams.setShareType(Platform.SHARE_IMAGE);
        weibo.SSOSetting(false);
        if (platformActionListener != null)
            weibo.setPlatformActionListener(platformActionListener);
        weibo.share(shareParams);
    }
}
