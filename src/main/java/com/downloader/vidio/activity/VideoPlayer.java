package com.downloader.vidio.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.downloader.vidio.R;
import com.downloader.vidio.utils.GlobalUtils;
import com.downloader.vidio.utils.GoogleLibs;
import com.downloader.vidio.utils.SmartBitmap;
import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own player, manifest, sample-source, audio-focus and media-controller listener, so
 * every callback shares the fields below; most load-event callbacks are left empty.
 */
public class VideoPlayer extends AppCompatActivity implements ExoPlayer.Listener, ManifestFetcher.ManifestCallback<HlsPlaylist>,
        HlsSampleSource.EventListener, AudioManager.OnAudioFocusChangeListener, MediaController.MediaPlayerControl, ExtractorSampleSource.EventListener {

    public static final int TYPE_VIDEO = 0;
    /**
     * Allocator segments are 64 KiB (65,536 bytes); the two counts below multiply this into the
     * sample-source buffer sizes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * 256 segments give 16,777,216 bytes (16 MiB) of buffer for local file playback.
     */
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * 254 segments give 16,646,144 bytes of buffer for HLS playback.
     */
    private static final int MAIN_BUFFER_SEGMENTS = 254;

    private Context context;
    private ImageView backgroundImage;
    private ProgressBar progressBar;
    private Handler handler, handlerController;
    private TrackRenderer videoRenderer;
    private AudioManager audioManager;
    private SurfaceView vidSurface;
    private Resources res;
    private ExoPlayer exoPlayer;
    private LinearLayout adView;
    /**
     * Read from the JSON extra and used only as a ratio for sizing the surface in both
     * orientations.
     */
    private int streamWidth = 0, streamHeight = 0;
    private String userAgent;
    private ActionBar actionBar;
    private int screenWidth;
    private ViewGroup.LayoutParams videoLayout;
    private PlayerControl playerControl;
    private boolean isPrepared = false, streamOnline = true;
    private MediaController controller;
    private Window window;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_player);

        context = this;
        res = getResources();
        window = getWindow();
        GlobalUtils globalUtils = new GlobalUtils(this);
        // Keeps the display on for the whole time the activity window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        actionBar = getSupportActionBar();
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        vidSurface = (SurfaceView) findViewById(R.id.surfView);
        // USER_PORTRAIT needs API 18; orientation stays locked to portrait until videoPrepared
        // releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        screenWidth = globalUtils.getScreenWidth();

        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        handler = new Handler();
        handlerController = new Handler();
        userAgent = Util.getUserAgent(this, "VideoPlayer");
        HlsPlaylistParser parser = new HlsPlaylistParser();
        // Two renderers, matching the video and audio renderers passed to prepare later.
        exoPlayer = ExoPlayer.Factory.newInstance(2);
        playerControl = new PlayerControl(exoPlayer);
        controller = new MediaController(this);

        Intent intent = getIntent();
        if (intent != null){
            adView = (LinearLayout) findViewById(R.id.adView);
            // Ads and analytics run only when the static reference held by MainActivity is set.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null){
                googleLibs.admob(adView);
                googleLibs.analistycs();
            }

            String dataStream = intent.getStringExtra("streamData");
            try{
                // A missing or non-numeric key throws JSONException, which is caught below and
                // shown through playerError.
                JSONObject info = new JSONObject(dataStream);
                String videoUrl = info.getString("streamUrl");
                streamWidth = info.getInt("streamWidth");
                streamHeight = info.getInt("streamHeight");

                // StringUtils.startsWith returns false for a null URL, so a null counts as an
                // online stream here.
                if (StringUtils.startsWith(videoUrl, "file://")){
                    streamOnline = false;
                }

                if (videoUrl != null && !videoUrl.isEmpty()){
                    // The surface is sized and the default logo is blurred into the background
                    // first; a loaded thumbnail replaces that background later.
                    setLayout();
                    setUI(getBitmapLogo());

                    String videoThumb = intent.getStringExtra("videoThumb");
                    String videoTitle = intent.getStringExtra("videoTitle");

                    setInfo(videoTitle);
                    setThumb(videoThumb);

                    // Remote URLs are parsed as HLS; singleLoad reports on the handler's looper,
                    // which belongs to the thread running onCreate, so onSingleManifest runs
                    // there.
                    if (streamOnline){
                        ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<>(videoUrl, new DefaultUriDataSource(this, userAgent), parser);
                        playlistFetcher.singleLoad(handler.getLooper(), this);
                    }else{
                        playLocal(Uri.parse(videoUrl));
                    }

                }else{
                    playerError(res.getString(R.string.general_error, "videoUrl null"));
                }
            }catch (JSONException e){
                playerError(res.getString(R.string.general_error, e.getMessage()));
            }
        }else{
            playerError(res.getString(R.string.general_error, "intent null"));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Any touch not consumed by a child view shows the controller; returning false leaves the
        // event unhandled.
        if (!controller.isShowing() && !isFinishing()){
            controller.show();
        }
        return false;
    }

    /**
     * Fits the surface to screen width and scales height by the stream's ratio: 1280x720 on a
     * 1080-wide screen gives 720/1280*1080 = 607.5, cast to 607. A streamWidth of 0 makes the
     * float ratio infinite and the cast yields Integer.MAX_VALUE; both 0 yields NaN and a height
     * of 0.
     */
    private void setLayout(){
        videoLayout = vidSurface.getLayoutParams();
        videoLayout.width = screenWidth;
        videoLayout.height = (int)(((float)streamHeight / (float)streamWidth) * screenWidth);
        vidSurface.setLayoutParams(videoLayout);
    }

    private void setInfo(String videoTitle){
        if (videoTitle != null && !videoTitle.isEmpty()){
            actionBar.setTitle(videoTitle);
        }
    }

    /**
     * Loads the thumbnail through SmartBitmap; on failure the logo is used again, so setUI runs a
     * second time either way once the load completes.
     */
    private void setThumb(String thumbUrl){
        if (thumbUrl != null && !thumbUrl.isEmpty()){
            SmartBitmap smartBitmap = new SmartBitmap(context, thumbUrl, new SmartBitmap.onBitmapResponse() {
                @Override
                public void onBitmapComplete(Bitmap bitmap, String error) {
                    if (bitmap != null){
                        setUI(bitmap);
                    }else{
                        setUI(getBitmapLogo());
                    }
                }
            });
            smartBitmap.execute();
        }
    }

    /**
     * Shows the message and closes the activity; it releases nothing itself, and onPlayerError
     * runs finishPlaying before calling it.
     */
    public void playerError(String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Back is handled here without calling super, with the same teardown as onBackPressed; other
     * keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finishPlaying();
            finish();
        }else{
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onBackPressed(){
        finishPlaying();
        finish();
    }

    /**
     * Changes before isPrepared are ignored, since orientation is locked to portrait until then.
     * screenWidth was measured in portrait, so in landscape it becomes the height: 1080 with a
     * 16:9 stream gives a width of 1080*1.777... = 1920.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if (isPrepared){
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                actionBar.hide();
                adView.setVisibility(View.GONE);
                float aspectRatio = (float)streamWidth / (float)streamHeight;
                videoLayout.height = screenWidth;
                videoLayout.width = (int)(screenWidth * aspectRatio);
                vidSurface.setLayoutParams(videoLayout);
            }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                actionBar.show();
                adView.setVisibility(View.VISIBLE);
                videoLayout.width = screenWidth;
                videoLayout.height = (int)(((float)streamHeight / (float)streamWidth) * screenWidth);
                vidSurface.setLayoutParams(videoLayout);
            }
        }
    }

    /**
     * READY can be reported again after buffering or seeking, so videoPrepared may run more than
     * once; ENDED tears the player down and closes the screen.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state){
        switch (state){
            case ExoPlayer.STATE_ENDED:
                finishPlaying();
                finish();
                break;
            case ExoPlayer.STATE_READY:
                videoPrepared();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the spinner, lets the device rotate, and attaches the controller to the surface with
     * this activity as its player.
     */
    private void videoPrepared(){
        progressBar.setVisibility(View.GONE);
        isPrepared = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        controller.setMediaPlayer(this);
        controller.setAnchorView(vidSurface);
        controller.setEnabled(true);

        // Showing is posted, not done inline, and skipped if the activity is already closing by
        // the time it runs.
        handlerController.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()){
                    controller.show();
                }
            }
        });
    }

    @Override
    public void onPlayWhenReadyCommitted(){
    }

    /**
     * Releases the player and audio focus first, then shows the error and finishes.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error){
        finishPlaying();
        playerError(error.getMessage());
    }

    /**
     * Decoded fresh on each call, both as the initial background and as the fallback when no
     * thumbnail loads.
     */
    public Bitmap getBitmapLogo(){
        return BitmapFactory.decodeResource(res, R.drawable.default_background);
    }

    /**
     * The blurred copy fades from full to half opacity over one second and stays there because of
     * setFillAfter.
     */
    public void setUI(Bitmap bitmap){
        final Bitmap blurred = blurImage(bitmap, 25.0f);
        backgroundImage.setImageBitmap(blurred);

        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);

        // Palette extraction runs asynchronously, so bar colours change after the background is
        // already shown.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // Falls back to black when the palette finds no muted swatch.
                int color = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));
                // Slightly translucent variant for the system bars
                int alphaColor = Color.argb(Math.round(0.9f * Color.alpha(color)), Color.red(color), Color.green(color), Color.blue(color));
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
                // Status and navigation bar colours can only be set from API 21; older devices get
                // only the action bar colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    window.setStatusBarColor(alphaColor);
                    window.setNavigationBarColor(alphaColor);
                }
            }
        });
    }

    /**
     * Blurs into a new ARGB_8888 bitmap of the same size; U8_4 matches its four 8-bit channels.
     * The radius of 25 passed by setUI is the intrinsic's upper limit. A new RenderScript context
     * is created per call and destroyed after the result is copied back.
     */
    private Bitmap blurImage(Bitmap input, float radius){
        Bitmap outputBitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(this);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, input);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.setRadius(radius);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        renderScript.destroy();

        return outputBitmap;
    }

    /**
     * Builds a single extractor source shared by the video renderer and the audio renderer; the
     * bandwidth meter posts to handler but has no listener.
     */
    private void playLocal(Uri videoUri){
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(handler, null);
        DataSource dataSource = new DefaultUriDataSource(this, bandwidthMeter, userAgent);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(videoUri, dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT, handler, this, 0);
        videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        // The surface goes through the player's message queue without blocking, so it is delivered
        // on the playback thread.
        pushSurface(false);
        exoPlayer.prepare(videoRenderer, audioRenderer);
        exoPlayer.addListener(this);
        // Without audio focus the player is prepared but stays paused until the controller's start
        // is used.
        if (requestFocus()){
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Builds the HLS pipeline from the fetched playlist; one bandwidth meter is shared by the data
     * source and the chunk source, so measured throughput feeds variant selection.
     */
    @Override
    public void onSingleManifest(HlsPlaylist manifest){
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

        DataSource dataSource = new DefaultUriDataSource(this, bandwidthMeter, userAgent);
        // The two trailing values are buffer durations in milliseconds, 5000 and 20000, used by
        // the chunk source when switching variants.
        HlsChunkSource chunkSource = new HlsChunkSource(true, dataSource, manifest, DefaultHlsTrackSelector.newDefaultInstance(this), bandwidthMeter, timestampAdjusterProvider, 5000L, 20000L);

        // Renderer creation, surface push, prepare and focus check follow the same order as
        // playLocal.
        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, BUFFER_SEGMENT_SIZE * MAIN_BUFFER_SEGMENTS, handler, this, 0);
        videoRenderer = new MediaCodecVideoTrackRenderer(this, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        pushSurface(false);
        exoPlayer.prepare(videoRenderer, audioRenderer);
        exoPlayer.addListener(this);
        if (requestFocus()){
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Requests permanent music-stream focus; later changes reach onAudioFocusChange, which leaves
     * playback as it is.
     */
    public boolean requestFocus(){
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing before a renderer exists. The blocking variant waits for the playback thread to
     * take the surface; both callers here pass false.
     */
    private void pushSurface(boolean blockForSurfacePush) {
        if(videoRenderer == null) {
            return;
        }
        if(blockForSurfacePush) {
            exoPlayer.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, vidSurface.getHolder().getSurface());
        } else {
            exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, vidSurface.getHolder().getSurface());
        }
    }

    /**
     * stop() is called only once playback reached READY, while release() and abandoning audio
     * focus run in every case.
     */
    private void finishPlaying(){
        if (controller != null && controller.isShowing()){
            controller.hide();
        }
        if (exoPlayer != null){
            if (isPrepared){
                exoPlayer.stop();
            }
            exoPlayer.release();
        }
        audioManager.abandonAudioFocus(this);
    }

    /**
     * A playlist that cannot be fetched or parsed ends the activity with the error text.
     */
    @Override
    public void onSingleManifestError(IOException error){
        playerError(res.getString(R.string.general_error, error.getMessage()));
    }

    /**
     * Load, discard and format events from both sample sources arrive here and are ignored;
     * failures that stop playback reach onPlayerError.
     */
    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
    }

    /**
     * Focus loss or regain changes nothing.
     */
    @Override
    public void onAudioFocusChange(int focusChange){

    }

    /**
     * These MediaController callbacks each delegate to PlayerControl, which wraps exoPlayer; times
     * and positions are in milliseconds.
     */
    @Override
    public void start(){
        playerControl.start();
    }

    @Override
    public void pause(){
        playerControl.pause();
    }

    @Override
    public int getDuration(){
        return playerControl.getDuration();
    }

    @Override
    public int getCurrentPosition(){
        return playerControl.getCurrentPosition();
    }

    /**
     * The argument is the target position in milliseconds chosen on the controller's seek bar.
     */
    @Override
    public void seekTo(int i){
        playerControl.seekTo(i);
    }

    @Override
    public boolean isPlaying(){
        return playerControl.isPlaying();
    }

    @Override
    public int getBufferPercentage(){
        // The controller uses this to draw the secondary progress of buffered media.
        return playerControl.getBufferPercentage();
    }

    @Override
    public boolean canPause(){
        return playerControl.canPause();
    }

    @Override
    public boolean canSeekBackward(){
        return playerControl.canSeekBackward();
    }

    @Override
    public boolean canSeekForward(){
        return playerControl.canSeekForward();
    }

    /**
     * Passed through from PlayerControl unchanged.
     */
    @Override
    public int getAudioSessionId(){
        return playerControl.getAudioSessionId();
    }
}
