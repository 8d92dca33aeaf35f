package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for FFmpegAndroid's FFmpegNotSupportedException: no ffmpeg can be used on this device.
 */
public class FFmpegNotSupportedException extends Exception {
}
