package com.priterex.replaykit.screenrecoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * The device's encoders for a mime type, in the order the codec list gives them.
     */
    public static MediaCodecInfo[] findEncodersByType(String mimeType) {
        List<MediaCodecInfo> infos = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    infos.add(info);
                }
            }
        }
        return infos.toArray(new MediaCodecInfo[0]);
    }

    /**
     * "AVCProfileMain", say, gives that AVC profile; "Default" or an unknown name gives null, the
     * encoder's own choice.
     */
    public static MediaCodecInfo.CodecProfileLevel toProfileLevel(String profile) {
        try {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.class.getField(profile).getInt(null);
            return level;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static void createDirIfNotExist(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
