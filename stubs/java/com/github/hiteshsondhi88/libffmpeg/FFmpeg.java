package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for FFmpegAndroid's FFmpeg: hands the work to the host's own `ffmpeg` (found on PATH).
 * loadBinary checks that `ffmpeg -version` runs and answers at once; execute runs ffmpeg with
 * exactly the given arguments in the background, one command at a time, and answers on the main
 * looper: onStart, onProgress for each line printed (stdout and stderr, split at \r and \n),
 * onSuccess or onFailure by the exit status with the whole output, then onFinish.
 */
public class FFmpeg {

    private static final String BINARY = "ffmpeg";
    private static FFmpeg instance;

    private Process process;
    private boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        boolean works;
        try {
            Process check = new ProcessBuilder(BINARY, "-version").redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            readAll(check.getInputStream(), null);
            works = check.waitFor() == 0;
        } catch (IOException e) {
            works = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            works = false;
        }
        if (works) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return running;
    }

    public synchronized void killRunningProcesses() {
        if (process != null) {
            process.destroy();
        }
    }

    public void execute(String[] cmd, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        final List<String> command = new ArrayList<>();
        command.add(BINARY);
        command.addAll(Arrays.asList(cmd));
        final StringBuilder output = new StringBuilder();
        final Process started;
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("an ffmpeg command is still running");
            }
            running = true;
            try {
                // Started here, so that a kill right after execute reaches it.
                process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
            } catch (IOException e) {
                output.append(e.getMessage());
            }
            started = process;
        }
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(started, output, handler);
            }
        }, "ffmpeg").start();
    }

    private void runCommand(Process started, StringBuilder output, final FFmpegExecuteResponseHandler handler) {
        boolean success = false;
        try {
            if (started != null) {
                readAll(started.getInputStream(), new LineSink(output, handler));
                success = started.waitFor() == 0;
            }
        } catch (IOException e) {
            output.append(e.getMessage());
        } catch (InterruptedException e) {
            output.append(e.getMessage());
        }
        synchronized (this) {
            process = null;
            running = false;
        }
        final boolean ok = success;
        final String message = output.toString();
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            }
        });
    }

    /** Reads the stream to its end, giving each non-empty line (ended by \r or \n) to the sink. */
    private static void readAll(InputStream in, LineSink sink) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(in));
        try {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0 && sink != null) {
                        sink.line(line.toString());
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0 && sink != null) {
                sink.line(line.toString());
            }
        } finally {
            reader.close();
        }
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Keeps the whole output and passes each line to onProgress on the main looper. */
    private class LineSink {
        private final StringBuilder output;
        private final FFmpegExecuteResponseHandler handler;

        LineSink(StringBuilder output, FFmpegExecuteResponseHandler handler) {
            this.output = output;
            this.handler = handler;
        }

        void line(final String text) {
            output.append(text).append('\n');
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onProgress(text);
                }
            });
        }
    }
}
