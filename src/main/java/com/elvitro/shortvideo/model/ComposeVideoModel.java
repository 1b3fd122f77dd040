package com.elvitro.shortvideo.model;

import java.util.List;

/**
 * 合成编辑视频时 需要的信息
 */
public class ComposeVideoModel {

    //主视频 (即上传视频的原声)
    public String mainVideoPath;

    //主视频的时长
    public long mainVideoDuration;

    //需要合成的片段列表
    public List<VideoFragmentModel> fragmentModelList;

    //mainvideo 裁切开始时间 在mainvideo 取节目时间段
    public long programStartTime;

    //mainvideo 裁切结束时间
    public long programEndTime;
    //合并后的音视频,临时目录
    public String composeVideoTmpPath;

    //mainvideo 最后保存的音视频, 这个最后是需要存到相册
    public String finalComposeVideoPath;

    //合成进度
    public int composeProgress;

    //合并后的音频,临时目录
    public String aacFileTmpPath;
}
