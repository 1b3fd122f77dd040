package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Stand-in for the social share SDK's entry point (not part of the app): one Platform a name.
 */
public class ShareSDK {

    private static final HashMap<String, Platform> sPlatforms = new HashMap<>();

    public static synchronized Platform getPlatform(String name) {
        Platform platform = sPlatforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            sPlatforms.put(name, platform);
        }
        return platform;
    }
}
