/*
 * Plain data holder for one video segment used in composing: its time range, volume, local file
 * path and whether it is the main fragment carrying the original sound.
 */
package com.elvitro.shortvideo.model;

/**
 * 视频片段类
 * 用于合成视频 需传入的视频片段数据类型
 */
public class VideoFragmentModel {

    /**
     * 视频在视频中的开始时间
     */
    public long startTime;
    /**
     * 视频结束时间
     */
    public long endTime;

    /**
     * 视频声音大小
     */
    public float volume;

    /**
     * 视频在本地的路径
     */
    public String videoPath;

    public boolean isMainFragment;  //是否是主片段， 即，原声

    public  VideoFragmentModel(){}

    /**
     * Assigns all five fields directly with no checks.
     */
    public VideoFragmentModel(long startTime, long endTime, float volume, String videoPath,boolean isMainFragment){
        this.startTime = startTime;
        this.endTime = endTime;
        this.volume = volume;
        this.videoPath = videoPath;
        this.isMainFragment=isMainFragment;
    }


}
