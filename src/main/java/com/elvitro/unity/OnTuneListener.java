/*
 * Callbacks for delay, volume, tuning, recognition and chord results, plus raw recorded bytes and
 * playback progress by index.
 */
package com.elvitro.unity;

public interface OnTuneListener {

    void onDelayCalFinish(float delayMs, float delayRatio);

    void onVolumeCalFinish(float volume);

    void onTuneFinish(float frequency, float adjustHz);

    void onRecognizeFinish(int recognizedState, int recognizedScore, int score, int correctNum, int accuNum, int continuousNum);

    void onChordFinish(int[] chords, float[] scores, int music_log_state, int score, int lastScore);

    void recordCallback(byte[] data);

    void onPlayOverCallback(int index, float progress);
}
