package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's FFmpegExecuteResponseHandler: the answers of FFmpeg.execute, in the
 * order onStart, onProgress per printed line, onSuccess or onFailure, onFinish.
 */
public interface FFmpegExecuteResponseHandler {

    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
