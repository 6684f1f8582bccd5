/*
 * Runs a full-screen capture screen for the modes handled here: 0 takes a photo, 1 records audio
 * through a native-backed MultimediaToolsImpl, and 2 records video with a MediaRecorder. The
 * static show method packs the caller's settings into intent extras. onCreate reads them back and
 * builds either the audio layout or a camera view driven by a CameraImpl, which getCameraImplClass
 * chooses at runtime. Each mode moves from capture to a review screen with ok and close buttons,
 * and resumeCaptureView goes back from review to capture. The exit paths set outputPath,
 * resultMimeType, resultCode and resultExtra before calling finish, and onDestroy reports them
 * once through NativeOnResult.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.e1c.mobile.orders.R;

import e.b.a.AudioPlaybackTicker;
import e.b.a.AudioPreparedListener;
import e.b.a.AudioSeekListener;
import e.b.a.ControlsOrientationListener;
import e.b.a.FlashModeListener;
import e.b.a.PhotoReviewView;
import e.b.a.PlaybackSeekListener;
import e.b.a.PlaybackTicker;
import e.b.a.SwitchCameraListener;
import e.b.a.VideoSurfaceListener;
import e.b.a.VideoTapListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureActivity extends Activity implements View.OnClickListener
{
    /**
     * videoDirectory and photoDirectory are built from this value once, when the class loads, so
     * changing mediaFolderName later leaves them as they were.
     */
    public static String mediaFolderName = "multimedia";
    public static String videoDirectory = mediaFolderName + "/video";
    public static String photoDirectory = mediaFolderName + "/photo";
    /**
     * Cache for getCameraImplClass; it stays null until a lookup succeeds.
     */
    public static Class<?> cameraImplClass = null;

    /**
     * Rotations are kept in degrees. show records deviceRotation from the launching activity's
     * display, onCreate derives displayRotation from it, and cameraRotation starts equal to
     * displayRotation.
     */
    public static int cameraRotation = 0;
    public static int displayRotation = 0;
    public static boolean isNaturalOrientation = true;
    public static int deviceRotation = 0;

    /**
     * Handle passed back to NativeOnResult. onDestroy zeroes it after the one report. It is still
     * 0 if onCreate bails out before reading the extras, so nothing is reported in that case.
     */
    public long nativeHandle;

    public int captureMode;
    /**
     * onDestroy reads these result fields. 0 marks success and is also what is left if no path
     * sets a code. onBackPressed uses 1, the finishWith methods use 2 to 4, and a failed audio
     * start stores the native result or 5.
     */
    public int resultCode = 0;
    public String resultMimeType;
    public String resultExtra;
    public String outputPath;

    public FrameLayout container;
    public OrientationEventListener orientationListener;
    /**
     * Last screen orientation applied in multi-window mode. It starts at -1, which matches no
     * orientation, so the first layout pass always sets the container's rotation.
     */
    public int lastWindowRotation = -1;
    public CameraImpl camera;

    public RotatableLayout overlayRoot;
    public RotatableLayout previewRoot;
    public ProcessingTask photoTask;
    public MediaRecorder recorder;
    public PhotoReviewView previewController;
    /**
     * recordingTimer is the on-screen Chronometer used in audio and video modes; recordTimer is
     * the java.util.Timer that blinks the microphone icon during audio capture.
     */
    public Chronometer recordingTimer;
    public Timer recordTimer;

    public ImageButton captureButton;
    public ImageButton switchCameraButton;
    public ImageButton flashButton;
    public ImageButton closeButton;
    public ImageButton okButton;
    public ImageButton playButton;
    public TextView durationTextView;
    public TextView elapsedTextView;
    public SeekBar seekBar;
    public ImageView statusImage;
    public ProgressBar progressBar;

    public Calendar calendar = Calendar.getInstance();
    public TimeZone utcZone = TimeZone.getTimeZone("UTC");

    public int quality;
    public boolean isRecording;
    /**
     * cameraReady is true while the live camera is shown and false while a photo or video review
     * replaces it. recorderPrepared tells releaseRecorder whether a reset is needed before
     * release.
     */
    public boolean cameraReady;
    public boolean recorderPrepared;

    // Photo features
    public boolean monochrome;
    public int flashlightMode;
    public String photoStamp;
    public boolean autoRotate;

    // Audio features
    public String audioOutputPath;
    public int audioFormat;
    public boolean audioStereo;
    public int audioSampleRate;
    public int audioEncodingBitRate;
    public boolean startRecording;
    public boolean disableListening;
    public boolean backRecording;

    public Handler handler;
    public MediaPlayer mediaPlayer;
    /**
     * Playback position in milliseconds. It is advanced by wall-clock time since lastTickTime
     * rather than read from the player. pausedTime is 0 unless onPause froze an audio recording's
     * chronometer.
     */
    public long playbackPosition;
    public boolean isPlaying;
    public long lastTickTime;
    public long pausedTime;

    public int frameWidth;
    public int frameHeight;

    /**
     * Launches the capture activity from App.sActivity. The rotation is read from the caller's
     * display first, because camera modes lock this activity to portrait. Only the extras used by
     * the chosen mode go into the bundle. Audio uses FLAG_ACTIVITY_SINGLE_TOP, photo and video use
     * FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, and any other mode sends only the handle and mode, with
     * no flags.
     */
    @Keep
    public static void show(long _nativeHandle, int _captureMode, int _cameraType, int _frameWidth, int _frameHeight,
                            int _quality, boolean _monochrome, int _flashlightMode, String _photoStamp,
                            String _audioOutputPath, int _audioFormat, boolean _audioStereo, int _audioSampleRate,
                            int _audioEncodingBitRate, boolean _startRecording, boolean _disableListening,
                            boolean _autoRotate, boolean _backRecording)
    {
        DeviceToolsManager.turnFlashlightOff();

        // Display.getRotation returns 0 to 3 for 0, 90, 180 and 270 degrees; onCreate multiplies
        // the value by 90.
        deviceRotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
        Activity activity = App.sActivity;

        Intent intent = new Intent(activity, CaptureActivity.class);

        Bundle bundle = new Bundle();
        bundle.putLong("native", _nativeHandle);
        bundle.putInt("mode", _captureMode);

        switch(_captureMode)
        {
            case 1:
                bundle.putString("audio_output_filepath", _audioOutputPath);
                bundle.putInt("audio_format", _audioFormat);
                bundle.putBoolean("audio_stereo", _audioStereo);
                bundle.putInt("audio_sample_rate", _audioSampleRate);
                bundle.putInt("audio_encoding_bit_rate", _audioEncodingBitRate);
                bundle.putBoolean("startrecording", _startRecording);
                bundle.putBoolean("disablelistening", _disableListening);
                bundle.putBoolean("back_recording", _backRecording);

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;

            case 2:
                bundle.putInt("camera_type", _cameraType);
                bundle.putInt("quality", _quality);

                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
            case 0:
                bundle.putInt("camera_type", _cameraType);
                bundle.putInt("width", _frameWidth);
                bundle.putInt("height", _frameHeight);
                bundle.putInt("quality", _quality);
                bundle.putBoolean("monochrome", _monochrome);
                bundle.putInt("flashlight", _flashlightMode);
                bundle.putString("photostamp", _photoStamp);
                bundle.putBoolean("autorotate", _autoRotate);

                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Both methods are implemented in native code. NativeGetMultimediaToolsImpl may return null,
     * and every caller here checks for that before use.
     */
    public static native void NativeOnResult(long nativeHandle, String outputPath, String mimeType, int resultCode, String resultExtra);
    public static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long nativeHandle);

    /**
     * Reads the extras written by show, builds the layout for the mode and, in camera modes,
     * creates and initialises the CameraImpl.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If this native call throws anything, the activity closes at once, before nativeHandle is
        // read, so onDestroy reports no result.
        try {
            PushNotificationService.NativeFake();
        }
        catch (Throwable e)
        {
            super.finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getExtras();
        // Stays -1 in audio mode, where no camera is opened.
        int cameraType = -1;

        // Missing extras leave every setting at its default value, which puts captureMode at 0,
        // the photo path.
        if(bundle != null)
        {
            nativeHandle = bundle.getLong("native");
            captureMode = bundle.getInt("mode");

            switch(captureMode)
            {
                case 1:
                    audioOutputPath = bundle.getString("audio_output_filepath");
                    audioFormat = bundle.getInt("audio_format");
                    audioStereo = bundle.getBoolean("audio_stereo");
                    audioSampleRate = bundle.getInt("audio_sample_rate");
                    audioEncodingBitRate = bundle.getInt("audio_encoding_bit_rate");
                    startRecording = bundle.getBoolean("startrecording");
                    disableListening = bundle.getBoolean("disablelistening");
                    backRecording = bundle.getBoolean("back_recording");
                    break;

                case 2:
                    cameraType = bundle.getInt("camera_type");
                    quality = bundle.getInt("quality");
                    break;

                case 0:
                    cameraType = bundle.getInt("camera_type");
                    frameWidth = bundle.getInt("width");
                    frameHeight = bundle.getInt("height");
                    quality = bundle.getInt("quality");
                    monochrome = bundle.getBoolean("monochrome");
                    flashlightMode = bundle.getInt("flashlight");
                    photoStamp = bundle.getString("photostamp");
                    autoRotate = bundle.getBoolean("autorotate");
            }
        }

        container = new FrameLayout(this);
        setContentView(container, new ViewGroup.LayoutParams(-1, -1));

        // Multi-window mode exists from API 24 on. While it is active, the container is turned
        // against the current screen orientation so the controls keep their portrait layout. For
        // example, landscape gives -90 degrees and reverse portrait gives -180.
        if(Build.VERSION.SDK_INT >= 24)
        {
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout()
                {
                    if(!isInMultiWindowMode()) return;

                    int curRotation = Utils.getScreenOrientation();

                    if(lastWindowRotation != curRotation)
                    {
                        switch(curRotation)
                        {
                            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                container.setRotation(-90f); break;
                            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                container.setRotation(0f); break;
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                container.setRotation(-270f); break;
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                container.setRotation(-180f); break;
                        }
                        lastWindowRotation = curRotation;
                    }
                }
            });
        }

        // Makes sure the media folder exists in the cache directory before any capture writes a
        // file there.
        Utils.prepareDirectory(new File(Utils.getCacheDirectory() + "/" + mediaFolderName));
        if(captureMode == 1)
        {
            // Audio mode follows the orientation of the activity underneath. No camera is created
            // here, so cameraReady stays false and onPause and onResume skip the camera calls.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            params.gravity = Gravity.CENTER;
            container.addView(layout, params);

            statusImage = new ImageView(this);
            statusImage.setAdjustViewBounds(true);
            statusImage.setImageResource(R.drawable.microphone_off);

            // The icon is 256 dp wide; setAdjustViewBounds derives its height from the image's
            // aspect ratio.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256), -2);
            params2.gravity = Gravity.CENTER;
            layout.addView(statusImage, params2);

            recordingTimer = new Chronometer(this);
            recordingTimer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
            recordingTimer.setGravity(Gravity.CENTER);
            recordingTimer.setTextColor(Color.BLACK);
            recordingTimer.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(-2, -2);
            layout.addView(recordingTimer, params3);

            addCloseButton(container, false);
            addCaptureButton();

            container.setBackgroundColor(Color.WHITE);

            // The capture button must already exist at this point, because startAudioCapture sets
            // its listener, icon and colour.
            if(startRecording) startAudioCapture();
        }
        else
        {
            // Example: deviceRotation 1 gives displayRotation 90, and cameraRotation starts at 90
            // as well; the window is then locked to portrait.
            displayRotation = deviceRotation * 90;
            cameraRotation = displayRotation;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // The assignment stores Utils.naturalOrientation in the static field; when that value
            // is false, cameraRotation is forced to 270.
            if(!(isNaturalOrientation = Utils.naturalOrientation)) cameraRotation = 270;
            container.setBackgroundColor(Color.BLACK);

            try
            {
                // The class is instantiated through its no-argument constructor. Any failure,
                // including a null class from getCameraImplClass, leaves camera null and skips
                // init.
                Class<?> cameraImpl = getCameraImplClass();
                camera = (CameraImpl) cameraImpl.getDeclaredConstructor().newInstance();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                camera = null;
            }

            if(camera != null)
            {
                camera.init(this, container, cameraType, captureMode, quality,
                        frameWidth, frameHeight, monochrome, flashlightMode, photoStamp, autoRotate);
            }

            cameraReady = true;

            // The listener is built only once; onStart enables it and onStop disables it.
            if(orientationListener == null)
            {
                orientationListener = new ControlsOrientationListener(this, this, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(orientationListener != null) orientationListener.enable();
    }

    @Override
    public void onStop()
    {
        if(orientationListener != null) orientationListener.disable();
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // On a review screen, back returns to live capture instead of closing the activity.
        if(resumeCaptureView()) return;
        // An audio recording still in progress is stopped first. The result is then cancel, code
        // 1, with no file.
        if(captureMode == 1 && isRecording) stopAudioCapture();

        outputPath = null;
        resultMimeType = null;
        resultCode = 1;

        removeControls();
        finish();
    }

    @Override
    public void onDestroy()
    {
        // The camera is released before the base teardown. The result is reported last and only
        // once, so the native side receives the final values from whichever path called finish.
        if(camera != null)
        {
            camera.release();
            camera = null;
        }

        super.onDestroy();
        if(nativeHandle != 0)
        {
            NativeOnResult(nativeHandle, outputPath, resultMimeType, resultCode, resultExtra);
            nativeHandle = 0;
        }
    }

    @Override
    public void onPause()
    {
        // While audio is recording without backRecording, the chronometer is frozen and the pause
        // time is kept so onResume can shift its base. The native tools then decide what happens:
        // with no instance, or when onActivityPause returns false, recording stops and the
        // playback screen is built.
        if(captureMode == 1)
        {
            if(isRecording)
            {
                if(!backRecording)
                {
                    pausedTime = SystemClock.elapsedRealtime();
                    recordingTimer.stop();
                }

                MultimediaToolsImpl instance = NativeGetMultimediaToolsImpl(nativeHandle);
                if(instance == null || !instance.onActivityPause(this)) setupPlayback();
            }
        }
        else releaseRecorder();

        if(cameraReady) camera.onPause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(captureMode == 1)
        {
            if(isRecording)
            {
                // Moves the chronometer base forward by the time spent paused. Example: base 1000,
                // paused at 5000, resumed at 8000 gives base 4000, so the display resumes at the 4
                // s shown before the pause.
                if(pausedTime > 0)
                {
                    recordingTimer.setBase(recordingTimer.getBase() + SystemClock.elapsedRealtime() - pausedTime);
                    pausedTime = 0;
                    recordingTimer.start();
                }

                MultimediaToolsImpl instance = NativeGetMultimediaToolsImpl(nativeHandle);
                if(instance != null) instance.onActivityResume(this);
            }
        }
        else if(cameraReady) camera.onResume();
    }

    @Override
    public void onClick(View view)
    {
        // The close button always behaves like back; every other view is handled per mode.
        if(view == closeButton)
        {
            onBackPressed();
        }
        else
        {
            switch(captureMode)
            {
                case 1:
                    if(view == captureButton)
                    {
                        // While recording, the capture button stops capture and opens playback;
                        // otherwise it starts a new recording.
                        if(isRecording) setupPlayback();
                        else startAudioCapture();
                    }
                    else if(view == playButton)
                    {
                        if(isPlaying && mediaPlayer.isPlaying())
                        {
                            if(mediaPlayer != null)
                            {
                                long currentTime = System.currentTimeMillis();
                                // Before pausing, the position advances by the time since the last
                                // tick and is clamped to the duration. Example: position 4000,
                                // last tick 1200 ms ago, duration 5000 gives 5200, clamped to
                                // 5000.
                                playbackPosition += currentTime - lastTickTime;
                                playbackPosition = Math.min(playbackPosition, mediaPlayer.getDuration());
                                elapsedTextView.setText(formatTime(playbackPosition));
                                seekBar.setProgress((int) playbackPosition);
                                lastTickTime = currentTime;

                                mediaPlayer.pause();
                                resetPlaybackState();
                            }
                        }
                        else
                        {
                            if(mediaPlayer != null)
                            {
                                mediaPlayer.start();
                                // Restarting the tick reference here keeps the paused time out of
                                // the position.
                                lastTickTime = System.currentTimeMillis();
                                isPlaying = true;

                                statusImage.setImageResource(R.drawable.speaker_on);
                                playButton.setImageDrawable(getDrawable(R.drawable.play_pause));
                            }
                        }
                    }
                    else if(view == okButton)
                    {
                        releasePlayback();

                        // Audio format 0 is reported as MP4 and any other value as WAV; outputPath
                        // still holds the recorded file.
                        resultMimeType = (audioFormat == 0) ? "audio/mp4" : "audio/wav";
                        resultCode = 0;
                        finish();
                    }
                    break;

                case 2:
                    // On the live camera screen, clicks only act once isRecordingReady is true,
                    // and the capture button toggles recording.
                    if(cameraReady)
                    {
                        if(view == captureButton)
                        {
                            if(camera.isRecordingReady())
                            {
                                if(isRecording)
                                {
                                    // To stop, the camera is paused and the container emptied. If
                                    // the recorder left a file, a review screen is built on a
                                    // RotatableLayout; if stopping cleared outputPath, the live
                                    // view is restored instead.
                                    cameraReady = false;

                                    removeControls();
                                    releaseRecorder();

                                    camera.onPause();
                                    container.removeAllViews();

                                    if(outputPath != null)
                                    {
                                        playbackPosition = 0;

                                        previewRoot = new RotatableLayout(this);
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                                        params.gravity = Gravity.CENTER;
                                        container.addView(previewRoot, params);

                                        playButton = new ImageButton(this);
                                        playButton.setBackgroundResource(R.drawable.round_btn_back);
                                        playButton.setOnClickListener(this);

                                        int playButtonDimensions = Utils.dpToPx(this, 96);
                                        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(playButtonDimensions, playButtonDimensions);
                                        params5.gravity = Gravity.CENTER;
                                        previewRoot.addView(playButton, params5);

                                        addOkButton(previewRoot);
                                        addCloseButton(previewRoot, false);

                                        int p10 = Utils.dpToPx(this, 10);
                                        elapsedTextView = new TextView(this);
                                        elapsedTextView.setTextSize(20);
                                        elapsedTextView.setText("00:00");
                                        elapsedTextView.setTextColor(Color.WHITE);

                                        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(-2, -2);
                                        params2.gravity = Gravity.BOTTOM | Gravity.LEFT;
                                        params2.rightMargin = p10 * 3;
                                        params2.leftMargin = p10 * 3;
                                        params2.bottomMargin = Utils.dpToPx(this, 108);
                                        previewRoot.addView(elapsedTextView, params2);

                                        durationTextView = new TextView(this);
                                        durationTextView.setTextSize(20);
                                        durationTextView.setTextColor(Color.WHITE);

                                        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(-2, -2);
                                        params3.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                                        params3.rightMargin = p10 * 3;
                                        params3.leftMargin = p10 * 3;
                                        params3.bottomMargin = Utils.dpToPx(this, 108);
                                        previewRoot.addView(durationTextView, params3);

                                        seekBar = new SeekBar(this);
                                        seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));

                                        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(-1, -2);
                                        params4.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                        params4.rightMargin = p10;
                                        params4.leftMargin = p10;
                                        params4.bottomMargin = Utils.dpToPx(this, 96);
                                        previewRoot.addView(seekBar, params4);

                                        resetPlayIcon();
                                        AspectTextureView textureView = new AspectTextureView(this);
                                        textureView.setOnClickListener(new VideoTapListener(this));
                                        textureView.setSurfaceTextureListener(new VideoSurfaceListener(this, textureView));

                                        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(-1, -1);
                                        params6.gravity = Gravity.CENTER;
                                        // Index 0 puts the video under the buttons and text views
                                        // added before it.
                                        previewRoot.addView(textureView, 0, params6);

                                        handler = new Handler();
                                        // The first tick runs after 50 ms; releaseVideoPreview
                                        // removes it together with the handler's other callbacks.
                                        handler.postDelayed(new PlaybackTicker(this), 50);

                                        // Matches the review layer to the current display
                                        // rotation; RotatableLayout applies the angle in onLayout.
                                        previewRoot.setRotation(displayRotation);
                                    }
                                    else resumeCaptureView();
                                }
                                else
                                {
                                    // This local variable shadows the field of the same name and
                                    // is set only after every setup step has succeeded.
                                    boolean startRecording = false;

                                    try
                                    {
                                        // Clicks stay off until startRecorder turns them back on,
                                        // so a second tap can't arrive during setup.
                                        captureButton.setOnClickListener(null);
                                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                        recorder = new MediaRecorder();
                                        // The camera configures sources and format first; the
                                        // output file and prepare must follow in that order.
                                        camera.configureRecorder(recorder);

                                        File tempVideo = Utils.createUniqueFile(videoDirectory, ".mp4");
                                        outputPath = tempVideo != null ? tempVideo.getAbsolutePath() : null;
                                        recorder.setOutputFile(outputPath);

                                        recorder.prepare();
                                        // Set as soon as prepare succeeds, so releaseRecorder
                                        // knows to reset before release.
                                        recorderPrepared = true;

                                        camera.startRecording(recorder);
                                        startRecording = true;
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                        // Any failure while setting up tears down the recorder,
                                        // which also clears the keep-screen-on flag set above, and
                                        // clicks come back so the recording can be tried again.
                                        releaseRecorder();
                                        captureButton.setOnClickListener(this);
                                    }

                                    if(startRecording)
                                    {
                                        // Switching cameras is not offered once recording runs, so
                                        // the switch button is removed.
                                        if(switchCameraButton != null)
                                        {
                                            container.removeView(switchCameraButton);
                                            switchCameraButton = null;
                                        }

                                        captureButton.setImageDrawable(getDrawable(R.drawable.record_stop));
                                        captureButton.setColorFilter(0xFFFF0000);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Review state, with cameraReady false: playButton and okButton act on the
                        // recorded video.
                        if(view == playButton)
                        {
                            if(isPlaying && mediaPlayer.isPlaying())
                            {
                                if(mediaPlayer != null)
                                {
                                    long currentTime = System.currentTimeMillis();
                                    playbackPosition += currentTime - lastTickTime;
                                    playbackPosition = Math.min(playbackPosition, mediaPlayer.getDuration());
                                    elapsedTextView.setText(formatTime(playbackPosition));
                                    seekBar.setProgress((int) playbackPosition);
                                    lastTickTime = currentTime;

                                    mediaPlayer.pause();
                                    resetPlayIcon();
                                }
                            }
                            else
                            {
                                if(mediaPlayer != null)
                                {
                                    mediaPlayer.start();
                                    lastTickTime = System.currentTimeMillis();
                                    isPlaying = true;

                                    playButton.setImageDrawable(getDrawable(R.drawable.play_pause));

                                    // Starting playback fades the play button out after half a
                                    // second over one second and keeps it hidden; resetPlayIcon
                                    // clears this animation.
                                    Animation animation = new AlphaAnimation(1, 0);
                                    animation.setStartOffset(500);
                                    animation.setDuration(1000);
                                    animation.setFillAfter(true);

                                    playButton.setAnimation(animation);
                                }
                            }
                        }
                        else if(view == okButton)
                        {
                            // Playback is torn down before finishing; outputPath still points at
                            // the recording.
                            releaseVideoPreview();

                            resultMimeType = "video/mp4";
                            resultCode = 0;
                            finish();
                        }
                    }
                    break;

                case 0:
                    if(cameraReady)
                    {
                        // While the camera is live, any click in photo mode takes a picture: the
                        // controls are hidden and the camera implementation continues from
                        // stopRecording, its take-picture entry.
                        if(camera.isRecordingReady())
                        {
                            removeControls();
                            camera.stopRecording();
                        }
                    }
                    else if(view == okButton)
                    {
                        // If photo processing is still running, a spinner appears and the window
                        // ignores touches. ProcessingTask.onPostExecute finishes once it sees
                        // progressBar set. Otherwise outputPath is used as it stands.
                        if(photoTask != null)
                        {
                            progressBar = new ProgressBar(this);
                            progressBar.setIndeterminate(true);

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                            params.gravity = Gravity.CENTER;
                            container.addView(progressBar, params);

                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        }
                        else
                        {
                            clearPreviewViews();

                            resultMimeType = "image/jpeg";
                            resultCode = 0;
                            finish();
                        }
                    }
            }
        }
    }

    /**
     * Result code 2, a camera error, comes with a message and no output file.
     */
    public void finishWithCameraError(String message)
    {
        outputPath = null;
        resultMimeType = null;
        resultCode = 2;
        resultExtra = message;

        // finish leads to onDestroy, which reports these fields through NativeOnResult.
        finish();
    }

    /**
     * Result code 3, a photo that could not be saved, comes with a message and no output file.
     */
    public void finishWithSaveError(String message)
    {
        outputPath = null;
        resultMimeType = null;
        resultCode = 3;
        resultExtra = message;
        finish();
    }

    /**
     * Result code 4, out of memory, comes with no output file and no message.
     */
    public void finishOutOfMemory()
    {
        outputPath = null;
        resultMimeType = null;
        resultCode = 4;

        finish();
    }

    // Starts the prepared recorder and the on-screen timer.
    public void startRecorder()
    {
        isRecording = true;
        recorder.start();
        // Re-enables the capture button that onClick detached while it was setting up the
        // recorder.
        captureButton.setOnClickListener(this);
        recordingTimer.setBase(SystemClock.elapsedRealtime());
        recordingTimer.start();
    }

    /**
     * Returns from a review screen to live capture and reports whether it did. Audio counts as
     * review when captureButton is null, and video when cameraReady is false. Photo and any other
     * mode count as review when cameraReady is false and no save spinner is waiting. In every
     * other state it changes nothing and returns false.
     */
    public final boolean resumeCaptureView()
    {
        switch(captureMode)
        {
            case 1:
                if(captureButton == null)
                {
                    releasePlayback();

                    addCloseButton(container, false);
                    addCaptureButton();

                    // The chronometer restarts from zero for the next recording.
                    recordingTimer.setBase(SystemClock.elapsedRealtime());
                    recordingTimer.setVisibility(View.VISIBLE);

                    statusImage.setImageResource(R.drawable.microphone_off);
                    return true;
                }
                break;

            case 2:
                if(!cameraReady)
                {
                    releaseVideoPreview();
                    addRecordingTimer();
                    camera.onResume();

                    cameraReady = true;
                    return true;
                }
                break;

            case 0:
            default:
                if(!cameraReady && progressBar == null)
                {
                    clearPreviewViews();

                    camera.onResume();
                    cameraReady = true;

                    return true;
                }
        }

        return false;
    }

    /**
     * Does nothing if the button already exists. Audio gets the grey background, photo gets the
     * camera icon with 3 dp padding, and audio and video get the record icon.
     */
    public final void addCaptureButton()
    {
        if(captureButton == null)
        {
            captureButton = new ImageButton(this);
            captureButton.setBackground(getDrawable(captureMode == 1 ? R.drawable.round_btn_back_grey : R.drawable.round_btn_back));
            captureButton.setImageDrawable(getDrawable(captureMode == 0 ? R.drawable.photo_capture : R.drawable.record_start));
            captureButton.setOnClickListener(this);

            if(captureMode == 0)
            {
                int captureButtonDimensions = Utils.dpToPx(this, 3);
                captureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                captureButton.setPadding(captureButtonDimensions, captureButtonDimensions, captureButtonDimensions, captureButtonDimensions);
            }

            // Placed and turned for the current displayRotation; normalizeRotation adds 90 degrees
            // on non-natural devices.
            container.addView(captureButton, getCaptureButtonLayout(displayRotation));
            captureButton.setRotation(normalizeRotation(displayRotation));
        }
    }

    /**
     * Bottom-right by default, top-left when rotation is 180.
     */
    @SuppressLint({"RtlHardcoded"})
    public final FrameLayout.LayoutParams getSwitchButtonLayout(int rotation)
    {
        int buttonDimensions = Utils.dpToPx(this, 56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonDimensions, buttonDimensions);

        int p10 = Utils.dpToPx(this, 10);
        params.setMargins(p10, p10, p10, p10);
        params.gravity = rotation == 180 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;

        return params;
    }

    /**
     * Bottom-left by default, top-right at 180 and top-left at 270; 90 keeps the default.
     */
    @SuppressLint({"RtlHardcoded"})
    public final FrameLayout.LayoutParams getFlashButtonLayout(int rotation)
    {
        int buttonDimensions = Utils.dpToPx(this, 56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonDimensions, buttonDimensions);

        int p10 = Utils.dpToPx(this, 10);
        params.setMargins(p10, p10, p10, p10);

        int gravity = Gravity.BOTTOM | Gravity.LEFT;
        if(rotation == 180) gravity = Gravity.TOP | Gravity.RIGHT;
        else if(rotation == 270) gravity = Gravity.TOP | Gravity.LEFT;

        params.gravity = gravity;
        return params;
    }

    /**
     * Bottom centre by default, top centre when rotation is 180.
     */
    public final FrameLayout.LayoutParams getCaptureButtonLayout(int rotation)
    {
        int buttonDimensions = Utils.dpToPx(this, 64);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonDimensions, buttonDimensions);

        int p10 = Utils.dpToPx(this, 10);
        params.setMargins(p10, p10, p10, p10);
        params.gravity = rotation == 180 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        return params;
    }

    /**
     * 90 gives right centre, 270 left centre and 180 bottom centre; any other value gives top
     * centre.
     */
    @SuppressLint({"RtlHardcoded"})
    public final FrameLayout.LayoutParams getTimerLayout(int rotation)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        params.gravity = rotation == 90 ? Gravity.CENTER_VERTICAL | Gravity.RIGHT
                : (rotation == 270 ? Gravity.CENTER_VERTICAL | Gravity.LEFT
                : (rotation == 180 ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        return params;
    }

    /**
     * Always top-left unless the flag is set. With the flag, 90 gives top-right, 270 bottom-left
     * and 180 bottom-right.
     */
    @SuppressLint({"RtlHardcoded"})
    public final FrameLayout.LayoutParams getCloseButtonLayout(int rotation, boolean isPhotoModeAndNotRecording)
    {
        int buttonDimensions = Utils.dpToPx(this, 48);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonDimensions, buttonDimensions);

        int p10 = Utils.dpToPx(this, 10);
        params.setMargins(p10, p10, p10, p10);

        int gravity = Gravity.TOP | Gravity.LEFT;

        if(isPhotoModeAndNotRecording)
        {
            if(rotation == 90) gravity = Gravity.TOP | Gravity.RIGHT;
            else if(rotation == 270) gravity = Gravity.BOTTOM | Gravity.LEFT;
            else if(rotation == 180) gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }

        params.gravity = gravity;
        return params;
    }

    /**
     * Unlike addCloseButton, this has no check for an existing button: each call creates a new
     * button at bottom-end and replaces the okButton reference.
     */
    public final void addOkButton(FrameLayout root)
    {
        okButton = new ImageButton(this);
        okButton.setBackgroundResource(R.drawable.round_btn_back_green);
        okButton.setImageDrawable(getDrawable(R.drawable.btn_ok));
        okButton.setOnClickListener(this);

        int buttonDimensions = Utils.dpToPx(this, 64);
        FrameLayout.LayoutParams okButtonParams = new FrameLayout.LayoutParams(buttonDimensions, buttonDimensions);

        int p10 = Utils.dpToPx(this, 10);
        okButtonParams.setMargins(p10, p10, p10, p10);
        okButtonParams.gravity = Gravity.BOTTOM | Gravity.END;
        root.addView(okButton, okButtonParams);
    }

    /**
     * Adds nothing while closeButton is set, so teardown code must null the field before the
     * button can return. The flag, or audio mode, selects the round_btn_back background; only the
     * flag enables the rotation-aware position and turn.
     */
    public final void addCloseButton(FrameLayout root, boolean isPhotoModeAndNotRecording)
    {
        if(closeButton == null)
        {
            closeButton = new ImageButton(this);
            int backgroundResource = isPhotoModeAndNotRecording || captureMode == 1 ? R.drawable.round_btn_back : R.drawable.round_btn_back_grey;
            closeButton.setBackgroundResource(backgroundResource);
            closeButton.setImageDrawable(getDrawable(R.drawable.btn_close));
            closeButton.setOnClickListener(this);

            root.addView(closeButton, getCloseButtonLayout(displayRotation, isPhotoModeAndNotRecording));

            if(isPhotoModeAndNotRecording)
            {
                closeButton.setRotation(normalizeRotation(displayRotation));
            }
        }
    }

    /**
     * Created only when absent. In video mode removeControls drops it, so the next addButtons
     * makes a new one.
     */
    public final void addRecordingTimer()
    {
        if(recordingTimer == null)
        {
            recordingTimer = new Chronometer(this);
            recordingTimer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            recordingTimer.setTextColor(Color.WHITE);

            container.addView(recordingTimer, getTimerLayout(displayRotation));

            recordingTimer.setPivotX(recordingTimer.getWidth() / 2);
            recordingTimer.setPivotY(recordingTimer.getHeight() / 2);
            recordingTimer.setRotation(normalizeRotation(displayRotation));
        }
    }

    /**
     * Removes each capture control and nulls its field so the add methods can recreate it. The
     * chronometer is removed only in video mode; in audio mode it sits in the centred layout and
     * is hidden and reused instead.
     */
    public final void removeControls()
    {
        if(closeButton != null)
        {
            closeButton.setOnClickListener(null);
            container.removeView(closeButton);
            closeButton = null;
        }

        if(captureButton != null)
        {
            captureButton.setOnClickListener(null);
            container.removeView(captureButton);
            captureButton = null;
        }

        if(switchCameraButton != null)
        {
            switchCameraButton.setOnClickListener(null);
            container.removeView(switchCameraButton);
            switchCameraButton = null;
        }

        if(flashButton != null)
        {
            flashButton.setOnClickListener(null);
            container.removeView(flashButton);
            flashButton = null;
        }

        if(captureMode == 2 && recordingTimer != null)
        {
            recordingTimer.stop();
            container.removeView(recordingTimer);
            recordingTimer = null;
        }
    }

    /**
     * With show false this is just removeControls; with true it adds the controls that are
     * missing.
     */
    public void addButtons(boolean show)
    {
        if(show)
        {
            addCloseButton(container, true);
            addCaptureButton();

            boolean hasSeveralCameras = false;

            try
            {
                Class<?> cameraImpl = getCameraImplClass();
                // hasSeveralCameras is a static method called through reflection; any failure
                // counts as a single camera, and no switch button is added.
                hasSeveralCameras = (boolean) cameraImpl.getDeclaredMethod("hasSeveralCameras").invoke(cameraImpl);
            }
            catch(Exception ignored) {}

            if(hasSeveralCameras && switchCameraButton == null)
            {
                switchCameraButton = new ImageButton(this);
                switchCameraButton.setBackgroundResource(R.drawable.round_btn_back);
                switchCameraButton.setImageDrawable(getDrawable(R.drawable.camera_switch));

                container.addView(switchCameraButton, getSwitchButtonLayout(displayRotation));
                switchCameraButton.setOnClickListener(new SwitchCameraListener(this));

                switchCameraButton.setRotation(normalizeRotation(displayRotation));
            }

            // The flash button needs photo mode, system flash support and a camera that reports
            // flash.
            if(captureMode == 0 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && camera != null && camera.hasFlash() && flashButton == null)
            {
                flashButton = new ImageButton(this);
                flashButton.setBackgroundResource(R.drawable.round_btn_back);
                updateFlashIcon();
                flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                container.addView(flashButton, getFlashButtonLayout(displayRotation));
                flashButton.setOnClickListener(new FlashModeListener(this));

                flashButton.setRotation(normalizeRotation(displayRotation));
            }

            if(captureMode == 2) addRecordingTimer();
        }
        else removeControls();
    }

    /**
     * Maps displayRotation and camera facing to a rotation; the local variable shadows the static
     * field. Example: natural orientation at display 0 gives 90 for the back camera and 270 for
     * the front. A non-natural device at display 90 gives 270 for the back camera. Display values
     * other than 0, 90, 180 and 270 give 0.
     */
    public int computeRotation(boolean cameraFacingBack)
    {
        int cameraRotation = 0;

        switch(displayRotation)
        {
            case 0:   cameraRotation = isNaturalOrientation ? (cameraFacingBack ? 90 : 270) : 0; break;
            case 90:  cameraRotation = isNaturalOrientation ? 0 : (cameraFacingBack ? 270 : 90); break;
            case 180: cameraRotation = isNaturalOrientation ? (cameraFacingBack ? 270 : 90) : 180; break;
            case 270: cameraRotation = isNaturalOrientation ? 180 : (cameraFacingBack ? 90 : 270); break;
        }

        return cameraRotation;
    }

    /**
     * Ends audio capture, then takes one of three paths. With disableListening it finishes with
     * success at once. With a known file it builds the playback screen over it. Otherwise it goes
     * back to capture.
     */
    public final void setupPlayback()
    {
        // The keep-screen-on flag is left alone with backRecording, matching startAudioCapture,
        // which sets it only without backRecording.
        if(!backRecording) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopAudioCapture();

        if(disableListening)
        {
            resultMimeType = audioFormat == 0 ? "audio/mp4" : "audio/wav";
            resultCode = 0;
            finish();
        }
        else if(outputPath != null)
        {
            int p10 = Utils.dpToPx(this, 10);
            playbackPosition = 0;

            playButton = new ImageButton(this);
            playButton.setBackgroundResource(R.drawable.round_btn_back);
            playButton.setOnClickListener(this);

            int playButtonDimensions = Utils.dpToPx(this, 96);
            FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(playButtonDimensions, playButtonDimensions);
            params5.gravity = Gravity.CENTER;
            container.addView(playButton, params5);

            addOkButton(container);
            addCloseButton(container, false);

            elapsedTextView = new TextView(this);
            elapsedTextView.setTextSize(20);
            elapsedTextView.setText("00:00");
            elapsedTextView.setTextColor(Color.BLACK);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(-2, -2);
            params2.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params2.rightMargin = p10 * 3;
            params2.leftMargin = p10 * 3;
            params2.bottomMargin = Utils.dpToPx(this, 100);
            container.addView(elapsedTextView, params2);

            durationTextView = new TextView(this);
            durationTextView.setTextSize(20);
            durationTextView.setTextColor(Color.BLACK);

            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(-2, -2);
            params3.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params3.rightMargin = p10 * 3;
            params3.leftMargin = p10 * 3;
            params3.bottomMargin = Utils.dpToPx(this, 100);
            container.addView(durationTextView, params3);

            seekBar = new SeekBar(this);
            seekBar.setOnSeekBarChangeListener(new AudioSeekListener(this));

            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(-1, -2);
            params4.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params4.rightMargin = p10;
            params4.leftMargin = p10;
            params4.bottomMargin = Utils.dpToPx(this, 88);
            container.addView(seekBar, params4);

            // Needs statusImage and playButton to exist, so it runs after the play button is
            // added.
            resetPlaybackState();

            mediaPlayer = new MediaPlayer();

            // prepare runs synchronously here; an IOException is only logged, and the playback
            // screen still appears.
            try
            {
                mediaPlayer.setDataSource(outputPath);
                mediaPlayer.setOnPreparedListener(new AudioPreparedListener(this));
                mediaPlayer.prepare();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            handler = new Handler();
            // The first tick runs after 50 ms; releasePlayback removes it with the handler's other
            // callbacks.
            handler.postDelayed(new AudioPlaybackTicker(this), 50);
        }
        else resumeCaptureView();
    }

    public final void stopAudioCapture()
    {
        // Controls go first, then the blink timer is cancelled and the chronometer stopped and
        // hidden. isRecording is cleared before the native stop, so a Blink already queued on the
        // UI thread leaves the icon alone.
        removeControls();

        if(recordTimer != null)
        {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }

        recordingTimer.stop();
        recordingTimer.setVisibility(View.GONE);

        isRecording = false;

        MultimediaToolsImpl instance = NativeGetMultimediaToolsImpl(nativeHandle);
        if(instance != null) instance.stopAudioRecording(false);
    }

    /**
     * Starts native recording. On result 0, the path becomes outputPath, the button shows stop,
     * the blink timer and chronometer start, and the screen stays on unless backRecording is set.
     * Any other result stops recording, becomes resultCode and finishes the activity. With no
     * tools instance the code is 5.
     */
    public final void startAudioCapture()
    {
        MultimediaToolsImpl instance = NativeGetMultimediaToolsImpl(nativeHandle);
        if(instance != null)
        {
            int result = instance.startAudioRecording(
                    audioOutputPath, audioFormat, audioStereo, audioSampleRate, audioEncodingBitRate, false, backRecording);

            if(result == 0)
            {
                outputPath = audioOutputPath;

                recorderPrepared = true;
                isRecording = true;

                captureButton.setOnClickListener(this);
                statusImage.setImageResource(R.drawable.microphone_on);
                captureButton.setImageDrawable(getDrawable(R.drawable.record_stop));
                captureButton.setColorFilter(0xFFA62720);

                recordTimer = new Timer();
                recordTimer.schedule(new TimerTask()
                {
                    // Flips on each tick, every 500 ms starting after 500 ms, so the icon
                    // alternates between on and off.
                    public boolean tickStarted;

                    /** Each tick blinks the microphone while recording goes on. */
                    class Blink implements Runnable
                    {
                        @Override
                        public void run()
                        {
                            tickStarted = !tickStarted;
                            if(isRecording) statusImage.setImageResource(tickStarted ? R.drawable.microphone_on : R.drawable.microphone_off);
                        }
                    }

                    @Override
                    public void run()
                    {
                        // The Timer runs on its own thread, so view changes go through
                        // runOnUiThread.
                        runOnUiThread(new Blink());
                    }

                }, 500, 500);

                recordingTimer.setBase(SystemClock.elapsedRealtime());
                recordingTimer.start();
                if(!backRecording) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
            else
            {
                instance.stopAudioRecording(false);

                outputPath = null;
                resultMimeType = null;
                resultCode = result;
            }
        }
        else
        {
            outputPath = null;
            resultMimeType = null;
            resultCode = 5;
        }

        finish();
    }

    /**
     * Audio review idle state: speaker-off status icon and play icon. statusImage and playButton
     * must already exist.
     */
    public final void resetPlaybackState()
    {
        isPlaying = false;
        statusImage.setImageResource(R.drawable.speaker_off);
        playButton.setImageDrawable(getDrawable(R.drawable.play_start));
    }

    /**
     * Video review idle state: also clears the fade animation so the play button becomes visible
     * again.
     */
    public final void resetPlayIcon()
    {
        isPlaying = false;
        playButton.setAnimation(null);
        playButton.setImageDrawable(getDrawable(R.drawable.play_start));
    }

    /**
     * Stops the ticker, releases the player and removes the audio review views from the container.
     * The three text and seek views and the play button are removed together whenever seekBar is
     * set, and ok and close are removed together when okButton is set.
     */
    public final void releasePlayback()
    {
        isPlaying = false;

        if(handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if(mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(seekBar != null)
        {
            container.removeView(seekBar);
            seekBar = null;

            container.removeView(elapsedTextView);
            elapsedTextView = null;

            container.removeView(durationTextView);
            durationTextView = null;

            container.removeView(playButton);
            playButton = null;
        }

        if(okButton != null)
        {
            container.removeView(okButton);
            okButton = null;
            container.removeView(closeButton);
            closeButton = null;
        }
    }

    /**
     * Removes the photo review layers and forgets the ok and close buttons held in them; it
     * expects overlayRoot to be set whenever previewRoot is.
     */
    public final void clearPreviewViews()
    {
        if(previewRoot != null)
        {
            previewRoot.removeAllViews();
            previewController = null;
            container.removeView(previewRoot);
            previewRoot = null;

            overlayRoot.removeAllViews();
            okButton = null;
            closeButton = null;
            container.removeView(overlayRoot);
            overlayRoot = null;
        }
    }

    /**
     * Video review teardown. Unlike releasePlayback, the player is stopped before release, and the
     * review views are removed by dropping the whole previewRoot.
     */
    public final void releaseVideoPreview()
    {
        isPlaying = false;

        if(handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(previewRoot != null)
        {
            previewRoot.removeAllViews();
            okButton = null;
            closeButton = null;
            seekBar = null;
            elapsedTextView = null;
            durationTextView = null;
            playButton = null;

            container.removeView(previewRoot);
            previewRoot = null;
        }
    }

    /**
     * Tears down in the order stop, reset, release; each step runs only when its flag says it
     * applies. The keep-screen-on flag is cleared only if a recorder existed.
     */
    public final void releaseRecorder()
    {
        if(recorder != null)
        {
            if(isRecording)
            {
                try
                {
                    // MediaRecorder.stop throws when no valid data was recorded; the file is then
                    // not reported, because outputPath is cleared.
                    recorder.stop();
                }
                catch(RuntimeException ignored)
                {
                    outputPath = null;
                }

                isRecording = false;
            }

            if(recorderPrepared)
            {
                recorder.reset();
                recorderPrepared = false;
            }

            recorder.release();
            recorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public final String formatTime(long time)
    {
        // Negative values show as 00:00.
        if(time < 0) time = 0;

        Date date = new Date(time);
        // Using UTC for both the calendar and the formatter keeps a duration from being shifted by
        // the local time zone.
        calendar.setTimeZone(utcZone);
        calendar.setTime(date);

        // Hours are shown only when non-zero. For example, 75000 ms gives "01:15" and 3675000 ms
        // gives "01:01:15".
        SimpleDateFormat format = new SimpleDateFormat(calendar.get(Calendar.HOUR_OF_DAY) != 0 ? "HH:mm:ss" : "mm:ss");
        format.setTimeZone(utcZone);

        return format.format(date);
    }

    /**
     * True when Camera reports at least one camera; an exception from that call counts as none.
     */
    @Keep
    public static boolean isCameraSupported()
    {
        DeviceToolsManager.turnFlashlightOff();

        try
        {
            return Camera.getNumberOfCameras() > 0;
        }
        catch(Exception ignored)
        {
            return false;
        }
    }

    /**
     * Defers to the static method of the chosen CameraImpl class; the result is false when no
     * camera exists or the reflective call fails.
     */
    @Keep
    public static boolean isSpecificDeviceCameraSupported(int deviceCamera)
    {
        if(isCameraSupported())
        {
            DeviceToolsManager.turnFlashlightOff();

            try
            {
                Class<?> cameraImplClass = getCameraImplClass();
                return (boolean) cameraImplClass.getDeclaredMethod("isSpecificDeviceCameraSupported", int.class).invoke(cameraImplClass, deviceCamera);
            }
            catch(Exception ignored) {}
        }

        return false;
    }

    /**
     * Null when the camera is unsupported or the reflective call fails; the layout of the array
     * comes from the implementation class.
     */
    @Keep
    public static int[] getSupportedCameraResolutions(int deviceCamera)
    {
        if(isSpecificDeviceCameraSupported(deviceCamera))
        {
            DeviceToolsManager.turnFlashlightOff();

            try
            {
                Class<?> cameraImplClass = getCameraImplClass();
                return (int[]) cameraImplClass.getDeclaredMethod("getSupportedCameraResolutions", int.class).invoke(cameraImplClass, deviceCamera);
            }
            catch(Exception ignored) {}
        }

        return null;
    }

    /**
     * 0 shows off, 1 shows on and any other value shows auto; flashButton must already exist.
     */
    public final void updateFlashIcon()
    {
        int resourceID;
        switch(flashlightMode)
        {
            case 0:
                resourceID = R.drawable.camera_flash_off_btn;
                break;
            case 1:
                resourceID = R.drawable.camera_flash_on_btn;
                break;
            default:
                resourceID = R.drawable.camera_flash_auto_btn;
        }

        flashButton.setImageDrawable(getDrawable(resourceID));
    }

    public final Animation createRotationAnimation(int from, int to, float pivotX, float pivotY)
    {
        // Keeps the turn at 90 degrees. 0 to 270 becomes 360 to 270 instead of a 270-degree sweep,
        // and 270 to 0 becomes 270 to 360.
        if(from == 0 && to == 270) from = 360;
        else if(from == 270 && to == 0) to = 360;

        Animation animation = new RotateAnimation(from, to, pivotX, pivotY);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        return animation;
    }

    /**
     * Natural devices keep the value as it is. On non-natural devices 90 is added and the result
     * wrapped, so 270 gives 0 and 90 gives 180.
     */
    public final int normalizeRotation(int rotation)
    {
        if(!isNaturalOrientation)
        {
            rotation += 90;
            while(rotation >= 360) rotation -= 360;
        }

        return rotation;
    }

    /**
     * Repositions the controls for the new rotation, then animates each one from the old angle to
     * the new one.
     */
    public final void changeControlsOnOrientationChange(int old, int desired)
    {
        if(captureButton != null) captureButton.setLayoutParams(getCaptureButtonLayout(desired));

        if(switchCameraButton != null) switchCameraButton.setLayoutParams(getSwitchButtonLayout(desired));
        if(flashButton != null) flashButton.setLayoutParams(getFlashButtonLayout(desired));
        if(captureMode == 2 && recordingTimer != null) recordingTimer.setLayoutParams(getTimerLayout(desired));

        // The close button moves only on the live camera screens of photo and video modes; on a
        // video review it sits in previewRoot.
        if(captureMode != 1 && previewRoot == null && closeButton != null)
        {
            closeButton.setLayoutParams(getCloseButtonLayout(desired, true));
        }

        // The layout getters above take raw rotations; the animations and the timer turn use
        // normalized ones.
        old = normalizeRotation(old);
        desired = normalizeRotation(desired);

        if(captureButton != null)
        {
            // The static rotation is reset so that the end angle comes only from the animation's
            // fill-after state.
            captureButton.setRotation(0);
            captureButton.startAnimation(createRotationAnimation(old, desired, (float) (captureButton.getWidth() / 2), (float) (captureButton.getHeight() / 2)));
        }

        if(flashButton != null)
        {
            flashButton.setRotation(0);

            flashButton.startAnimation(createRotationAnimation(
                    old, desired, (float) (flashButton.getWidth() / 2), (float) (flashButton.getHeight() / 2)));
        }

        if(switchCameraButton != null)
        {
            switchCameraButton.setRotation(0);

            switchCameraButton.startAnimation(createRotationAnimation(
                    old, desired, (float) (switchCameraButton.getWidth() / 2), (float) (switchCameraButton.getHeight() / 2)));
        }

        if(captureMode == 2 && recordingTimer != null)
        {
            recordingTimer.setPivotX(recordingTimer.getWidth() / 2);
            recordingTimer.setPivotY(recordingTimer.getHeight() / 2);
            recordingTimer.setRotation(desired);
        }

        // On a review screen the whole layer rotates, and the close button inside it is left to
        // that layer.
        if(previewRoot != null)
        {
            previewRoot.setRotation(desired);
            if(overlayRoot != null) overlayRoot.setRotation(desired);
            return;
        }

        if(closeButton != null)
        {
            closeButton.setRotation(0);

            closeButton.startAnimation(createRotationAnimation(
                    old, desired, (float) (closeButton.getWidth() / 2), (float) (closeButton.getHeight() / 2)));
        }
    }

    /**
     * Caches the chosen class after the first successful lookup. From API 22 it uses CameraNewImpl
     * if that class's static isCamera2ApiSupported returns true; otherwise it uses CameraOldImpl.
     * An exception leaves the cache null, so the next call tries again.
     */
    public static Class<?> getCameraImplClass()
    {
        if(cameraImplClass == null)
        {
            try
            {
                if(Build.VERSION.SDK_INT >= 22)
                {
                    Class<?> camera2ImplClass = Class.forName("com.e1c.mobile.CameraNewImpl");
                    boolean isCamera2ApiSupported = (boolean) camera2ImplClass.getDeclaredMethod("isCamera2ApiSupported").invoke(camera2ImplClass);

                    if(isCamera2ApiSupported) cameraImplClass = camera2ImplClass;
                }

                if(cameraImplClass == null) cameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return cameraImplClass;
    }

    /**
     * A FrameLayout whose setRotation only records the angle and requests layout. onLayout applies
     * base plus extra rotation around the centre, and onMeasure swaps the width and height specs
     * at 90 or 270 so children are measured for the turned shape.
     */
    public static class RotatableLayout extends FrameLayout
    {
        public float baseRotation;
        public float extraRotation;

        public RotatableLayout(Context context)
        {
            super(context);
        }

        @Override
        public void setRotation(float rotation)
        {
            extraRotation = rotation;
            requestLayout();
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);

            setPivotX(getWidth() / 2);
            setPivotY(getHeight() / 2);
            // The modulo folds sums back into range, e.g. 270 + 180 = 450 becomes 90.
            super.setRotation((baseRotation + extraRotation) % 360.0F);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            float rotation = (baseRotation + extraRotation) % 360.0F;

            if(rotation == 90 || rotation == 270)
            {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Scales the video to fit inside the available space while keeping its aspect ratio. Example:
     * a 1920x1080 video in 1080x1920 gives a scale of min(0.5625, 1.78) = 0.5625, so the view
     * measures 1080x607.
     */
    public static class AspectTextureView extends TextureView
    {
        public int videoWidth;
        public int videoHeight;

        public AspectTextureView(Context context)
        {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Until the video size is known, the view takes no space.
            if(videoWidth <= 0 || videoHeight <= 0)
            {
                setMeasuredDimension(0, 0);
            }
            else
            {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                float scale = Math.min((float) widthSize / videoWidth, (float) heightSize / videoHeight);

                setMeasuredDimension((int) (videoWidth * scale), (int) (videoHeight * scale));
            }
        }
    }

    /**
     * Plain holder handed, together with a photo, to CameraImpl.processPhoto.
     */
    public static class ImageTransform
    {
        public Matrix matrix;
        public boolean mirrored;
        public float rotationDegrees;
    }

    /**
     * Contract for the camera implementations. The activity calls init from onCreate, onPause and
     * onResume around the lifecycle and the review screens, release from onDestroy, and
     * isRecordingReady before acting on a click. For video it calls configureRecorder and then
     * startRecording; for a photo it calls stopRecording. processPhoto's returned string becomes
     * outputPath.
     */
    public interface CameraImpl
    {
        void init(CaptureActivity activity, FrameLayout view, int cameraType,
                  int captureMode, int quality, int frameWidth, int frameHeight,
                  boolean monochrome, int flashlightMode, String photoStamp,
                  boolean autoRotate);
        void onResume();
        void onPause();
        void release();

        void setFlashMode(int flashMode);
        boolean isRecordingReady();
        void startPreview();
        void configureRecorder(MediaRecorder recorder);
        void startRecording(MediaRecorder recorder);
        void stopRecording();
        boolean hasFlash();
        String processPhoto(Bitmap bitmap, ImageTransform transform, byte[] jpegData);
    }

    /**
     * Runs processPhoto off the UI thread. onPostExecute stores the result in outputPath and
     * clears photoTask. It finishes with success only if the ok click already raised the spinner;
     * otherwise a later ok click finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public class ProcessingTask extends AsyncTask<Void, Void, String>
    {
        public CameraImpl camera;
        public Bitmap bitmap;
        public ImageTransform transform;
        public byte[] jpegData;

        public ProcessingTask(CameraImpl camera, Bitmap bitmap, ImageTransform transform, byte[] jpegData)
        {
            this.camera = camera;
            this.bitmap = bitmap;
            this.transform = transform;
            this.jpegData = jpegData;
        }

        @Override
        public String doInBackground(Void... v)
        {
            return camera.processPhoto(bitmap, transform, jpegData);
        }

        @Override
        public void onPostExecute(String result)
        {
            photoTask = null;
            outputPath = result;

            if(progressBar != null)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                container.removeView(progressBar);
                progressBar = null;

                clearPreviewViews();

                resultMimeType = "image/jpeg";
                resultCode = 0;

                finish();
            }
        }
    }
}
