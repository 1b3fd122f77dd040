package com.elvitro.musicplayer;

/**
 * Events arrive from the service through PlayerControl, only after setCallback has set a listener.
 */
public interface PlayerEventListener {
    /**
     * 状态改变事件
     *
     * @param playstate 播放状态
     */
    void OnStateChangedCallback(int playstate);

    /**
     * 切歌事件 <br/>
     * 当播放器切换新的歌曲时回调
     *
     * @param index 当前歌曲
     */
    void OnIndexChangedCallback(int index);

    /**
     * 错误回调
     *
     * @param error 错误码
     * @param extra 附加错误信息
     */
    void OnErrorCallback(int error, String extra);

    /**
     * 完成事件
     */
    void OnCompletionCallback();
}
