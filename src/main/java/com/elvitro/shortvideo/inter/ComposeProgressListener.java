package com.elvitro.shortvideo.inter;

/**
 * Reports video compose progress, then the output path on success or an error message.
 */
public interface ComposeProgressListener {

    /**
     * 合成进度
     *
     * @param progress Video Compose Progress
     */
    void onComposeProgress(int progress);

    /**
     * 合成成功
     *
     * @param videoPath The final path of the synthesized video
     */
    void onComposeSuccess(String videoPath);

    /**
     * 合成失败
     *
     * @param errMsg Error message
     */
    void onComposeFailed(String errMsg);
}
