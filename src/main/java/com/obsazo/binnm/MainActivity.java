/*
 * Runs a full-screen camera viewer that draws the camera feed through a GPU filter chain: zoom
 * scale, exposure, optional green monochrome, then a movie writer. Photos and videos are saved
 * under the folder_name folder and registered with the media store. onResume builds the view,
 * opens the camera and filters, and starts the autofocus timer; onPause tears the same pieces down
 * and persists zoom and autofocus settings. Accelerometer movement raises a focus request that
 * AutoFocusTimerTask fulfils once the phone has been still for a second, while taps focus on a
 * point when autofocus is off. Held zoom and amplification buttons step their values, an
 * orientation listener re-lays the controls for two rotations, and interstitial ads are loaded,
 * retried and shown at least thirty seconds apart.
 */
package com.obsazo.binnm;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obsazo.binnm.utils.AppManager;
import com.obsazo.binnm.utils.CameraLoader;
import com.obsazo.binnm.utils.FileManager;
import com.obsazo.binnm.utils.GPUImageMonochromeFilter;
import com.obsazo.binnm.utils.UserDefaults;
import com.obsazo.binnm.widgets.MyProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {
    private CameraLoader cameraLoader;
    private GPUImageView mGPUImageView;
    private boolean hasFlash;
    private ImageView btnAutoFocus;
    private TextView txtInfo;
    private ImageView btnFlash;
    private ImageView btnCapture;
    private ImageView btnRecord;
    private TextView txtZoom;
    private TextView txtExpPercent;
    private TextView txtZoomHint;
    private TextView txtExpPercentHint;

    private View processingLayout;
    private MyProgressBar myProgressBar;
    /**
     * Created by setFilter; while it is still null, exposureTo finishes the activity instead of
     * applying a value.
     */
    private GPUImageExposureFilter exposureFilter;
    /**
     * Carries the digital part of the zoom as a uniform scale matrix; updateZoom finishes the
     * activity while it is null.
     */
    private GPUImageTransformFilter scaleFilter;
    private View viewAnim;
    ImageView imgAnim;
    private View layPhoto;
    private View layCenter;
    private View layVideo;
    private View layExp;
    private View imgAmp;
    private View imgZoom;
    private ImageView btnSwitchCamera;
    /**
     * isFlashOn only changes after a camera parameter update succeeds. isRecording gates start and
     * stop and also blocks interstitials.
     */
    private boolean isFlashOn, isRecording;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private InterstitialAd mInterstitialAd;
    /**
     * Time of the last interstitial in ms. onCreate pre-sets it when AppManager reports an ad
     * already shown, so the next interstitial waits a full AdInterval.
     */
    private long lastAdShown;
    private static final long AdInterval = 30 * 1000;
    /**
     * Last orientation bucket, 0, 90 or 270; it drives rotateViews and is passed to the photo and
     * video writers.
     */
    private int screenDegree = 0;
    private OrientationEventListener myOrientationEventListener;
    private RelativeLayout layRoot;
    private ImageView imgFocus;
    private ImageView imgTargetCenter;
    private ImageView imgGallery;

    /**
     * Seconds of the current recording, raised by VideoTimerTask each second and reset to 0 by
     * stopVideoTimer.
     */
    long duration = 0;
    private boolean mInitialized;
    /**
     * Previous accelerometer reading. The first sample seeds these values, so it never counts as
     * movement.
     */
    private float mLastX = 0, mLastY = 0, mLastZ = 0;
    /**
     * Package-visible because AutoFocusTimerTask reads both fields; lastNeedFocus is a wall-clock
     * ms stamp of the latest request.
     */
    boolean needFocus;
    long lastNeedFocus;
    private boolean autoFocusEnabled;
    /**
     * currentZoom is the displayed factor in 1..45, and currentScale is the share left to the
     * scale filter after camera zoom. currentExp stays in -2..5 and is not persisted, so each
     * launch starts at 0.
     */
    private float currentZoom = 1, currentScale = 1, currentExp = 0;
    private final static float TOTAL_ZOOM = 45;
    private final static float TOTAL_EXP = 5;
    private View layZoom;
    /**
     * timer is recreated on every resume, while timerVideo lives as long as the activity and is
     * cancelled in onDestroy.
     */
    private Timer timer, timerVideo;
    private TimerTask tTask;
    private File recordFile;
    private View layInfo;
    /**
     * Preview size in pixels from initScreenSize; the recorder uses it too.
     */
    private int screenWidth;
    private int screenHeight;
    private GPUImageMonochromeFilter monoFilter;
    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * -1 means no rotation applied yet; -2 is set after first layout so the next rotateViews call
     * never matches and always re-lays.
     */
    private int lastScreenDegree = -1;
    private GPUImageMovieWriter mMovieWriter;
    /**
     * Laid-out positions of the zoom and amplification readouts, captured once at first layout;
     * rotateViews swaps them between rotations.
     */
    private PointF pointZoom;
    private PointF pointAmpl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window flags must be set before setContentView, since a window feature requested
        // after content is set makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        if (AppManager.getInstance().isAdShowed) {
            lastAdShown = System.currentTimeMillis();
        }

        // Must precede onResume's initGpuImageView, which sizes the preview from these values.
        initScreenSize();

        layCenter = findViewById(R.id.layCenter);
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);

        txtZoomHint = findViewById(R.id.txtZoomHint);
        txtExpPercentHint = findViewById(R.id.txtExpPercentHint);
        txtZoom = findViewById(R.id.txtZoom);
        txtExpPercent = findViewById(R.id.txtExpPercent);
        btnAutoFocus = findViewById(R.id.btnAutoFocus);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        imgTargetCenter = findViewById(R.id.imgTargetCenter);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        layPhoto = findViewById(R.id.layPhoto);
        layVideo = findViewById(R.id.layVideo);
        layZoom = findViewById(R.id.layZoom);
        layExp = findViewById(R.id.layExp);
        imgAmp = findViewById(R.id.imgAmp);
        imgZoom = findViewById(R.id.imgZoom);
        myProgressBar = findViewById(R.id.myProgressBar);
        processingLayout = findViewById(R.id.processingLayout);

        btnAutoFocus.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgAnim.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        // When selected, the target button hides the centre crosshair.
        findViewById(R.id.btnTarget).setOnClickListener(view -> {
            view.setSelected(!view.isSelected());
            imgTargetCenter.setVisibility(view.isSelected() ? View.GONE : View.VISIBLE);
        });
        // Green mode sets the monochrome intensity to 1 or 0. setFilter reads this button's state
        // when it rebuilds the chain, so the mode survives a resume.
        findViewById(R.id.btnGreenMode).setOnClickListener(view -> {
            view.setSelected(!view.isSelected());
            monoFilter.setIntensity(view.isSelected() ? 1 : 0);
        });

        // The remove-ads button is hidden when either ad-removal flag is set.
        if(AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            findViewById(R.id.btnRemoveAds).setVisibility(View.GONE);
        }

        // Opens the removal fragment only while an app activity is visible; its callback hides the
        // button once a removal flag has become set.
        findViewById(R.id.btnRemoveAds).setOnClickListener(view -> {
            if(!NVApplication.isAnyActivityVisible())
                return;

            getSupportFragmentManager().beginTransaction().add(R.id.adRemovalContainer,
                RemoveAdsFragment.getInstance(()->{
                    if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
                        view.setVisibility(View.GONE);
                    }
                })).addToBackStack("").commit();
        });

        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        cameraLoader = new CameraLoader(this);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // With fewer than two cameras, the switch button is hidden but keeps its space.
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }
        // Buckets the sensor angle. Within 20 degrees of 0 or 180 gives 0, 70-109 gives 90,
        // 250-289 gives 270, and angles in the gaps keep the previous value. For example, 95 gives
        // 90, and 45 leaves screenDegree unchanged; rotateViews then returns early.
        myOrientationEventListener = new OrientationEventListener(MainActivity.this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat; the layout is left as
                // it is.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                if (orientation < 340 && orientation >= 20) {
                    if (orientation >= 70 && orientation < 110) {
                        screenDegree = 90;
                    } else if (orientation >= 160 && orientation < 200) {
                        screenDegree = 0;
                    } else if (orientation >= 250 && orientation < 290) {
                        screenDegree = 270;
                    }
                } else {
                    screenDegree = 0;
                }

                rotateViews(screenDegree);
            }
        };

        // The long-press dialog's title and message are built by bbb from hex strings.
        findViewById(R.id.btnTurnOn).setOnLongClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(bbb("436f7079726967687473"));
            builder.setMessage(bbb("546869732070726f64756374206372656174656420616e6420636f70797269676874656420627920224461726b204375626522"));
            builder.setPositiveButton("OK", null);
            builder.show();
            return true;
        });

        // Runs once after the first layout and removes itself first. It captures the two readouts'
        // positions before rotateViews moves them. Setting lastScreenDegree to -2 then forces a
        // layout pass, using the orientation seen so far or 0.
        layRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the older, pre-API-16 name of the same removal
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                pointZoom = new PointF(txtZoom.getX(),txtZoom.getY());
                pointAmpl = new PointF(txtExpPercent.getX(),txtExpPercent.getY());

                int degree = lastScreenDegree== -1 ? 0 : lastScreenDegree;
                lastScreenDegree = -2;
                rotateViews(degree);
            }
        });

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // The record button is hidden below API 18 (JELLY_BEAN_MR2).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setVisibility(View.GONE);
        }


        timerVideo = new Timer();


        // These keys are written back by saveUserDefaults in onPause; the camera loader restores
        // its own state alongside.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        cameraLoader.restoreState(this);

        btnAutoFocus.setSelected(autoFocusEnabled);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer listener is registered in onResume and unregistered in onPause, not
        // here.
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if(!AppManager.getInstance().isAdsRemovedWithRewardedVideo() && !AppManager.getInstance().isAdsRemoved) {
            // A one-shot 10-second countdown (interval equals total). It opens AdActivity if an
            // app activity is still visible and is skipped when ads are removed.
            new CountDownTimer(10000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (NVApplication.isAnyActivityVisible()) {
                        AdActivity.showAd(MainActivity.this);
                    }
                }
            }.start();
        }
        initAdMob();
        // Paired with the unregister in onDestroy; there, a failure is only printed.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any video-seconds task for good, because a cancelled Timer cannot schedule again.
        timerVideo.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lays controls out for one of two rotations. Degrees 0, 180 and 270 all lead to rotation 90,
     * and degree 90 gives rotation -90; for example, 0 is turned into 270, which gives rotation
     * 90. The early return compares the raw degree, so a change between 0 and 270 re-applies the
     * same layout.
     */
    private void rotateViews(int degree) {
        if (degree == lastScreenDegree) {
            return;
        }
        lastScreenDegree = degree;
        if (degree == 0 || degree == 180) {
            degree = 270;
        }
        int rotation = -degree;
        if (degree == 270) {
            rotation = 90;
        }

        // At rotation -90 the zoom and exposure panels and their icons are mirrored horizontally
        // with scaleX -1.
        layZoom.setScaleX(rotation == 90 ? 1 : -1);
        layExp.setScaleX(rotation == 90 ? 1 : -1);
        imgAmp.setScaleX(rotation == 90 ? 1 : -1);
        imgZoom.setScaleX(rotation == 90 ? 1 : -1);


        // Most controls turn by rotation - 90, giving 0 or -180 degrees; the gallery thumbnail
        // turns by rotation itself, 90 or -90.
        layCenter.setRotation(rotation - 90);
        btnAutoFocus.setRotation(rotation - 90);
        imgGallery.setRotation(rotation);
        btnRecord.setRotation(rotation - 90);
        imgAnim.setRotation(rotation - 90);
        btnCapture.setRotation(rotation - 90);
        imgAmp.setRotation(rotation - 90);
        imgZoom.setRotation(rotation - 90);

        // At rotation 90 the readouts return to their captured positions. The video and photo
        // groups sit left of centerView, overlapping it by 17 dp, the panels sit 11 dp from the
        // camera view's right edge, and gallery and autofocus sit near the left.
        if (degree == 270) {
            // pointZoom and pointAmpl are set together at first layout; before then, text
            // positions are left alone.
            if(pointZoom != null) {
                txtZoom.setX(pointZoom.x);
                txtZoom.setY(pointZoom.y);
                txtZoomHint.setX(pointZoom.x);
                txtZoomHint.setY(pointZoom.y);
                txtExpPercent.setX(pointAmpl.x);
                txtExpPercent.setY(pointAmpl.y);
                txtExpPercentHint.setX(pointAmpl.x);
                txtExpPercentHint.setY(pointAmpl.y);
            }
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.centerView);
            rlp.rightMargin = (int) (dpToPixel(17) * -1);
            layVideo.setLayoutParams(rlp);

            rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.centerView);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.rightMargin = (int) (dpToPixel(17) * -1);
            layPhoto.setLayoutParams(rlp);

            // These X positions use measured widths, so they are only meaningful once views have
            // been laid out.
            layZoom.setX(mGPUImageView.getWidth() - layZoom.getWidth() - dpToPixel(11));
            layExp.setX(mGPUImageView.getWidth() - layExp.getWidth() - dpToPixel(11));
            imgGallery.setX(dpToPixel(18));
            btnAutoFocus.setX(dpToPixel(22));
        } else {
            if(pointZoom != null) {
                txtZoom.setX(pointAmpl.x);
                txtZoom.setY(pointAmpl.y);
                txtZoomHint.setX(pointAmpl.x);
                txtZoomHint.setY(pointAmpl.y);
                txtExpPercent.setX(pointZoom.x);
                txtExpPercent.setY(pointZoom.y);
                txtExpPercentHint.setX(pointZoom.x);
                txtExpPercentHint.setY(pointZoom.y);
            }
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.RIGHT_OF, R.id.centerView);
            rlp.leftMargin = (int) (dpToPixel(17) * -1);
            layVideo.setLayoutParams(rlp);

            rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.RIGHT_OF, R.id.centerView);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.leftMargin = (int) (dpToPixel(17) * -1);
            layPhoto.setLayoutParams(rlp);

            imgGallery.setX(mGPUImageView.getWidth() - imgGallery.getWidth() - dpToPixel(18));
            btnAutoFocus.setX(mGPUImageView.getWidth() - imgGallery.getWidth() - dpToPixel(22));
            layZoom.setX(dpToPixel(11));
            layExp.setX(dpToPixel(11));
        }
    }

    /**
     * Shared by the four plus/minus buttons. Press starts the repeating step in touchedView;
     * release, or a cancelled touch, stops it at its next tick. The pressed look clears 100 ms
     * after release, and every event is consumed.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPressed = true;
                    view.setPressed(true);
                    // A tick left from an earlier press is dropped, so only one chain steps.
                    stepHandler.removeCallbacksAndMessages(null);
                    step = .1f;
                    touchedView(view);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isPressed = false;
                    new Handler().postDelayed(()->view.setPressed(false), 100);
                    break;
            }
            return true;
        }
    };

    /**
     * Set by the touch listener; the repeating chain checks it on every tick.
     */
    boolean isPressed = false;
    float step = .1f;
    /**
     * One handler serves all four buttons, so clearing it on a new press cancels whichever chain
     * was still running.
     */
    private final Handler stepHandler = new Handler();

    /**
     * Applies one step to the held button's value, then reschedules itself in 100 ms with the step
     * raised by 0.1 until the press ends. Holding zoom-plus from 1.0 gives 1.1, 1.3, 1.6, 2.0 and
     * 2.5 on the first five ticks, so the rate grows the longer it is held.
     */
    private void touchedView(View view) {
        // The first tick after release lands here and resets step, which ends the chain.
        if (!isPressed) {
            step = .1f;
            return;
        }
        switch (view.getId()) {
            case R.id.btnZoomPlus:
                zoomTo(currentZoom + step);
                break;
            case R.id.btnZoomMinus:
                zoomTo(currentZoom - step);
                break;
            case R.id.btnAmpPlus:
                exposureTo(currentExp + step);
                break;
            case R.id.btnAmpMinus:
                exposureTo(currentExp - step);
                break;
        }
        stepHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step+= .1;
                touchedView(view);
            }
        }, 100);
    }

    /**
     * Clamps the request to -2..5 (TOTAL_EXP), sends it to the exposure filter, and shows it as a
     * percentage of that 7-unit span.
     */
    public void exposureTo(float exp) {
        currentExp = exp;
        if (currentExp > TOTAL_EXP) {
            currentExp = TOTAL_EXP;
        } else if (currentExp < -2) {
            currentExp = -2;
        }
        // Before setFilter has built the chain there is no filter to set, and the activity
        // finishes instead.
        if (exposureFilter == null) {
            finish();
            return;
        }
        exposureFilter.setExposure(currentExp);

        // (exp + 2) * 10 is truncated to whole tenths before scaling. Exp 0 gives 20 * 100 / 70 =
        // 28.57, and the maximum 5 gives exactly 100.
        float percent = (int) ((currentExp + 2) * 10) * 100F / 70F;
        // 100 is shown as 99.99. Values under 10 get a leading zero, so -1.5 gives 7.14, written
        // "07.14", and every digit 1 then gets a space before it, giving "07. 14".
        if (percent == 100) {
            txtExpPercent.setText("99.99 % AMPL");
        } else if (percent < 10) {
            txtExpPercent.setText(String.format(Locale.US, "0%.2f %% AMPL", percent).replace("1", " 1"));
        } else {
            txtExpPercent.setText(String.format(Locale.US, "%.2f %% AMPL", percent).replace("1", " 1"));
        }
    }

    /**
     * Clamps to 1..45 and first treats the whole factor as filter scale; updateZoom then shifts
     * what it can onto the camera's zoom ratios.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;
        updateZoom();

    }

    /**
     * Picks a camera zoom index from the ratio list and writes it only when it differs from the
     * current one. Below the last ratio the filter scale is 1; at the last ratio the filter scales
     * the rest, so ratios ending at 400 with currentZoom 6 leave a scale of 1.5. When zoom is
     * unsupported or the camera call throws, the scale set earlier is kept and the filter does all
     * of the zoom.
     */
    private void updateZoom() {
        try {
            Camera camera = cameraLoader.getCamera();
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                // An empty or null list is treated as the single ratio 100. That makes index 0 the
                // last, so the filter gets currentZoom / 1.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int zoom = getCurrentZoomIndex(zoomRatios);
                if (parameters.getZoom() != zoom) {
                    parameters.setZoom(zoom);
                    cameraLoader.getCamera().setParameters(parameters);
                }

                if (zoom < zoomRatios.size() - 1) {
                    currentScale = 1;
                } else {
                    float lastZoom = zoomRatios.get(zoom) / 100F;
                    currentScale = currentZoom / lastZoom;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uniform scale on all three axes from the identity; a scale of 1 leaves the frame
        // unchanged.
        float[] mMVPMatrix = new float[16];
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.scaleM(mMVPMatrix, 0, currentScale, currentScale, currentScale);
        if (scaleFilter == null) {
            finish();
            return;
        }
        scaleFilter.setTransform3D(mMVPMatrix);

        // Below 10 a leading zero is added, so 2.5 becomes "02.50 X ZOOM". Each 1 then gains a
        // space before it, so 1.0 appears as "0 1.00 X ZOOM".
        if (currentZoom < 10) {
            txtZoom.setText(String.format(Locale.US, "0%.2f X ZOOM", currentZoom).replace("1", " 1"));
        } else {
            txtZoom.setText(String.format(Locale.US, "%.2f X ZOOM", currentZoom).replace("1", " 1"));
        }
    }

    /**
     * Ratios are in hundredths. Returns the first index whose pair brackets currentZoom, or the
     * last index past the final pair. For ratios 100, 200, 400: zoom 3 gives 1, zoom exactly 2
     * gives 0 because the first pair already matches, and zoom 6 gives 2.
     */
    private int getCurrentZoomIndex(List<Integer> zooms) {
        for (int i = 0; i < zooms.size() - 1; i++) {
            if (zooms.get(i) / 100.0 <= currentZoom && currentZoom <= zooms.get(i + 1) / 100.0) {
                return i;
            }
        }
        return zooms.size() - 1;
    }

    // Decodes a hex string into text
    public String bbb(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            int value = Integer.parseInt(hex.substring(i, i + 2), 16);
            text.append((char) value);
        }
        return text.toString();
    }

    /**
     * Called from onPause, and onCreate reads the same keys back; currentExp is not among them.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        cameraLoader.saveState(this);
    }

    /**
     * Creates a fresh GPUImageView on every resume, sized screenWidth by screenHeight and centred.
     * It is added at child index 0, so the XML controls draw above it; onPause removes it again,
     * so views do not pile up.
     */
    void initGpuImageView() {
        //Initialize GPU Image view
        mGPUImageView = new GPUImageView(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layRoot.addView(mGPUImageView, 0, rlp);
        cameraLoader.setGpuImageView(mGPUImageView);


        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Tap-to-focus acts only on touch-down with autofocus off, and the touch is never
                // consumed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !autoFocusEnabled) {
                    final float x = motionEvent.getRawX();
                    final float y = motionEvent.getRawY();
                    final float touchX = motionEvent.getX();
                    final float touchY = motionEvent.getY();
                    final float touchMajor = motionEvent.getTouchMajor();
                    final float touchMinor = motionEvent.getTouchMinor();

                    // The focus rect spans the contact's major axis horizontally and its minor
                    // axis vertically, centred on the touch in view coordinates; the raw screen
                    // point only places the focus icon.
                    Rect touchRect = new Rect(
                            (int) (touchX - touchMajor / 2),
                            (int) (touchY - touchMinor / 2),
                            (int) (touchX + touchMajor / 2),
                            (int) (touchY + touchMinor / 2));
                    touchFocus(touchRect, new Point((int) x, (int) y));
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds the chain in order: scale, exposure, monochrome, movie writer, so the writer
     * receives frames after all earlier effects. The new filters start from defaults, so
     * updateZoom and exposureTo re-apply the current values.
     */
    private void setFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        exposureFilter = new GPUImageExposureFilter(0);
        filters.add(exposureFilter);

        // Intensity follows the green-mode button, so a rebuilt chain keeps the mode the user
        // picked.
        monoFilter = new GPUImageMonochromeFilter(
                findViewById(R.id.btnGreenMode).isSelected() ? 1 : 0,
                new float[]{0.0f, 1.0f, 0.0f, 1.0f});
        filters.add(monoFilter);

        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(filterGroup);

        updateZoom();

        exposureTo(currentExp);
    }

    private void setBWFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);

        filters.add(new GPUImageSaturationFilter(0));

        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);

        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(filterGroup);

        updateZoom();

        exposureTo(currentExp);
    }

    /**
     * Order matters: the torch is switched off and recording is stopped while the camera is still
     * held, and only then is it released. The GPU view is paused and removed so that onResume can
     * add a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        turnOffFlash();
        mSensorManager.unregisterListener(this);
        stopTimer();
        stopRecording();
        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        myOrientationEventListener.disable();
        saveUserDefaults();
    }

    /**
     * Without camera permission it hands over to PermissionsActivity and finishes. Otherwise it
     * adds the GPU view before opening the camera, so the loader already has its view. If opening
     * fails, a toast is shown, and filters, orientation tracking and the focus timer are not
     * started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clears any focus icon left over from before the pause.
        imgFocus.setVisibility(View.GONE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        setFilter();
        exposureTo(currentExp);
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        startTimer();
        displayImage(false);
        // Refreshes the thumbnail without the flash animation before FileManager reloads its photo
        // paths.
        FileManager.getInstance().initPhotosPaths();
    }

    /**
     * Shows FileManager's newest file in the gallery thumbnail when there is one. With showAnim,
     * the overlay fades to opaque over 200 ms and snaps back to transparent at the end, which
     * gives a capture flash.
     */
    private void displayImage(boolean showAnim) {
        String url = FileManager.getInstance().getNewPhotoUri();
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, imgGallery);
        }
        if (showAnim) {
            viewAnim.animate()
                    .alpha(1F).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewAnim.setAlpha(0F);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only flips the flag; onSensorChanged and the tap handler read it, and onPause saves
            // it.
            case R.id.btnAutoFocus:
                autoFocusEnabled = !autoFocusEnabled;
                btnAutoFocus.setSelected(autoFocusEnabled);
                break;
            case R.id.btnFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            // The blinking indicator shown while recording also toggles recording, which stops it.
            case R.id.imgAnim:
            case R.id.btnRecord:
                toggleRecording();
                break;

            case R.id.btnCapture:
                capture();
                break;
            // The torch is turned off before switching cameras, and zoom and exposure are then
            // re-applied to the new camera. The button is disabled while recording.
            case R.id.btnSwitchCamera:
                if (getCamera() != null) {
                    if (isFlashOn) {
                        turnOffFlash();
                    }
                    cameraLoader.switchCamera();
                    updateZoom();
                    exposureTo(currentExp);
                }
                break;
            // Opens the gallery and, when files exist, opens the photo viewer at index 0 straight
            // after it, so the viewer ends up on top.
            case R.id.imgGallery:
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(MainActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Does nothing when the torch is already on. Any camera failure is printed and leaves
     * isFlashOn unchanged, so the button keeps the last state that succeeded.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(params);
                isFlashOn = true;
                // changing button/switch image
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Turning off flash
    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters params = getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(params);
                isFlashOn = false;
                // changing button/switch image
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reflects the flash state on the flash button
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    TextView txtDuration;

    /**
     * Swaps the record button for the blinking indicator. It starts a one-second VideoTimerTask on
     * timerVideo and cancels any earlier task, so only one counts.
     */
    void startVideoTimer() {
        btnRecord.setVisibility(View.INVISIBLE);
        imgAnim.setVisibility(View.VISIBLE);
        if (tTask != null) {
            tTask.cancel();
        }
        tTask = new VideoTimerTask(this);
        timerVideo.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing when no task exists; otherwise it resets the count and label, restores the
     * record button and cancels the task.
     */
    void stopVideoTimer() {
        if (tTask == null) {
            return;
        }
        duration = 0;
        txtDuration.setText("00:00:00");
        btnRecord.setVisibility(View.VISIBLE);
        imgAnim.setVisibility(View.GONE);
        tTask.cancel();
        tTask = null;
    }

    /**
     * Without storage permission it requests it with code 100 and returns;
     * onRequestPermissionsResult retries the capture after a grant.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) {
            return;
        }
        if (getCamera() == null) {
            return;
        }
        takePicture();
    }

    /**
     * Needs storage and audio permission (requested with code 200), no recording in progress, and
     * an open camera. It switches the loader to video, picks a timestamped .mp4 path, and starts
     * the writer at the preview size and current orientation. Gallery and camera switch stay
     * disabled until stopRecording.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) {
            return;
        }
        if (isRecording) {
            return;
        }
        if (getCamera() == null) {
            return;
        }
        cameraLoader.changeToVideo();
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }
        isRecording = true;
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);
        startVideoTimer();
    }

    /**
     * Returns at once when not recording, so onPause can call it every time. It stops the writer,
     * returns the loader to photo mode and registers the file with FileManager and the media
     * store. It flashes the screen and refreshes the thumbnail again one second later.
     */
    private void stopRecording() {
        if(!isRecording) {
            return;
        }
        isRecording = false;
        mMovieWriter.stopRecording();
        cameraLoader.changeToPhoto();
        FileManager.getInstance().addVideo(recordFile);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayImage(false);
            }
        }, 1000);
        displayImage(true);
        stopVideoTimer();
        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);
        addVideoToGallery(recordFile);
    }

    /**
     * Inserts a media store row with the file path, the current time, and a bucket id taken from
     * the hash of the lower-cased path. Only when that insert throws does it ask the media scanner
     * to index the file instead.
     */
    private void addVideoToGallery(File file) {
        boolean addedToGallery = false;
        // First try inserting into the media store
        try {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

            values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());

            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            addedToGallery = true;
        } catch (Exception ignored) {

        }

        // Fall back to the media scanner
        if (!addedToGallery) {
            try {
                MediaScannerConnection.scanFile(this,
                        new String[]{file.getAbsolutePath()}, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleRecording() {
        if (isRecording)
            stopRecording();
        else
            startRecording();
    }

    /**
     * Saves the current filtered frame as yyyyMMdd_HHmmss.jpg in the folder_name folder, passing
     * screenDegree along. The callback records it in FileManager, flashes the screen and registers
     * it with the media store. Two shots within the same second get the same name.
     */
    private void takePicture() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        final String fileName = timeStamp + ".jpg";
        mGPUImageView.saveToPictures(getString(R.string.folder_name), fileName, screenDegree,
                new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(File file) {
                        FileManager.getInstance().addPhoto(file);
                        displayImage(true);
                        try {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                            values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

                            values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                            addToGallery(file, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The same insert-then-scan sequence as for videos, applied to images; the scan callback
     * ignores its result.
     */
    private void addToGallery(File file, ContentValues values) {
        boolean addedToGallery = false;
        // First try inserting into the media store
        try {
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            addedToGallery = true;
        } catch (Exception ignored) {

        }

        // Fall back to the media scanner
        if (!addedToGallery) {
            try {
                MediaScannerConnection.scanFile(this,
                        new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds Pictures/<folder_name>/<timestamp>.jpg or .mp4 but does not create the file. Returns
     * null when the folder cannot be made or the type is neither constant.
     */
    private File getOutputMediaFile(int type) {
        // Locate the directory where saved images will be stored
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    private Camera getCamera() {
        return cameraLoader.getCamera();
    }

    /**
     * Polls for focus at once and then every 500 ms. The null check keeps repeated calls from
     * stacking timers, and stopTimer nulls the field because a cancelled Timer cannot schedule
     * again.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new AutoFocusTimerTask(this), 0, 500);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
        }
    }

    /**
     * Raises a focus request and shows the spinner. Every call re-stamps lastNeedFocus, so
     * continued motion keeps postponing the focus that fires after one still second.
     */
    private void needFocus() {
        needFocus = true;
        processingLayout.setVisibility(View.VISIBLE);
        myProgressBar.start();
        lastNeedFocus = (new Date()).getTime();
    }

    /**
     * Focuses only in auto or macro mode and clears needFocus once the call is issued. The
     * callback hides the spinner, shows success or failure, and hides the icon a second later. In
     * other modes the spinner is hidden but needFocus stays set, so each 500 ms tick comes back
     * here.
     */
    final void autoFocus() {
        if (getCamera() == null) {
            return;
        }
        try {
            String focusMode = getCamera().getParameters().getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                    || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                getCamera().autoFocus((success, camera) -> {
                    processingLayout.setVisibility(View.INVISIBLE);
                    myProgressBar.stop();
                    imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                });
                needFocus = false;
            } else {
                processingLayout.setVisibility(View.INVISIBLE);
                myProgressBar.stop();
            }
        } catch (Exception e) {
            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
            e.printStackTrace();
        }
    }

    /**
     * focusRunnable hides the focus icon; touchFocus removes a pending run first so an older
     * result cannot hide the new icon.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Maps the touch rect into the camera's -1000..1000 focus space and sets auto focus with that
     * one area at full weight. On a 1080-px-wide view, a left edge of 540 maps to 540 * 2000 /
     * 1080 - 1000 = 0, the centre. Unless the camera is missing, it ends by raising a focus
     * request, so AutoFocusTimerTask focuses about a second later.
     */
    private void touchFocus(Rect touchRect, Point p) {
        if (getCamera() == null) {
            return;
        }
        try {
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setImageResource(R.drawable.focus);
            Camera.Parameters params = getCamera().getParameters();
            // When the camera reports no focus areas, the mapping and the icon are skipped.
            if (params.getMaxNumFocusAreas() != 0) {
                // Map view coordinates to the camera's -1000..1000 focus area space
                Rect focusRect = new Rect();
                focusRect.set(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000,
                        touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                        touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                        touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);
                // A touch near an edge reaches past that space, so the rect is cut to it.
                focusRect.intersect(-1000, -1000, 1000, 1000);
                List<Camera.Area> focusList = new ArrayList<>();
                Camera.Area focusArea = new Camera.Area(focusRect, 1000);
                focusList.add(focusArea);

                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                params.setFocusAreas(focusList);

                getCamera().setParameters(params);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Centres the icon on the raw screen point by offsetting half its current size.
                lp.setMargins(p.x - imgFocus.getWidth() / 2, p.y - imgFocus.getHeight() / 2, 0, 0);
                imgFocus.setVisibility(View.VISIBLE);
                imgFocus.setLayoutParams(lp);
            }

        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }

        needFocus();
    }

    /**
     * Handles NVApplication.SHOW_AD on the local broadcast manager by trying to show the
     * interstitial.
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

    /**
     * Sets up one interstitial whose listener reloads after each close and retries a failed load
     * after 10 seconds, then starts the first load.
     */
    private void initAdMob() {
        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10 * 1000);
            }
        });
        loadAds();
    }

    /**
     * Shows a loaded ad only when ads are not removed, nothing is recording, an app activity is
     * visible, and more than 30 s have passed since the last one. Otherwise the request is
     * dropped, not queued.
     */
    private void showInterstitial() {
        if(AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            return;
        }
        if (isRecording) {
            return;
        }
        if (!NVApplication.isAnyActivityVisible()) {
            return;
        }
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            if (System.currentTimeMillis() - lastAdShown > AdInterval) {
                lastAdShown = System.currentTimeMillis();
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Skips the request while one is loading or an ad is waiting, so the close and retry paths
     * cannot stack loads.
     */
    private void loadAds() {
        if (mInterstitialAd == null) {
            return;
        }
        if (mInterstitialAd.isLoading() || mInterstitialAd.isLoaded()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Fixes the preview as a 9:16 box from the display width, whatever the real display height;
     * for example, 1080 px wide gives 1920 px high.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = screenWidth * 16 / 9;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Values are acceleration along x, y and z. A change above 0.5 on any axis between consecutive
     * samples raises a focus request while autofocus is on, and the stored values update on every
     * sample.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        //Collect x,y,z values
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }

        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
            needFocus();
        }

        mLastX = x;
        mLastY = y;
        mLastZ = z;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Requests storage with code 100 when it is missing and reports false, so the caller stops.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }
        return true;
    }

    /**
     * Requires both storage and audio; if either is missing, both are requested together with code
     * 200.
     */
    private boolean checkPermissionsForRecord() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
        return false;
    }

    /**
     * ok is true only when every result is granted; an empty result array also leaves it true. A
     * grant retries the capture or the record toggle after one second if the GPU view exists. A
     * denial shows the info panel with the matching text.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean ok = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ok = false;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (ok) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (ok) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                toggleRecording();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens this app's system settings page, where denied permissions can
     * be granted.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the permission info panel; only when the panel is hidden does the
        // activity handle back normally.
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Scales by densityDpi / 160, so 17 dp at 480 dpi is 51 px; callers cast to int, dropping any
     * fraction.
     */
    public float dpToPixel(float dp) {
        return dp * (getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
