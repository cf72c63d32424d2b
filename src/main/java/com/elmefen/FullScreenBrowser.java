/*
 * Shows an ad in a dialog that hosts a WebView layered over a camera-preview container, with the
 * window sized to the ad banner's aspect ratio. The constructors call init, which builds the view
 * tree, configures the WebView, loads a local loading page and shows the dialog. When that first
 * page finishes, SourceFetchTask downloads urlToLoad, prepends an sdkVersion script, reloads it
 * with a base URL, then starts a thread that waits for requestShowAd before calling
 * pixelsSdkIsReady in the page. initCamera and takePreviewScreen put a front-camera preview behind
 * the transparent WebView and crop a snapshot into SocialMediaUtil. The static isShown flag and
 * mAdItem are shared by all instances and steer window sizing in init and onAttachedToWindow.
 */
package com.elmefen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elmefen.camera.CameraPreview;
import com.elmefen.camera.ResizableCameraPreview;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class FullScreenBrowser extends ClassicBrowser {

  /**
   * Static, so it is shared by every instance; banner-based scaling in init and onAttachedToWindow
   * only applies while it is false, and this class only ever resets it to false, in the dismiss
   * listener.
   */
  public static AtomicBoolean isShown = new AtomicBoolean(false);
  public static AtomicBoolean stopSpeech = new AtomicBoolean(false);

  private boolean adControl1SecondViewed = false;
  private boolean adControl5SecondsViewed = false;
  private boolean adControl15SecondsViewed = false;
  private boolean adControl30SecondsViewed = false;
  Timer timerTaskCrazyAdVisibilityDetector;

  Chronometer stopwatch;
  private boolean running = false;
  private boolean stopwatchIsRunning = false;
  private long timeWhenStopped = 0;
  private boolean recordedStopPosition = false;
  private long intervalOnPause = 0;
  private long elapsedMillis = 0;
  private long mLastStopTime = 0;
  boolean paused = true;

  /**
   * Started by SourceFetchTask.onPostExecute; a Timer interrupts it 60 seconds later so it cannot
   * wait forever.
   */
  private Thread sdkReadyThread;

  /**
   * Null until initCamera runs; the dismiss listener and the picture listener stop its camera only
   * when it is set.
   */
  private ResizableCameraPreview mPreview;
  /**
   * Added to browserLayout before the WebView, so it is drawn underneath it; the camera preview is
   * only visible where the WebView is transparent.
   */
  private RelativeLayout previewContainer;
  private ImageView previewImage = null;

  /**
   * Static, so each init replaces it for every instance; it is null when the ad has no banner,
   * which makes the sizing code fall back to MATCH_PARENT.
   */
  private static CommonXMLHandler.AdRoot mAdItem;
  private RelativeLayout browserLayout = null;

  private ImageButton imgBtnClose;
  private SocialMediaUtil socialMediaUtil = new SocialMediaUtil();

  private String returnedPartialResults = "";
  /**
   * Makes the page source fetch happen only on the first onPageFinished, which belongs to the
   * local loading page; later page loads, including the fetched page itself, never refetch.
   */
  private boolean executedOnce = false;
  protected long mSpeechRecognizerStartListeningTime = 0;

  /**
   * Construction builds and shows the dialog at once, because init ends by calling show.
   */
  public FullScreenBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adRoot, AdControl.OnDialogCreateListener onDialogCreateListener) {
    super(context, language, adRoot, onDialogCreateListener);
    this.language = language;
    init(adRoot, null);
  }

  /**
   * Same as the other constructor, but init also lays a clickable layer over the WebView that
   * sends every tap to clickListener instead of the page.
   */
  public FullScreenBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adRoot, View.OnClickListener clickListener, AdControl.OnDialogCreateListener onDialogCreateListener) {
    super(context, language, adRoot, clickListener, onDialogCreateListener);
    this.language = language;
    init(adRoot, clickListener);
  }

  /**
   * Created during construction, so posted runnables run on the constructing thread's looper; it
   * is used for the delayed progress-dialog dismissal and the snapshot capture.
   */
  private Handler handler = new Handler();
  ProgressDialog pd = null;

  /**
   * Returns the WebView initial-scale percentage that makes the banner height fill the screen
   * height minus 25dp and 2dp. For example, a 1080-pixel-high screen at density 3 gives 1080 - 75
   * - 6 = 999 pixels; with a 250-pixel banner the scale is 999 / 250 * 100, truncated to 399.
   * mAdItem must be non-null, which init checks before calling it.
   */
  private int getScale() {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    WindowManager mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    mWM.getDefaultDisplay().getMetrics(displaymetrics);

    // Same deductions as the landscape branch of onAttachedToWindow, so the page scale and the
    // window height agree.
    double fixedPixel = Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    double fixedPixelMargin = Math.ceil(2 * context.getResources().getDisplayMetrics().density);

    int fitHeight = displaymetrics.heightPixels - (int) fixedPixel - (int) fixedPixelMargin;

    short bannerHeight = mAdItem.banner.banner_height;
    Double heightScale = Double.valueOf(new Double(fitHeight).doubleValue() / new Double(bannerHeight).doubleValue());
    Double scale = heightScale * 100;
    Config.LogDebug("Resize Scale:", String.valueOf(scale.intValue()));

    return scale.intValue();
  }

  private boolean haveNetworkConnection() {
    boolean haveConnectedWifi = false;
    boolean haveConnectedMobile = false;

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    for (NetworkInfo ni : netInfo) {
      if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) {
        haveConnectedWifi = true;
      }
      if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) {
        haveConnectedMobile = true;
      }
    }
    return haveConnectedWifi || haveConnectedMobile;
  }

  @TargetApi(23)
  private static void requestCameraPermission(Context mContext) {
    try {
      if (((Activity)mContext).checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        ((Activity)mContext).requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
      }
    } catch (Exception e) {
      Config.LogDebug("permission", "problem requesting permission: " + e);
    }
  }

  @TargetApi(23)
  private static void requestExtStoragePermission(Context mContext) {
    try {
      if (((Activity)mContext).checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ((Activity)mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      }
    } catch (Exception e) {
      Config.LogDebug("permission", "problem requesting permission: " + e);
    }
  }

  @TargetApi(23)
  private static void requestRecordingPermission(Context mContext) {
    try {
      if (((Activity)mContext).checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        ((Activity)mContext).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      }
    } catch (Exception e) {
      Config.LogDebug("permission", "problem requesting permission: " + e);
    }
  }

  /**
   * Builds the view tree in stacking order: preview container at the bottom, then the WebView, an
   * optional click layer, the close button and the logo. Everything runs inside one try; any
   * exception, including a null adRoot, is logged and reported through
   * onPMAdListener.onFailedToLoad, and the dialog is not shown.
   */
  public void init(CommonXMLHandler.AdRoot adRoot, View.OnClickListener clickListener) {
    //enable hardware acceleration for this window
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

    try {
      if (adRoot.banner != null) {
        mAdItem = adRoot;
      } else {
        mAdItem = null;
      }

      int sdkVersion = Build.VERSION.SDK_INT;
      Config.LogDebug("FullScreenBrowser", "Enter Init, SDK VERSION:" + sdkVersion);

      // Reset to a fresh true flag for each new browser; it is static on ClassicBrowser.
      ClassicBrowser.isLoadingDefaultPage = new AtomicBoolean(true);

      // Touch-outside cancelling is switched off again in onAttachedToWindow, so once the window
      // is attached only the back key cancels.
      this.setCancelable(true);
      this.setCanceledOnTouchOutside(true);

      browserLayout = new RelativeLayout(context);
      browserLayout.setBackgroundResource(android.R.color.white);
      ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display disp = wm.getDefaultDisplay();
      browserLayout.setMinimumWidth(disp.getWidth());
      browserLayout.setMinimumHeight(disp.getHeight());

      this.setContentView(browserLayout, containerParams);
      this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      // previewImage is only added to the container later, by initCamera and takePreviewScreen.
      previewContainer = new RelativeLayout(context);
      previewImage = new ImageView(context);
      previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
      browserLayout.addView(previewContainer, FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT);

      // Remote WebView debugging is enabled only for debuggable builds on KitKat and later.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
          && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        WebView.setWebContentsDebuggingEnabled(true);
      }

      webview = new WebView(context);

      // A landscape display with a banner while no browser is shown scales the page so the banner
      // height fills the screen; in every other case the scale passed is 1.
      if ((disp.getWidth() > disp.getHeight()) && (!FullScreenBrowser.isShown.get()) && (mAdItem != null)) {
        webview.setInitialScale(getScale());
      } else {
        webview.setInitialScale(1);
      }

      webview.getSettings().setSupportZoom(false);
      webview.getSettings().setBuiltInZoomControls(false);

      if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      }

      webview.getSettings().setUseWideViewPort(true);
      webview.getSettings().setJavaScriptEnabled(true);
      webview.getSettings().setPluginState(WebSettings.PluginState.ON);
      webview.getSettings().setAllowFileAccess(true);

      webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      webview.getSettings().setLoadsImagesAutomatically(true);

      if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
      }

      webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

      if (sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
        webview.getSettings().setLoadWithOverviewMode(true);
      }

      RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      browserLayout.addView(webview, webViewParams);

      // Placeholder page shown until the real ad source arrives; its finished load is the first
      // onPageFinished, which starts SourceFetchTask.
      LOADING_HTML =
          "<html>" +
              "<head>" +
              "<meta name = \"viewport\" content = \"width=device-width,height=device-height, initial-scale= 1.0 ,user-scalable=no\">" +
              "</head>" +
              "<body><div style=\"text-align:center;min-height:300px;position:absolute; top:50%;width:100%\">" +
              "<br/><br/>" + language.NOW_LOADING +
              "</div></body></html>";

      if (clickListener != null) {
        Config.LogDebug("FullScreenBrowser", "clickLayer");
        FrameLayout clickLayer = new FrameLayout(this.context);
        clickLayer.setClickable(true);
        Config.LogDebug("FullScreenBrowser", "EntersetOnClickListener");
        clickLayer.setOnClickListener(clickListener);
        // The overlay's ALIGN rules need an id to refer to, so the WebView's hash code is used as
        // that id.
        webview.setId(webview.hashCode());

        RelativeLayout.LayoutParams layerParams;
        int rotation = disp.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
          layerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
          layerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The four ALIGN rules pin the layer to the WebView's edges, so it covers the WebView
        // area.
        layerParams.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
        layerParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
        layerParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
        layerParams.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
        browserLayout.addView(clickLayer, layerParams);
      }

      // The load completes asynchronously, so the custom client set below is already in place when
      // this page finishes.
      webview.loadDataWithBaseURL(null, LOADING_HTML, "text/html", "utf-8", null);

      webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

      CustomWebViewClient customWebClient = new CustomWebViewClient(context, language, adRoot, onDialogCreateListener) {

        // After every page it makes the WebView transparent so the preview beneath can show
        // through. Only on the first finish does it start fetching urlToLoad. Each call then runs
        // a script that plays the first video element when that element has an autoplay attribute.
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(FullScreenBrowser.this.webview, url);
          FullScreenBrowser.this.webview.setBackgroundColor(Color.TRANSPARENT);
          try {
            Config.LogDebug("FullScreenBrowser", "1 onPageFinished: " + url);
            FullScreenBrowser.this.onContentChanged();

            if (!executedOnce) {
              Config.LogDebug("FullScreenBrowser", "pending: " + urlToLoad);
              executedOnce = true;
              new FullScreenBrowser.SourceFetchTask().execute(urlToLoad);
            }
            view.loadUrl("javascript:(function() { if(document.getElementsByTagName('video')[0] && document.getElementsByTagName('video')[0].attributes['autoplay']){document.getElementsByTagName('video')[0].play(); }})()");
          } catch (Exception ex) {
            Config.LogDebug("FullScreenBrowser", "onPageFinished Error");
            ex.printStackTrace();
          }
        }
      };
      customWebClient.setOnUnHandlePMCommandListener(new CustomWebViewClient.OnUnHandlePMCommandListener() {
        @SuppressLint("NewApi")
        public void onUnHandlePMCommand(String command, Commons.Language language) {
          Config.LogDebug("FullScreenBrowser", "SET handlepmlistener" + command);

          WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
          Display display = wm.getDefaultDisplay();
          Commons.checkGrantedPermission(context, Manifest.permission.CAMERA);
          Commons.checkGrantedPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
          Commons.checkGrantedPermission(context, Manifest.permission.RECORD_AUDIO);

          if (command.indexOf("pmvoiceclick://") > -1) {
            String[] commandParts = command.replaceAll("pmvoiceclick://", "").split("\\?");

            if (commandParts[0].equals("check")) {
              try {
                webview.loadUrl("javascript:voiceclickCheck(5)");
              } catch (Exception ex) {
                Config.LogDebug("voicechecks", "Error: " + ex);
              }
            }
          }
          if (command.indexOf("pmselfie://") > -1) {
            int width = display.getWidth();
            int height = display.getHeight();
          }
        }
      });

      webview.setWebViewClient(customWebClient);
      webview.getSettings().setPluginState(WebSettings.PluginState.ON);
      webview.getSettings().setGeolocationEnabled(true);
      webview.setWebChromeClient(new CustomWebChromeClient(this.context));

      imgBtnClose = new ImageButton(context);
      imageLogo = new ImageView(context);

      // Froyo and later get a 60dp bitmap button; older versions fall back to the system close
      // icon.
      if (sdkVersion >= Build.VERSION_CODES.FROYO) {
        Resources r = context.getResources();
        imgBtnClose.setLayoutParams(new LinearLayout.LayoutParams(
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics())));
        imgBtnClose.setScaleType(ImageView.ScaleType.FIT_XY);
        imgBtnClose.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "closeButton")));
      } else {
        imgBtnClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
      }
      imgBtnClose.setBackgroundDrawable(null);
      imgBtnClose.setPadding(0, 0, 0, 0);

      Resources r = context.getResources();
      // The button is placed as a 60dp square at the top right of the layout.
      RelativeLayout.LayoutParams imageBtnParams = new RelativeLayout.LayoutParams(
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()),
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()));

      imageBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
      browserLayout.addView(imgBtnClose, imageBtnParams);

      // Clears Config.MediaLoginTimeStamp before dismissing; the dismiss listener clears it again,
      // so every dismiss path resets it.
      imgBtnClose.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {

          Config.MediaLoginTimeStamp = 0;
          FullScreenBrowser.this.dismiss();
        }
      });

      if (sdkVersion >= Build.VERSION_CODES.FROYO) { // 2.2 or later
        imageLogo.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "mobileLogo")));
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        browserLayout.addView(imageLogo, imageLayoutParams);
      }

      // Tears down in order: pauses and destroys the WebView, then sets it to null so
      // SourceFetchTask.onPostExecute and the sdk-ready runnable skip their work. It then stops
      // the camera, clears isShown, frees the shared bitmap and notifies the ad listener.
      this.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @SuppressLint("NewApi")
        public void onDismiss(DialogInterface dialog) {

          Config.MediaLoginTimeStamp = 0;
          FullScreenBrowser.this.webview.onPause();
          FullScreenBrowser.this.webview.destroy();
          FullScreenBrowser.this.webview = null;

          if (mPreview != null) {
            mPreview.killCamera();
          }

          FullScreenBrowser.isShown.set(false);
          SocialMediaUtil.recycleBitmap();

          // Callback FullScreenBrowser closed (for AdListener)
          if (onPMAdListener != null) {
            onPMAdListener.onBrowserClosed();
          }
        }
      });

      show();
    } catch (Exception e) {
      Config.LogDebug("FullScreenBrowser", e.getMessage());
      if (onPMAdListener != null) {
        onPMAdListener.onFailedToLoad(e);
      }
    }
  }

  /**
   * Must run after init, because it uses previewContainer, previewImage and webview, and it reads
   * mAdItem.banner, so mAdItem must not be null. It registers the selfie-upload callbacks, puts a
   * front-camera preview in previewContainer and positions the container using banner coordinates
   * scaled to the screen width.
   */
  @SuppressLint("NewApi")
  public void initCamera() {
    ((Activity) context).getWindow().setFormat(PixelFormat.UNKNOWN);

    final int camera_x = socialMediaUtil.camera_x;
    final int camera_y = socialMediaUtil.camera_y;
    final int camera_width = socialMediaUtil.camera_width;
    final int camera_height = socialMediaUtil.camera_height;
    final String selfie_uploading = language.SELFIE_UPLOADING;
    final String selfie_Complete = language.SELFIE_UPLOAD_COMPLETE;
    final String selfie_Fail = language.SELFIE_UPLOAD_FAIL;
    socialMediaUtil.setOnSelfieRedirectResponse(new SocialMediaUtil.OnSelfieRedirectResponse() {

      // A redirect discards the preview and replaces the page with the given URL.
      public void onRedirect(final String url) {
        previewContainer.removeAllViews();
        webview.clearView();
        webview.loadUrl(url);
      }

      public void onUploading() {
        Activity tmpActivity = (Activity) context;

        // Texts supplied through socialMediaUtil win when they are non-empty; otherwise the
        // language strings captured above are used.
        if (socialMediaUtil.loadingTxt.equals("")) {
          pd = ProgressDialog.show(tmpActivity, "", selfie_uploading);
        } else {
          pd = ProgressDialog.show(tmpActivity, "", socialMediaUtil.loadingTxt);
        }

        pd.setCanceledOnTouchOutside(true);
      }

      public void onFinish(Boolean isSuccess) {
        if (pd != null) {

          if (isSuccess) {
            if (socialMediaUtil.uploadSuccessTxt.equals("")) {
              pd.setMessage(selfie_Complete);
            } else {
              pd.setMessage(socialMediaUtil.uploadSuccessTxt);
            }
          } else {
            if (socialMediaUtil.uploadFailureTxt.equals("")) {
              pd.setMessage(selfie_Fail);
            } else {
              pd.setMessage(socialMediaUtil.uploadFailureTxt);
            }
          }
        }

        // The progress dialog is closed 500 ms after onFinish, so the result message stays up for
        // half a second.
        handler.postDelayed(new Runnable() {
          public void run() {

            if (pd != null) {
              pd.dismiss();
            }
          }
        }, 500);
      }
    });

    RelativeLayout.LayoutParams layoutParams = null;
    short bannerWidth = mAdItem.banner.banner_width;
    int srceenWidth = Commons.getSrceenWidth(context);
    // Converts banner pixels to screen pixels; for example, a 1080-pixel screen and a 320-wide
    // banner give 3.375, so camera_x 20 becomes a left margin of 67 pixels. The float cast avoids
    // integer division.
    final float scaleNum = (float) srceenWidth / bannerWidth;
    previewContainer.removeAllViews();
    mPreview = new ResizableCameraPreview((Activity) this.context, Camera.CameraInfo.CAMERA_FACING_FRONT, CameraPreview.LayoutMode.FitToParent, false);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    mPreview.setLayoutParams(params);
    previewContainer.addView(mPreview);
    previewContainer.addView(previewImage);
    // The WebView is made transparent so the preview beneath shows through, and from Honeycomb on
    // it is also drawn in a software layer.
    webview.setBackgroundColor(Color.TRANSPARENT);
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    layoutParams = new RelativeLayout.LayoutParams((int) (camera_width * scaleNum), (int) (camera_height * scaleNum));

    // A value of -1 for camera_x or camera_y centres the container on that axis instead of
    // applying a margin.
    if (camera_x == -1) {
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    } else {
      layoutParams.leftMargin = (int) (camera_x * scaleNum);
    }

    if (camera_y == -1) {
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    } else {
      layoutParams.topMargin = (int) (camera_y * scaleNum);
    }

    previewContainer.setLayoutParams(layoutParams);
    previewContainer.requestLayout();
    // When a picture is taken, the previous shared bitmap is freed, the snapshot is built from the
    // frame, and only then is the camera stopped.
    mPreview.setTakenPictureListener(new ResizableCameraPreview.TakenPictureListener() {
      public void onComplete(Bitmap mBitmap, View pModule) {
        SocialMediaUtil.recycleBitmap();
        takePreviewScreen(pModule, mBitmap);

        if (mPreview != null) {
          mPreview.killCamera();
        }
      }
    });

    // Half a second later previewImage is taken out of the container, leaving only the live
    // preview.
    handler.postDelayed(new Runnable() {
      public void run() {
        Rect drawingRect = new Rect();
        previewContainer.getDrawingRect(drawingRect);
        previewContainer.removeView(previewImage);
      }
    }, 500);
  }

  /**
   * Sizes the dialog window once it is attached. Portrait with a wider-than-tall banner spans the
   * screen width at the banner's aspect ratio. Landscape uses the screen height minus 25dp and 2dp
   * and derives the width from the banner's aspect ratio. Both of these dim the background at 0.8.
   * Every other case, including isShown being set, no banner, or a square screen, is full screen
   * with no dimming.
   */
  @SuppressLint("NewApi")
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    DisplayMetrics displaymetrics = new DisplayMetrics();
    WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);

    WindowManager.LayoutParams params = getWindow().getAttributes();

    params.dimAmount = 0.0f;

    double fixedPixel = Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    double fixedPixelMargin = Math.ceil(2 * context.getResources().getDisplayMetrics().density);

    int height = displaymetrics.heightPixels;
    int width = displaymetrics.widthPixels;

    if ((height > width) && (!FullScreenBrowser.isShown.get())) {
      if (mAdItem != null) {

        CommonXMLHandler.AdRoot.Banner adBannerCapability = mAdItem.banner;
        short bannerHeight = adBannerCapability.banner_height;
        short bannerWidth = adBannerCapability.banner_width;

        if (bannerWidth > bannerHeight) {
          params.width = width;
          // For example, a 1080-pixel-wide screen and a 320x50 banner give 1080 / 320 * 50 =
          // 168.75, truncated to a 168-pixel-high window.
          params.height = (int) ((((float) width) / bannerWidth) * bannerHeight);
          params.dimAmount = 0.8f;
        } else {
          params.width = WindowManager.LayoutParams.MATCH_PARENT;
          params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
      } else {
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
      }
    } else if ((width > height) && (!FullScreenBrowser.isShown.get())) {
      int ownHeight = height - (int) fixedPixel - (int) fixedPixelMargin;

      if (mAdItem != null) {
        CommonXMLHandler.AdRoot.Banner adBannerCapability = mAdItem.banner;
        short bannerHeight = adBannerCapability.banner_height;
        // For example, a 1080-pixel-high screen at density 3 gives ownHeight 999; a 480x320 banner
        // then gives 1.5 * 999 = 1498.5, truncated to a 1498-pixel-wide window.
        params.width = (int) ((((float) adBannerCapability.banner_width) / bannerHeight) * ownHeight);
        params.height = ownHeight;
        params.dimAmount = 0.8f;
      } else {
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
      }
    } else {
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    getWindow().setAttributes(params);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // Overrides the setCanceledOnTouchOutside(true) made in init.
    setCanceledOnTouchOutside(false);
  }

  public void setCloseButtonVisibility(int visibility) {
    imgBtnClose.setVisibility(visibility);
  }

  @SuppressLint("NewApi")
  public void takePreviewScreen(final View previewView, Bitmap originPreview) {
    float srceenRatio = Commons.getSrceenWidth(context) / 320f;
    previewContainer.removeView(previewImage);
    previewContainer.addView(previewImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    previewImage.setImageBitmap(originPreview);
    final float density = srceenRatio;
    handler.post(new Runnable() {
      public void run() {
        previewView.setDrawingCacheEnabled(true);
        webview.setDrawingCacheEnabled(true);
        Bitmap previewScreenMap = null;
        // The close button is hidden only while the cache is read, then restored to the visibility
        // it had before.
        int closeButtonVisibility = imgBtnClose.getVisibility();
        setCloseButtonVisibility(View.GONE);
        // The cache is copied before caching is disabled, because disabling the drawing cache
        // releases the cached bitmap.
        previewScreenMap = Bitmap.createBitmap(previewView.getDrawingCache());
        webview.setDrawingCacheEnabled(false);
        previewView.setDrawingCacheEnabled(false);
        setCloseButtonVisibility(closeButtonVisibility);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);

        int cropWidth = (int) (density * socialMediaUtil.crop_width);
        int cropHeight = (int) (density * socialMediaUtil.crop_height);

        // A negative crop origin is clamped to 0 and written back into socialMediaUtil.
        if (socialMediaUtil.crop_x <= 0) {
          socialMediaUtil.crop_x = 0;
        }

        if (socialMediaUtil.crop_y <= 0) {
          socialMediaUtil.crop_y = 0;
        }

        // A crop size of zero or less means the crop extends to the right or bottom edge of the
        // snapshot from the scaled origin.
        if (cropWidth <= 0) {
          cropWidth = previewScreenMap.getWidth() - (int) (density * socialMediaUtil.crop_x);
        }

        if (cropHeight <= 0) {
          cropHeight = previewScreenMap.getHeight() - (int) (density * socialMediaUtil.crop_y);
        }

        Bitmap mShareImage = Bitmap.createBitmap(previewScreenMap,
            (int) (density * socialMediaUtil.crop_x), (int) (density * socialMediaUtil.crop_y),
            cropWidth, cropHeight);

        socialMediaUtil.setShareImage(mShareImage);
        previewScreenMap.recycle();
        previewScreenMap = null;
        System.gc();
      }
    });
  }

  /**
   * Downloads a page's source off the UI thread and reloads it into the WebView with an injected
   * sdkVersion function and a base URL, so that relative links resolve against the original
   * location. The result map holds the HTML under key 0 and the URL under key 1.
   */
  class SourceFetchTask extends AsyncTask<String, Void, HashMap<Integer, String>> {

    @Override
    protected HashMap<Integer, String> doInBackground(String[] urls) {
      String outputHTML = "";
      HashMap<Integer, String> mResultsHashMap = new HashMap<Integer, String>();
      HttpURLConnection urlConnection = null;
      BufferedReader reader = null;
      try {
        URL urlToFetch = new URL(urls[0]);
        urlConnection = (HttpURLConnection) urlToFetch.openConnection();
        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line + "\n");
        }
        outputHTML = sb.toString();
      } catch (Exception e) {
        Config.LogDebug("FetchURLSource", "retrieve error: " + e);
        outputHTML = "";
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          Config.LogDebug("FetchURLSource", "close error: " + e);
        }
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      mResultsHashMap.put(0, outputHTML);
      mResultsHashMap.put(1, urls[0]);
      // Set on the background thread whether or not the fetch succeeded.
      pageSourceComplete = true;
      return mResultsHashMap;
    }

    protected void onPostExecute(HashMap<Integer, String> result) {
      String baseURL = "";
      // A null WebView means the dialog was dismissed while fetching, so nothing is loaded and no
      // callbacks run.
      if (webview == null) {
        return;
      }

      if (result.get(0).equals("")) {
        Config.LogDebug("FetchURLSource", "post fallback");
        webview.loadUrl(result.get(1));
      } else {
        int fwrdSlash = -1;

        if (result.get(1) != null && result.get(1).length() > 0) {
          fwrdSlash = result.get(1).lastIndexOf("/");
          if (fwrdSlash != -1) {
            baseURL = result.get(1).substring(0, fwrdSlash);
          }
        }

        if (!baseURL.equals("")) {
          if (baseURL.equals("http:/")) {
            Config.LogDebug("FetchURLSource", "1 base url:" + result.get(1));
            webview.loadDataWithBaseURL(result.get(1) + "/", "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"3.4.3.1\"};return jsonData;}</script>" + result.get(0), "text/html", "UTF-8", null);
          } else if (baseURL.equals("https:/")) {
            Config.LogDebug("FetchURLSource", "2 base url:" + result.get(1));
            webview.loadDataWithBaseURL(result.get(1) + "/", "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"3.4.3.1\"};return jsonData;}</script>" + result.get(0), "text/html", "UTF-8", null);
          } else {
            Config.LogDebug("FetchURLSource", "3 base url:" + baseURL);
            webview.loadDataWithBaseURL(baseURL + "/", "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"3.4.3.1\"};return jsonData;}</script>" + result.get(0), "text/html", "UTF-8", null);
          }
        } else {
          Config.LogDebug("FetchURLSource", "base url fallback:" + result.get(1));
          webview.loadDataWithBaseURL(result.get(1), "<script>function sdkVersion(){var jsonData = {platform: \"android\",version: \"3.4.3.1\"};return jsonData;}</script>" + result.get(0), "text/html", "UTF-8", null);
        }
      }
      // Cleared once the fetched page has been handed to the WebView.
      urlToLoad = null;
      Config.LogDebug("FetchURLSource", "starting the new thread...");

      // Callback ad loading completed (for AdListener)
      if (onPMAdListener != null) {
        onPMAdListener.onAdLoadCompleted();
      }

      // Loops until requestShowAd becomes true, checking the interrupt flag on each pass. It then
      // calls pixelsSdkIsReady on the UI thread if the WebView still exists at that moment.
      sdkReadyThread = new Thread(new Runnable() {

        public void run() {
          //wait until requestShowAd is true
          while (!requestShowAd.get()) {
            if (Thread.interrupted()) {
              return;
            }
          }
          Config.LogDebug("FetchURLSource", "requestShowAd received, sdkIsReady()");
          ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
              if (webview != null) {
                webview.loadUrl("javascript:pixelsSdkIsReady()");
              }
            }
          });
        }
      });

      sdkReadyThread.start();

      // After 60 seconds the waiting thread is interrupted; if requestShowAd is still false, it
      // returns without notifying the page. The timer then cancels itself, which ends its own
      // thread.
      final Timer stopThreadTimer = new Timer();
      stopThreadTimer.schedule(new TimerTask() {

        public void run() {
          sdkReadyThread.interrupt();
          stopThreadTimer.cancel();
          Config.LogDebug("FetchURLSource", "sdkIsReady thread interrupt.");
        }
      }, 60000);
    }
  }

}
