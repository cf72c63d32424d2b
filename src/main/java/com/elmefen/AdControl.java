/*
 * An Android RelativeLayout that loads one ad description for a numeric SID on a background thread
 * and renders it by banner type. Standard and MRAID banners are drawn inside the control, splash,
 * overlay and interstitial ads open in browser dialogs, and audio and video ads go to a media
 * dialog or an external player. Polling TimerTasks every 250 ms compute the visible percentage and
 * drive a stopwatch. That stopwatch fires impression and 1/5/15/30-second viewability trackers as
 * fire-and-forget HTTP requests. Calls must go setSID, then listener callbacks, then showAd for
 * interstitials, then destroyAd. An inline video path keeps its playback position and quartile
 * flags in per-banner SharedPreferences so playback survives surface recreation.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmefen.mraid.MRAIDBanner;
import com.elmefen.mraid.MRAIDBannerListener;
import com.elmefen.mraid.MRAIDInterstitial;
import com.elmefen.mraid.MRAIDInterstitialListener;
import com.elmefen.socialmedia.SocialMediaUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * ElmeFen's Main Control Class
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class AdControl extends RelativeLayout implements SurfaceHolder.Callback {

	// Takes a float scale (%f) and body markup (%s). The inline script divides the scale by
	// devicePixelRatio, rounds up to two decimals and writes it into the viewport as initial and
	// maximum scale. For example, 0.5 on a device with ratio 2 gives 0.25. standardBannerAction
	// passes 0.0, so the script computes 0 there.
	private final static String STANDARD_BANNER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta name='viewport' content='width=device-width' /><script>var _scale = %f/window.devicePixelRatio;_scale = Math.ceil(_scale*100)/100;document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;</script></head><body style='text-align: center;margin: 0px;padding: 0px'>%s</body></html>";

	// Same scaling page as the standard banner format, plus an X-UA-Compatible meta.
	// splashBannerInit fills it with the screen-to-banner width ratio for html content and with a
	// fixed 0.5 for images.
	public final static String BROSWER_HTML_FORMAT = "<!DOCTYPE><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv='X-UA-Compatible' content='chrome=1'><meta name='viewport' content='width=device-width' /><script>var _scale = %f/window.devicePixelRatio;_scale = Math.ceil(_scale*100)/100;document.querySelector('meta[name=\"viewport\"]').content = \"width=device-width, initial-scale=\"+_scale+\", maximum-scale=\"+_scale;</script></head><body style='text-align: center;margin: 0px;padding: 0px'>%s</body></html>";

	// Static, so every AdControl instance shares it. The MediaPlayer onPrepared callback sets it.
	// surfaceDestroyed and handleVideoResume clear it. periodicPlayerCheck and the completion
	// listener only touch the player while it is true.
	static boolean PREPARED = false;
	// Static and shared by all instances. init calls allowMraidExpand(true), so each new AdControl
	// resets it for every other one too.
	private static boolean MRAID_EXPAND_ENABLED = true;// set to true as the default setting
	// Read by onMeasure and standardBannerAction to choose between width-scaled and exact ad
	// sizing. init resets it to false, so disableFitToWidth must be called after the last
	// AdControl is constructed.
	private static boolean BANNERSIZE_OBEY_ADJXML = false;// false by default: the banner is scaled to the width. See disableFitToWidth();
	// Static copy of the type of the most recent feed handled by any instance. getBannerType maps
	// it to the public enum.
	private static CommonXMLHandler.AdRoot.Banner.a bannerType;

	// Set by the MediaPlayer error handler while a player rebuild is in progress and cleared by a
	// timer 2 seconds later. A burst of errors therefore triggers at most one rebuild per window.
	public static AtomicBoolean rebootPlayer = new AtomicBoolean(false);
	// While this is true, the one-second player check started in initMediaPlayer keeps running.
	// Once it reads false, that TimerTask cancels its own Timer. handleVideoCleanup sets it to
	// false; setupMediaControlLayout and handleVideoResume set it back to true.
	public static AtomicBoolean runIntersectChecker = new AtomicBoolean(true);
	/**
	 * Set when the mediated banner is a smart banner.
	 */
	public static boolean MEDIATED_SMART_BANNER = false;

	/**
	 * Customized width size in pixels
	 */
	public int CustomWidth = 0;

	private Bundle userAttributes;
	// Stays empty until setSID accepts a digits-only value. It then keys the per-SID orientation
	// and the opened-dialog list held in Commons.
	private String SID = "";

	// A single-thread executor, so ad requests from repeated setSID calls run one after another in
	// call order, off the main thread.
	private Executor singleTp;
	private Context context;
	private WebView webview;
	private Display display;
	// Created on the thread that builds the view. setSID uses it to post parsed results back
	// there, because onFeedCompleted adds views.
	private Handler handler = new Handler();
	// Tolerance in degrees for isPortrait and isLandscape. With 15, a reading of 350 counts as
	// portrait and 80 counts as landscape.
	private int THRESHOLD = 15;
	private int adWidth = 0;
	private int adHeight = 0;
	// Height-to-width ratio that onMeasure uses when it derives the height from the width. The
	// default 0.15 turns 320 px wide into 48 px high. standardBannerAction replaces it with
	// adHeight/adWidth, for example 50/320 = 0.15625.
	private float bannerRatio = 0.15f;
	// The interstitial item that showAd and its viewability poll read. It is set when a crazyad
	// feed arrives.
	private CommonXMLHandler.AdRoot crazyAdItem;
	// The latest item parsed by the background request. isMRAID, onMeasure, setFullScreen and
	// setupMediaControlLayout read it, so they see the newest feed even before onFeedCompleted
	// runs.
	private CommonXMLHandler.AdRoot adRootAdItem;
	private Commons.Language language;
	private OnDialogCreateListener onDialogCreateListener;
	private OnPreCacheCompletedListener onPreCacheCompletedListener;
	private OnPreCacheFailedListener onPreCacheFailedListener;
	private boolean kruxFlag;

	private int orientation;
	// Each viewability milestone fires at most once per shown ad. setSID, showAd and destroyAd
	// reset all four flags to false.
	private boolean adControl1SecondViewed = false;
	private boolean adControl5SecondsViewed = false;
	private boolean adControl15SecondsViewed = false;
	private boolean adControl30SecondsViewed = false;
	// Together with paused, this records the stopwatch state. startViewabilityCheck and
	// pauseViewabilityCheck only act on a change of state, so repeated 250 ms polls neither
	// restart nor re-pause the clock.
	private boolean running = false;
	private boolean globalTimerRunning = false;
	private boolean stopwatchIsRunning = false;
	private long timeWhenStopped = 0L;
	private boolean recordedStopPosition = false;
	// The length of the most recent pause of the stopwatch. chronometerStart adds it to the base
	// so paused time is not counted.
	private long intervalOnPause = 0L;
	private long globalIntervalOnPause = 0L;
	private long elapsedMillis = 0L;
	// The elapsedRealtime at which the stopwatch was last paused. Zero means it has not been
	// paused since the ad started, so chronometerStart begins from the current time.
	private long mLastStopTime = 0L;
	// Same role as mLastStopTime, but for the global timer that measures total time since the ad
	// started.
	private long mGlobalLastStopTime = 0L;
	// Starts true so the first pauseViewabilityCheck before any viewing does nothing.
	boolean paused = true;
	boolean globalTimerPaused = true;

	/* media event trackers */
	private boolean threeSecondTrackerFired = false;
	// Quartile flags for the inline video. trackerFireHandler sets them, surfaceDestroyed persists
	// them, and surfaceCreated restores them, so each quartile tracker fires once even when the
	// surface is rebuilt.
	private boolean completion25Fired = false;
	private boolean completion50Fired = false;
	private boolean completion75Fired = false;
	private boolean completion100Fired = false;
	// Playback position in whole seconds, captured by setFullScreen.
	private double currentPlayerTime = 0;
	private double totalVideoDuration = 0;
	// Set on the UI thread when trackerFireHandler hides the loading spinner. setFullScreen does
	// nothing until then.
	private boolean loadingIsGone = false;
	/* media event trackers */

	private int bannerID = 0;

	// Replaced with a new Timer for every MRAID banner, because a cancelled java.util.Timer
	// rejects new tasks. setSID and destroyAd cancel it.
	Timer mraidBannerVisibilityDetector = new Timer();
	// Runs the 250 ms viewability poll of whichever ad is current. startViewabilityCheck cancels
	// it after 30 seconds of viewing, and setSID and destroyAd cancel it too.
	Timer pixelsBannerViewabilityDetector = new Timer();
	// Set from onWindowVisibilityChanged. The standard, splash and interstitial polls pause the
	// viewability clock while it is true.
	boolean appIsInBackground = false;

	/**
	 * Admob DFP Click Listener
	 */
	private AdMobDFPClickListener adMobDFPClickListener;

	View.OnClickListener sharedOnClickListener;

	// The public view of the internal banner type returned by getBannerType. Unknown covers the
	// case where no feed has arrived yet and any type not listed.
	public enum BannerType {
		BannerAd,
		SplashAd,
		CrazyAd,
		AudioAd,
		VideoAd,
		OverlayAd,
		NativeVideoAd,
		Unknown
	}

	private OnPMAdListener onPMAdListener;

	// Should be set before setSID, so load failures and load completion can reach the caller.
	public void setOnPMAdListener(OnPMAdListener onPMAdListener) {
		this.onPMAdListener = onPMAdListener;
	}

	String adRequestNanoTime;
	private Timer autoDismissScheduler;
	private Timer trackerTimer;

	// For a successful load, onFeedCompleted arrives first and is followed by onAdLoadCompleted.
	// Otherwise onFailedToLoad is called. onBrowserClosed follows when a dialog-based ad is
	// closed.
	public interface OnPMAdListener {
		void onAdLoadCompleted();
		void onBrowserClosed();
		void onFailedToLoad(Exception exception);
		void onFeedCompleted();
	}

	// Setting this listener also changes behaviour elsewhere. Failure reports are posted through
	// runOnUiThread, and onMeasure switches to its mediated sizing branches.
	public interface AdMobDFPClickListener {
		void onClick();
	}

	public interface OnPreCacheCompletedListener {
		void OnPreCacheCompleted();
	}
	public interface OnPreCacheFailedListener {
		void OnPreCacheFailed(Exception errorMessage);
	}

	public interface OnDialogCreateListener {
		void onDialogCreate(Dialog dialog);
	}

	// Forwards the host activity's destroy to SocialMediaUtil.
	protected static void onDestroy() {
		SocialMediaUtil.onDestroy();
	}

	// Forwards the host activity's pause to SocialMediaUtil.
	protected static void onPause() {
		SocialMediaUtil.onPause();
	}

	protected static void onResume() {
	}

	protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected static void onSaveInstanceState(Bundle outState) {
	}

	// Clearing Config.MediaLoginTimeStamp lets the next setSID load immediately. setSID otherwise
	// returns early for 60 seconds after a nonzero timestamp.
	protected static void onCreate(Activity activity, Bundle savedInstanceState, final String callbackUrl) {
		Config.MediaLoginTimeStamp = 0;
	}

	public static void setTwitterKey(String twitter_appkey, String twitter_appsecret) {
		SocialMediaUtil.twitter_appkey = twitter_appkey;
		SocialMediaUtil.twitter_appsecret = twitter_appsecret;
		SocialMediaUtil.TWITTER_CALLBACK_URL = "oauth://" + twitter_appkey;
	}

	public static void setWeiboKey(String key) {
	}

	// Returns the negation of mFullScreen. toggleFullScreen passes this value to setFullScreen,
	// which does not read its argument.
	public boolean isFullScreen() {
		return !mFullScreen;
	}

	// With THRESHOLD 15, this accepts 345 to 360 and 0 to 15, which is the band around straight up
	// on both sides of the wrap at 360.
	private boolean isPortrait(int orientation) {
		return (orientation >= (360 - THRESHOLD) && orientation <= 360)
				|| (orientation >= 0 && orientation <= THRESHOLD);
	}

	// With THRESHOLD 15, this accepts 75 to 105 degrees.
	private boolean isLandscape(int orientation) {
		return orientation >= (90 - THRESHOLD) && orientation <= (90 + THRESHOLD);
	}

	private boolean mFullScreen = true;

	// All constructors delegate to init. Only the four-argument form supplies a fallback language.
	public AdControl(Context context) {
		super(context);
		init(context, null, null);
	}

	public AdControl(Context context, AttributeSet att) {
		super(context, att);
		init(context, att, null);
	}

	public AdControl(Context context, AttributeSet att, int defStyle) {
		super(context, att, defStyle);
		init(context, att, null);
	}

	// defaultLanguage is used only when the XML attributes do not name a supported language.
	public AdControl(Context context, AttributeSet att, int defStyle, final Config.Language language) {
		super(context, att, defStyle);
		init(context, att, language);
	}

	// Prepares fresh timers, resets the shared static flags and creates the per-instance request
	// id. It reads location and the display, and applies the XML attributes. The casts to Activity
	// are outside the try block, so a non-Activity context makes the constructor throw
	// ClassCastException.
	private void init(Context ctx, AttributeSet att, final Config.Language defaultLanguage) {
		mraidBannerVisibilityDetector = new Timer();
		pixelsBannerViewabilityDetector = new Timer();
		autoDismissScheduler = new Timer();
		kruxFlag = false;
		impressionTrackerFired = false;

		allowMraidExpand(true);
		BANNERSIZE_OBEY_ADJXML = false;
		// A per-instance request id, such as "123456789". It names the "destroy" preferences file
		// and, joined after the banner id, the per-ad "view" preferences file, so two controls
		// showing the same banner keep separate flags.
		adRequestNanoTime = "" + Math.abs(System.nanoTime());

		this.context = ctx;

		Commons.SDK_GPSLocation = LocationRetriever.getLastKnownLocation(
				(Activity) context,
				10,
				LocationRetriever.LocationAwareness.NORMAL);
		// Cleared so coordinates stored by an earlier setSID(sid, latitude, longitude) are not
		// reused by this instance.
		Commons.gpsLocation = "";

		Commons.checkPermission(this.context);
		Commons.isTabletDevice(this.context);

		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		singleTp = Executors.newSingleThreadExecutor();
		
		// Every dialog opened by the browsers is added to the list for the current SID.
		// dismissAllDialogs can then close them in destroyAd.
		onDialogCreateListener = new OnDialogCreateListener() {
			@Override
			public void onDialogCreate(Dialog dialog) {
				Commons.getOpenedDialogsBySID(SID).add(dialog);
			}
		};
		
		this.setPadding(0, 0, 0, 0);
		// The control starts hidden. It becomes visible when a standard page finishes loading, an
		// MRAID banner loads, or the video layout is built.
		this.setVisibility(View.GONE);

		try {
			if (att != null) {
				// The attribute value must equal the lowercase enum name exactly. Any other value
				// leaves language null, so the fallback below applies.
				String lan_text = att.getAttributeValue(null, "language");
				if (Config.Language.TRADITIONAL_CHINESE.toString().toLowerCase()
						.equals(lan_text)) {
					language = new Commons.Language(Config.Language.TRADITIONAL_CHINESE);
				} else if (Config.Language.SIMPIFIED_CHINESE.toString().toLowerCase()
						.equals(lan_text)) {
					language = new Commons.Language(Config.Language.SIMPIFIED_CHINESE);
				}
				// A sid attribute in XML starts a load during inflation, before the caller has had
				// a chance to set listeners.
				if (att.getAttributeValue(null, "sid") != null) {
					setSID(att.getAttributeValue(null, "sid"));
				}
			}
			// The order of choice is the XML attribute, then the constructor's defaultLanguage,
			// then English.
			if (language == null && defaultLanguage != null) {
				language = new Commons.Language(defaultLanguage);
			} else if (language == null) {
				language = new Commons.Language(Config.Language.ENGLISH);
			}
		} catch (Exception e1) {
			log("AdControl", "init Error");
			e1.printStackTrace();
		}
	}

	// Stores the coordinates as "latitude,longitude". For example, 22.3 and 114.1 become
	// "22.3,114.1". It then runs the normal load.
	public void setSID(String sid, double latitude, double longitude) {
		log("AdControl", "set SID with GPS, latitude:" + latitude + " longitude:" + longitude);
		Commons.gpsLocation = latitude + "," + longitude;
		setSID(sid);
	}
	
	// When onResume is true right after an MRAID interstitial was shown while the app was paused,
	// this skips exactly one request. It clears both flags and records adCallWasBlocked, which
	// stops showAd from displaying the MRAID interstitial.
	public void setSID(String sid, boolean onResume) {
		log("AdControl", "onResumeAd: " + onResume);

		// Only this branch clears adCallWasBlocked. Calls with onResume false leave it unchanged.
		if (onResume == true) {
			if (mraidInterstitialShown && appPausedState) {
				// skip the request when resuming after an MRAID interstitial was shown
				log("AdControl", "block due to onResume.");
				adCallWasBlocked = true;
				mraidInterstitialShown = false;
				appPausedState = false;
			} else {
				adCallWasBlocked = false;
				log("AdControl", "1) call permitted.");
				setSID(sid);
			}
		} else {
			log("AdControl", "2) call permitted.");
			setSID(sid);
		}
	}

	// Starts one ad request. It marks the request live, cancels the previous ad's timers,
	// validates the SID and then fetches on singleTp. On the UI thread it passes the result to
	// onFeedCompleted or reports failure. A non-numeric SID fails at once.
	public void setSID(final String sid) {

		// Marks this request as not destroyed. destroyAd writes true under the same key in the
		// same preferences file.
		SharedPreferences adRequestPreferences = context.getSharedPreferences("destroy" + adRequestNanoTime, Context.MODE_PRIVATE);
		adRequestPreferences.edit().putBoolean("destroy", false).apply();
		adControl1SecondViewed = false;
		adControl5SecondsViewed = false;
		adControl15SecondsViewed = false;
		adControl30SecondsViewed = false;

		// Stops the previous ad's pollers and auto-dismiss. New Timer objects are created later
		// because a cancelled Timer cannot take new tasks.
		try {
			pixelsBannerViewabilityDetector.cancel();
			mraidBannerVisibilityDetector.cancel();
			autoDismissScheduler.cancel();
		} catch (Exception e) {
		}

		// Only a non-empty, digits-only SID is accepted. "123" loads, while null, "" or "12a" fall
		// through to the failure report below.
		if (sid != null && sid.matches("[0-9]+")) {

			// The timestamp is in seconds. With a stamp of 1000, a call at 1030 gives a difference
			// of 30 and returns with no listener callback. A call at 1060 gives 60, clears the
			// stamp and proceeds.
			if (Config.MediaLoginTimeStamp > 0) {
				int timediff = (int) (System.currentTimeMillis() / 1000L) - Config.MediaLoginTimeStamp;
				if (timediff < 60) {
					log("AdControl", "Media login not expiry yet");
					return;
				}
				Config.MediaLoginTimeStamp = 0;
			}

			SID = sid;
			log("AdControl", "SID:" + SID);
			// The first time a SID is seen, the current display orientation and an empty dialog
			// list are recorded. onWindowVisibilityChanged later compares the orientation against
			// this stored value.
			if (!Commons.containSID(sid)) {
				Commons.setOrientationBySID(sid, display.getOrientation());
				Commons.setOpenedDialogsBySID(sid, new ArrayList<Dialog>());
			}
			singleTp.execute(new Runnable() {
				public void run() {
					try {
						// Network fetch and parse run here on the executor thread. The raw XML is
						// kept in adjxmlFile so fireThirdPartyTrackers can search it later.
						final AdRootAndAdjxml result = new CommonXMLHandler().update(context, sid);

						// If result is null, the log inside this catch also dereferences it. The
						// exception then reaches the outer catch, which reports failure.
						try {
							adjxmlFile = result.getAdjxmlValue();
							adRootAdItem = (CommonXMLHandler.AdRoot) result.getAdrootValue();
						} catch (Exception e2) {
							log("AdControl", "passing result: " + result.getAdrootValue());
						}

						try {
							// Falls back to 0 when the response has no banner. surfaceCreated
							// waits for a nonzero bannerID before restoring saved video state.
							bannerID = adRootAdItem.banner.bannerid;
						} catch (Exception e1) {
							bannerID = 0;
						}
						if (result != null) {
							// onFeedCompleted creates and adds views, so it runs on the handler's
							// thread and not on the executor thread.
							handler.post(new Runnable() {
								public void run() {
									try {
										log("AdControl", "passing result: " + result.getAdrootValue());
										onFeedCompleted((CommonXMLHandler.AdRoot) result.getAdrootValue());
									} catch (Exception e4) {
										log("AdControl", "onFeedCompleted Error");
										if (onPMAdListener != null) {
											if (adMobDFPClickListener != null) {
												// mediation tracker report
												try {
													((Activity) context).runOnUiThread(new Runnable() {
														@Override
														public void run() {
															onPMAdListener
																	.onFailedToLoad(new Exception("Return item is empty"));
														}
													});
												} catch (Exception e1) {
													Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e1);
												}
											} else {
												onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
											}
										}
									}

									// Processing stops here for an empty response. Otherwise
									// banner_type is rewritten to the getBannerType name, the
									// string that onMeasure compares against.
									if (result.getAdrootValue() == null || ((CommonXMLHandler.AdRoot) result.getAdrootValue()).banner == null) {
										return;
									}
									String bannerTypeName = ((CommonXMLHandler.AdRoot) result.getAdrootValue()).banner.getBannerType().toString();
									log("AdControl", "adrootaditem bannertype = " + bannerTypeName);
									adRootAdItem.banner.banner_type = bannerTypeName;

									// Reports failure for nativevideoad below Android 4.4. This
									// runs after onFeedCompleted, which also reports a failure for
									// that type.
									if (((CommonXMLHandler.AdRoot) result.getAdrootValue()).banner.getBannerType() == CommonXMLHandler.AdRoot.Banner.a.nativevideoad && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
										try {
											((Activity) context).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													onPMAdListener.onFailedToLoad(new Exception("Video Ad only supported on Android 4.4+"));
												}
											});
										} catch (Exception e3) {
											Config.LogDebug("AdControl", "videoad onfailedtoload error: " + e3);
										}
									}
								}
							});
						} else {
							Config.LogDebug("AdControl", "XML Null Result");
						}
					} catch (Exception e) {
						Config.LogDebug("AdControl", "SID Can not be set");
						if (onPMAdListener != null) {
							if (adMobDFPClickListener != null) {
								// mediation tracker report
								try {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											onPMAdListener
													.onFailedToLoad(new Exception("Return item is empty"));
										}
									});
								} catch (Exception e1) {
									Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e1);
								}
							} else {
								try {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											onPMAdListener
													.onFailedToLoad(new Exception("Return item is empty"));
										}
									});
								} catch (Exception e1) {
									Config.LogDebug("AdControl", "ERROR_RETURN_ITEM_EMPTY error: " + e1);
								}
							}
						}
					}
				};
			});
        } else {
			// Error SDK & SID
			Config.LogDebug("AdControl", "Error SID:" + sid);
			// An invalid SID is reported with an Exception that has no message. The call is posted
			// to the UI thread only when a mediation click listener is set; otherwise the listener
			// is called directly on the caller's thread.
			if (onPMAdListener != null) {
				if (adMobDFPClickListener != null) {
					// mediation tracker report
					try {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onPMAdListener
										.onFailedToLoad(new Exception());
							}
						});
					} catch (Exception e) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
					}
				} else {
					onPMAdListener
							.onFailedToLoad(new Exception());
				}

			}

		}
	}
	
	
	// Replaces any previous WebView with a new one built from the application context and adds it
	// at full width. Its hash-code id lets the click overlay in standardBannerAction align to it.
	// Remote debugging is enabled only in debuggable builds on Android 4.4 and later. Mixed
	// content is allowed on 5.0 and later, and caching and zoom are turned off.
	private void initWebView() {
		if (webview != null) {
			this.removeView(webview);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
	            WebView.setWebContentsDebuggingEnabled(true);
		}
		
		this.webview = new WebView(context.getApplicationContext());
		
		this.addView(webview,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		this.webview.setPadding(0, 0, 0, 0);
		this.webview.setBackgroundColor(Color.TRANSPARENT);
		this.webview.getSettings().setJavaScriptEnabled(true);
		this.webview.setFitsSystemWindows(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webview.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		this.webview.getSettings().setUseWideViewPort(true);
		this.webview.setId(webview.hashCode());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			this.webview.getSettings().setLoadWithOverviewMode(true);
		}
		this.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webview.getSettings().setSupportZoom(false);

	}

	// Reports failure for items without content and skips media ads when a media player is already
	// showing. It then tells the listener the feed has arrived and dispatches on the banner type
	// to render the ad, start its trackers and start viewability polling.
	private void onFeedCompleted(final CommonXMLHandler.AdRoot adItem) {
		log("AdControl", "XML Data Feed Completed");

		// A missing banner or an empty content URL counts as an empty response.
		if (adItem.banner == null || adItem.banner.banner_content_url == null
                || "".equals(adItem.banner.banner_content_url)) {

			if (onPMAdListener != null) {
				if (adMobDFPClickListener != null) {
					// mediation tracker report
					try {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onPMAdListener
										.onFailedToLoad(new Exception("Return item is empty"));
							}
						});
					} catch (Exception e) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
					}
				} else {
					onPMAdListener.onFailedToLoad(new Exception("Return item is empty"));
				}
			}
			return;
        }

        // The static type is recorded before the early returns below, so getBannerType reflects
        // this feed even if nothing is rendered.
        bannerType = adItem.banner.getBannerType();

        // While a media dialog is open, only plain bannerad items proceed. Others return silently,
        // with no listener callback.
        if (MediaPlayerDialog.isShown.get()
                && (!adItem.banner.banner_type.equals("bannerad"))) {
            log("AdControl",
                    "Media Player is Shown, Only Starndard Banner will be executed");
            return;
        }

        // videoBannerAction sets this flag just before launching the external player. The next
        // audio or video feed is therefore dropped once, and the flag is cleared.
        if (Commons.justPlayVideoBanner) {
            if (adItem.banner.banner_type.equals("audioad")
                    || adItem.banner.banner_type.equals("videoad")) {
                log("AdControl",
                        "Video Player is just played, Media Banner will not be executed");
                Commons.justPlayVideoBanner = false;
                return;
            }
        }

		// Used by the browsers and by the standard banner overlay when the creative does not
		// handle its own clicks. An expanded type of "video" is rewritten to "media" before
		// Commons.onAdClick handles the click, and the mediation listener is notified afterwards.
		final OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				log("AdControl", "Banner Clicked");
				try {
					if (adItem.expended_content.expended_content_type.equals("video")) {
						adItem.expended_content.expended_content_type = "media";
					}
					Commons.onAdClick(context, adItem, language, onPMAdListener, onDialogCreateListener);
					if (adMobDFPClickListener != null) {
						adMobDFPClickListener.onClick();
					}
				} catch (Exception e2) {
					log(getClass().getName(), e2.getMessage());
				}
			}
		};

		// onFeedCompleted always reaches the listener before onAdLoadCompleted or a type-specific
		// failure.
		if (onPMAdListener != null)
			onPMAdListener.onFeedCompleted();

		// An item at most 1 px high that is not audio or video is treated as a pure tracking
		// pixel. The view tracker is logged and load completion is reported right away. Nothing is
		// rendered and the control stays GONE.
		if ((adItem.banner.banner_height <= 1) && !adItem.banner.banner_type.equals("audioad") && !adItem.banner.banner_type.equals("videoad")) {
			log("impression", "9 impression hit");
			Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
			if (onPMAdListener != null) onPMAdListener.onAdLoadCompleted();
		} else {

            // PreCache
            SharedPreferences pref = context.getSharedPreferences("pixel_preCachePref", Context.MODE_PRIVATE);
            String cacheList = pref.getString("downloaded", "");

            // The zip name only has to appear somewhere in the stored "downloaded" string, because
            // indexOf does a substring match. A match marks the item as cached.
            if ((adItem.banner.banner_content_zip != null) && (!adItem.banner.banner_content_zip.trim().equals(""))) {
                if (cacheList.indexOf(adItem.banner.banner_content_zip) >= 0) {
                    log("AdControl", "Cached Item: " + adItem.banner.banner_content_zip);
                    adItem.banner.isCached = true;
                }
            }
            log("AdControl", "Banner Type: " + adItem.banner.banner_type);


            // Removes every "$$" from the content URL or markup, so "a$$b" becomes "ab".
            adItem.banner.banner_content_url = adItem.banner.banner_content_url.replaceAll("\\$\\$", "");
            // Cleared so each new ad logs its view tracker once. The poll for the new ad sets it
            // back to true.
            impressionTrackerFired = false;
            switch (adItem.banner.getBannerType()) {
                // The native video type is not rendered here and is always reported as a failure.
                case nativevideoad:
                    onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
                    break;
                case bannerad:
                    try {
                        log("mraid", "mraid? " + adItem.banner.mraid);
                        if (adItem.banner.mraid != 0) {
                            log("mraid", "mraid banner detected!");
                            // Unlike the plain banner, the MRAID banner view is built by
                            // MRAIDBanner. This control only sizes it, adds it and toggles its
                            // visibility in the callback below.
                            MRAIDBanner mraidbanner = new MRAIDBanner();
                            // send over native info for now
                            adWidth = adItem.banner.banner_width;
                            adHeight = adItem.banner.banner_height;
                            mraidbanner.loadBanner(context, new MRAIDBannerListener.CustomEventBannerListener() {

                                @Override
                                public void onBannerExpanded() {
                                    log("mraid", "onBannerExpanded");
                                }

                                @Override
                                public void onBannerFailed(String error) {
                                    log("mraid", "onBannerFailed");
                                }

                                @Override
                                public void onBannerLoaded(final View bannerView) {

                                    log("mraid", "onBannerLoaded");

                                    // Shows the container right away. The banner view itself is
                                    // made visible in a posted runnable, after the current UI
                                    // pass.
                                    setVisibility(VISIBLE);

                                    post(new Runnable() {

                                        @Override
                                        public void run() {
                                            bannerView.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    // Every 250 ms this hides the MRAID view (INVISIBLE, so its
                                    // layout is kept) when none of the control is on screen, and
                                    // shows it again otherwise. Changes are posted because
                                    // TimerTasks run on the timer thread. An exception, such as
                                    // having no parent yet, skips that tick.
                                    mraidBannerVisibilityDetector = new Timer();
                                    mraidBannerVisibilityDetector.scheduleAtFixedRate(new TimerTask() {

                                        @Override
                                        public void run() {
                                            try {
                                                ViewGroup parent = (ViewGroup) getParent();
                                                Rect rect = new Rect();
                                                parent.getHitRect(rect);

                                                // getLocalVisibleRect overwrites rect with this
                                                // control's own visible part and returns false when
                                                // nothing of it is visible.
                                                if (getLocalVisibleRect(rect)) {
                                                    post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            bannerView.setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                                } else {
                                                    post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            bannerView.setVisibility(View.INVISIBLE);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                String message = "checking viewability: " + e;
                                            }

                                        }
                                    }, 0, 250);

                                    // adjust mraid size based on custom size
                                    if (adWidth == 0 && adHeight == 0) {
                                        log("AdControl", "case 2 width: " + adWidth + ". Height: + " + adHeight);
                                        Resources r = getResources();
                                        int wValue = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());
                                        int hValue = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
                                        measure(
                                                MeasureSpec.makeMeasureSpec(wValue, MeasureSpec.EXACTLY),
                                                MeasureSpec.makeMeasureSpec(hValue, MeasureSpec.EXACTLY));
                                    } else {
                                        log("AdControl", "case 1 width: " + adWidth + ". Height: " + adHeight);
                                        Resources r = getResources();
                                        int wValue = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, adWidth, r.getDisplayMetrics());
                                        int hValue = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP, adHeight, r.getDisplayMetrics());
                                        measure(
                                                MeasureSpec.makeMeasureSpec(wValue, MeasureSpec.EXACTLY),
                                                MeasureSpec.makeMeasureSpec(hValue, MeasureSpec.EXACTLY));
                                    }

                                    // Load completion is reported before the banner view is added
                                    // to the control.
                                    if (onPMAdListener != null)
                                        onPMAdListener.onAdLoadCompleted();

                                    addView(bannerView);

                                }

                                @Override
                                public void onBannerCollapsed() {
                                    log("mraid", "onBannerCollapsed");
                                }

                                @Override
                                public void onLeaveApplication() {
                                    log("mraid", "onLeaveApplication");
                                }

                                @Override
                                public void onBannerClicked() {
                                    log("mraid", "onBannerClicked");
                                    Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");
                                    if (adMobDFPClickListener != null) {
                                        adMobDFPClickListener.onClick();
                                    }
                                }
                            }, adItem, adRequestNanoTime);

                            // viewability tracker init
                            stopwatch = new Chronometer(context);
                            mLastStopTime = 0L;
                            globalTimeTracker = new Chronometer(context);
                            mGlobalLastStopTime = 0L;

                            startGlobalTimer();
                            fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                            String requestMessage = "requestID: " + adItem.banner.bannerid + adRequestNanoTime;
                            pixelsBannerViewabilityDetector = new Timer();
                            pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                                @Override
                                public void run() {

                                    try {
                                        ViewGroup parent = (ViewGroup) getParent();
                                        Rect rect = new Rect();
                                        parent.getHitRect(rect);

                                        int percentage = getVisiblePercent(AdControl.this);

                                        // The per-ad "view" flag lives in a preferences file named
                                        // by banner id plus the request id. The MRAID interstitial
                                        // dismiss callback resets it, and the banner counts
                                        // impressions and viewable time only while it is true.
                                        SharedPreferences pref = context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE);
                                        boolean viewable = pref.getBoolean("view", false);

                                        if (getLocalVisibleRect(rect)) {
                                            if (viewable) {

                                                // An impression needs at least 1% visibility and is
                                                // logged once. The viewability clock runs only at
                                                // 50% or more and pauses below that.
                                                if ((percentage >= 1) && (impressionTrackerFired == false)) {
                                                    log("impression", "11 impression hit");
                                                    impressionTrackerFired = true;
                                                    Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
                                                }

                                                if ((percentage >= 50)) {
                                                    startViewabilityCheck(adItem.tracker.viewability_tracker_url, percentage);
                                                } else {
                                                    pauseViewabilityCheck();
                                                }

                                            } else {
                                                pauseViewabilityCheck();
                                            }
                                        } else {
                                            pauseViewabilityCheck();
                                        }
                                    } catch (Exception e) {
                                        String message = "checking viewability: " + e;
                                    }

                                }
                            }, 0, 250);

                            // comscore

                            fireComscoreTracker(adItem);
                            fireThirdPartyTrackers(adItem);
                            FrequencyCapHandler.update(context, SID, adItem.banner.bannerid + "", adItem.banner.fc_dura);

                            // Leaves the switch, so the standard WebView rendering below is not
                            // used for MRAID banners.
                            break;

                        }

                        // For a standard banner the order is: size, render into the WebView, fire
                        // the load-time trackers, then start the viewability clock and the 250 ms
                        // poll.
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        standardBannerAction(adItem, onClickListener);

                        // comscore

                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);

                        // viewability tracker init
                        stopwatch = new Chronometer(context);
                        mLastStopTime = 0L;
                        globalTimeTracker = new Chronometer(context);
                        mGlobalLastStopTime = 0L;

                        startGlobalTimer();
                        fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                        pixelsBannerViewabilityDetector = new Timer();
                        pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                            @Override
                            public void run() {

                                try {
                                    ViewGroup parent = (ViewGroup) getParent();
                                    Rect rect = new Rect();
                                    parent.getHitRect(rect);

                                    int percentage = getVisiblePercent(AdControl.this);

                                    // Unlike the MRAID poll, this one does not check the "view"
                                    // preference. Instead it pauses while the app is in the
                                    // background.
                                    if (getLocalVisibleRect(rect) && appIsInBackground == false) {
                                        if ((percentage >= 1) && (impressionTrackerFired == false)) {
                                            log("impression", "2 impression hit");
                                            impressionTrackerFired = true;
                                            Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
                                        }

                                        if ((percentage >= 50)) {
                                            startViewabilityCheck(adItem.tracker.viewability_tracker_url, percentage);
                                        } else {
                                            pauseViewabilityCheck();
                                        }

                                    } else {
                                        pauseViewabilityCheck();
                                    }
                                } catch (Exception e) {
                                    String message = "checking viewability: " + e;
                                }

                            }
                        }, 0, 250);

                        break;
                    } catch (Exception e) {
                        String message = "banner error: " + e;
                        if (onPMAdListener != null) {
                            onPMAdListener.onFailedToLoad(e);
                        }
                    }

                    break;
                // Splash ads open in a ClassicBrowser dialog with a forced close button. Their
                // poll treats the dialog as 100% visible whenever it is showing and the app is in
                // the foreground.
                case splashad: {
                    adWidth = adItem.banner.banner_width;
                    adHeight = adItem.banner.banner_height;
                    final ClassicBrowser theSplashAdBrowser = splashBannerBrowser(adItem, onClickListener);
                    splashBannerInit(adItem, theSplashAdBrowser);

                    // comscore

                    fireComscoreTracker(adItem);
                    fireThirdPartyTrackers(adItem);

                    FrequencyCapHandler.update(context, SID, adItem.banner.bannerid + "", adItem.banner.fc_dura);

                    // viewability tracker init
                    stopwatch = new Chronometer(context);
                    mLastStopTime = 0L;
                    globalTimeTracker = new Chronometer(context);
                    mGlobalLastStopTime = 0L;

                    startGlobalTimer();
                    fireViewabilityTracker(adItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

                    pixelsBannerViewabilityDetector = new Timer();
                    pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

                        @Override
                        public void run() {

                            try {
                                if ((theSplashAdBrowser.isShowing() == true) && (appIsInBackground == false)) {
                                    if (impressionTrackerFired == false) {
                                        log("impression", "3 impression hit");
                                        impressionTrackerFired = true;
                                        Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
                                    }
                                    startViewabilityCheck(adItem.tracker.viewability_tracker_url, 100);


                                } else {
                                    pauseViewabilityCheck();
                                }
                            } catch (Exception e) {
                                String message = "checking viewability: " + e;
                            }

                        }
                    }, 0, 250);

                    break;
                }
                // Interstitials are loaded now but shown only by showAd, after the load callback
                // sets interstitialIsReady.
                case crazyad:
                    try {

                        log("mraid", "mraid? " + adItem.banner.mraid);
                        crazyAdItem = adItem;

                        if (adItem.banner.mraid != 0) {
                            // Tells showAd which path to take: the MRAID interstitial or the
                            // FullScreenBrowser dialog.
                            interstitialIsMRAID = true;
                            log("mraid", "mraid interstitial detected!");
                            adWidth = adItem.banner.banner_width;
                            adHeight = adItem.banner.banner_height;
                            String requestID = adRequestNanoTime;
                            mraidInterstitial = new MRAIDInterstitial();
                            mraidInterstitial.loadInterstitial(context, new MRAIDInterstitialListener.InterstitialListener() {

                                @Override
                                public void onInterstitialShown() {
                                    log("mraid", "interstitial onInterstitialShown");
                                    // Together with appPausedState, this lets the next setSID(sid,
                                    // true) skip the request made when the app resumes after the
                                    // interstitial.
                                    mraidInterstitialShown = true;
                                }

                                @Override
                                public void onInterstitialLoaded() {
                                    Config.LogDebug("AdControl", "MRAID crazy ad is ready.");
                                    interstitialIsReady = true;
                                    log("mraid", "interstitial onInterstitialLoaded");
                                    if (onPMAdListener != null)
                                        onPMAdListener.onAdLoadCompleted();
                                }

                                @Override
                                public void onInterstitialFailed(String error) {
                                    log("mraid", "interstitial onInterstitialFailed");
                                    if (onPMAdListener != null) {
                                        onPMAdListener.onFailedToLoad(new Exception(error));
                                    }
                                }

                                @Override
                                public void onInterstitialDismissed() {
                                    log("mraid", "interstitial onInterstitialDismissed");
                                    // Clears the showing flag and resets the "view" preference, so
                                    // the showAd poll pauses the viewability clock after
                                    // dismissal.
                                    mraidInterstitialShowing = false;

                                    SharedPreferences pref = context.getSharedPreferences(adItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE);
                                    pref.edit().putBoolean("view", false).apply();

                                    if (onPMAdListener != null) {
                                        onPMAdListener.onBrowserClosed();
                                    }
                                }

                                @Override
                                public void onLeaveApplication() {
                                    log("mraid", "interstitial onLeaveApplication");
                                }

                                @Override
                                public void onInterstitialClicked() {
                                    log("mraid", "interstitial onInterstitialClicked");
                                    Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");
                                    if (adMobDFPClickListener != null) {
                                        adMobDFPClickListener.onClick();
                                    }
                                }
                            }, adItem, requestID);

                            // comscore
                            fireComscoreTracker(adItem);
                            fireThirdPartyTrackers(adItem);

                            FrequencyCapHandler.update(context, SID, adItem.banner.bannerid + "", adItem.banner.fc_dura);

                            break;
                        }

                        // The non-MRAID interstitial is a FullScreenBrowser that loads through
                        // splashBannerInit and is hidden at once. Its load callback sets
                        // interstitialIsReady, and showAd displays it later.
                        interstitialIsMRAID = false;
                        crazyAdItem = adItem;
                        adWidth = adItem.banner.banner_width;
                        adHeight = adItem.banner.banner_height;
                        crazyAdBrowser = (FullScreenBrowser) crazyBannerBrowser(adItem, onClickListener);
                        splashBannerInit(adItem, crazyAdBrowser);

                        // comscore
                        fireComscoreTracker(adItem);
                        fireThirdPartyTrackers(adItem);

                        FrequencyCapHandler.update(context, SID, adItem.banner.bannerid + "", adItem.banner.fc_dura);
                        crazyAdBrowser.hide();

                        break;
                    } catch (Exception e) {
                        // Failures here are swallowed and no listener callback is made.
                        String message = "interstitial error: " + e;
                    }

                    break;
                // Overlay ads are shown at once in a TransparentBrowser. The view tracker is
                // logged immediately, without any visibility polling.
                case overlayad: {
                    adWidth = adItem.banner.banner_width;
                    adHeight = adItem.banner.banner_height;
                    ClassicBrowser theTransparentBrowser = overlayBannerBrowser(adItem, onClickListener);
                    splashBannerInit(adItem, theTransparentBrowser);

                    // comscore
                    fireComscoreTracker(adItem);
                    fireThirdPartyTrackers(adItem);

                    FrequencyCapHandler.update(context, SID, adItem.banner.bannerid + "", adItem.banner.fc_dura);

                    log("impression", "6 impression hit");
                    Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");

                    break;
                }
                // Video ads hand the URL to an external player. The view tracker is logged as soon
                // as the intent has been started.
                case videoad: {
                    adWidth = adItem.banner.banner_width;
                    adHeight = adItem.banner.banner_height;
                    videoBannerAction(adItem);

                    // comscore
                    fireComscoreTracker(adItem);
                    fireThirdPartyTrackers(adItem);

                    FrequencyCapHandler.update(context, SID, adItem.banner.bannerid + "", adItem.banner.fc_dura);

                    log("impression", "8 impression hit");
                    Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
                    break;
                }
                // Audio ads play in a MediaPlayerDialog. The view tracker is logged as soon as the
                // dialog has been started.
                case audioad: {
                    adWidth = adItem.banner.banner_width;
                    adHeight = adItem.banner.banner_height;
                    audioBannerAction(adItem);

                    // comscore
                    fireComscoreTracker(adItem);
                    fireThirdPartyTrackers(adItem);

                    FrequencyCapHandler.update(context, SID, adItem.banner.bannerid + "", adItem.banner.fc_dura);

                    log("impression", "7 impression hit");
                    Commons.logAdEvent(adItem.tracker.view_tracker_url, "View Tracker");
                    break;
                }

                // Any type not handled above, including an unknown one, is reported as "Unknown
                // Banner Type".
                default:
                    if(onPMAdListener != null) {
                        if (adMobDFPClickListener != null) {
                            // mediation tracker report
                            try {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPMAdListener
                                                .onFailedToLoad(new Exception("Unknown Banner Type"));
                                    }
                                });
                            } catch (Exception e) {
                                Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e);
                            }
                        } else {
                            onPMAdListener.onFailedToLoad(new Exception("Unknown Banner Type"));
                        }
                    }
                    break;
            }

        }
    }

	// Set by an interstitial's load callback and consumed by showAd, so each successful load
	// allows one show.
	private boolean interstitialIsReady = false;
	private boolean interstitialIsMRAID = false;
	private FullScreenBrowser crazyAdBrowser = null;
	// Set when the window goes GONE and cleared when it becomes visible. setSID(sid, true) reads
	// it.
	private boolean appPausedState = false;
	private boolean mraidInterstitialShown = false;
	// Set by setSID(sid, true) when a resume request was skipped. showAd will not display the
	// MRAID interstitial while it is true.
	private boolean adCallWasBlocked = false;
	private MRAIDInterstitial mraidInterstitial;
	boolean mraidInterstitialShowing = false;
	// Shared by every viewability poll, so exactly one view-tracker impression is logged per ad.
	private boolean impressionTrackerFired = false;

	/**
	 * Enables or disables the MRAID expand functionality.
	 * The current value can be read with getMraidExpandSetting().
	 *
	 * @param enabled
	 */
	public void allowMraidExpand(boolean enabled) {
		// Writes a static field, so the setting applies to every AdControl. The next constructed
		// instance resets it to true.
		MRAID_EXPAND_ENABLED = enabled;
	}

    public static boolean getMraidExpandSetting() {
    	return MRAID_EXPAND_ENABLED;
    }

	/**
	 * Makes the banner follow the ad's own dimensions instead of scaling it
	 * to the width.
	 */
	public void disableFitToWidth() {
		// Makes onMeasure and standardBannerAction use the feed's exact dp size instead of scaling
		// to the width. The value is static and any later init resets it.
		BANNERSIZE_OBEY_ADJXML = true; // set new value
	}

	// Returns null before any feed has arrived, because adRootAdItem is still null and the
	// exception is caught. Otherwise it returns true for any nonzero mraid value.
	public Boolean isMRAID() {
		Boolean answer = null;
		try {
			if (adRootAdItem.banner.mraid == 0) {
				answer = false;
			} else {
				answer = true;
			}
		} catch (Exception e) {
			log("mraid", "attempt to check isMRAID, not yet received banner.");
		}
		return answer;
	}

	// The size in dp from the last rendered feed, or 0 before any feed arrives.
	public int getAdWidth() {
		return adWidth;
	}

	public int getAdHeight() {
		return adHeight;
	}

	// Reads the static bannerType, so the result reflects the most recent feed handled by any
	// instance.
	public BannerType getBannerType() {
		if (bannerType == null) {
			return BannerType.Unknown;
		}
		if (bannerType.equals(CommonXMLHandler.AdRoot.Banner.a.bannerad)) {
			return BannerType.BannerAd;
		} else if (bannerType.equals(CommonXMLHandler.AdRoot.Banner.a.audioad)) {
			return BannerType.AudioAd;
		} else if (bannerType.equals(CommonXMLHandler.AdRoot.Banner.a.crazyad)) {
			return BannerType.CrazyAd;
		} else if (bannerType.equals(CommonXMLHandler.AdRoot.Banner.a.overlayad)) {
			return BannerType.OverlayAd;
		} else if (bannerType.equals(CommonXMLHandler.AdRoot.Banner.a.splashad)) {
			return BannerType.SplashAd;
		} else if (bannerType.equals(CommonXMLHandler.AdRoot.Banner.a.videoad)) {
			return BannerType.VideoAd;
		} else if (bannerType.equals(CommonXMLHandler.AdRoot.Banner.a.nativevideoad)) {
			return BannerType.NativeVideoAd;
		} else {
			return BannerType.Unknown;
		}
	}

	// Shows a loaded interstitial once and consumes the ready flag. The viewability milestones are
	// reset, a new viewability clock is started, and the ad is treated as 100% visible while
	// displayed. If nothing is ready, it only logs.
	public void showAd() {
		log("AdControl", "Received instruction showAd.");

		if (interstitialIsReady) {
			interstitialIsReady = false;
			adControl1SecondViewed = false;
			adControl5SecondsViewed = false;
			adControl15SecondsViewed = false;
			adControl30SecondsViewed = false;

			if (interstitialIsMRAID) {
				String message = "blocked?: " + adCallWasBlocked;
				// When the resume request was blocked, the ready flag has already been consumed
				// but the MRAID interstitial is not shown.
				if (!adCallWasBlocked) {
					adCallWasBlocked = false;
					mraidInterstitial.showInterstitial();
					mraidInterstitialShowing = true;

					// viewability tracker init
					stopwatch = new Chronometer(context);
					mLastStopTime = 0L;
					globalTimeTracker = new Chronometer(context);
					mGlobalLastStopTime = 0L;

					startGlobalTimer();
					fireViewabilityTracker(crazyAdItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

					pixelsBannerViewabilityDetector = new Timer();
					pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							try {
								// The same per-ad "view" preference that the interstitial dismiss
								// callback resets. The clock runs only while the interstitial is
								// both showing and flagged as viewable.
								SharedPreferences pref = context.getSharedPreferences(crazyAdItem.banner.bannerid + adRequestNanoTime, Context.MODE_PRIVATE);
								boolean viewable = pref.getBoolean("view", false);

								if (mraidInterstitialShowing && viewable) {
									if (impressionTrackerFired == false) {
										log("impression", "4 impression hit");
										impressionTrackerFired = true;
										Commons.logAdEvent(crazyAdItem.tracker.view_tracker_url, "View Tracker");
									}
									startViewabilityCheck(crazyAdItem.tracker.viewability_tracker_url, 100);
								} else {
									pauseViewabilityCheck();
								}
							} catch (Exception e) {
								String message = "checking viewability: " + e;
							}
						}
					}, 0, 250);
				}
			} else {
				if (crazyAdBrowser != null) {
					// The FullScreenBrowser is told that the show was requested explicitly before
					// it is displayed.
					crazyAdBrowser.requestShowAd.set(true);
					crazyAdBrowser.show();

					// viewability tracker init
					stopwatch = new Chronometer(context);
					mLastStopTime = 0L;
					globalTimeTracker = new Chronometer(context);
					mGlobalLastStopTime = 0L;

					startGlobalTimer();
					fireViewabilityTracker(crazyAdItem.tracker.viewability_tracker_url, 0, 0, 0, 0);

					pixelsBannerViewabilityDetector = new Timer();
					pixelsBannerViewabilityDetector.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {
							try {
								if (crazyAdBrowser.isShowing() && (appIsInBackground == false)) {
									if (impressionTrackerFired == false) {
										log("impression", "5 impression hit");
										impressionTrackerFired = true;
										Commons.logAdEvent(crazyAdItem.tracker.view_tracker_url, "View Tracker");
									}
									startViewabilityCheck(crazyAdItem.tracker.viewability_tracker_url, 100);
								} else {
									pauseViewabilityCheck();
								}
							} catch (Exception e) {
								String message = "checking viewability: " + e;
							}
						}
					}, 0, 250);
				}
			}
		} else {
			log("AdControl", "Note: Banner not interstitial/not ready/blocked multiple call.");
		}
	}

	// On becoming VISIBLE, this clears the pause flags. If the display orientation differs from
	// the one stored for this SID, it stores the new one and destroys the ad; otherwise it
	// dismisses any open media dialog. GONE marks the app as paused and in the background.
	// INVISIBLE changes nothing.
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		log("AdControl", "onWindowVisibilityChanged");
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			appPausedState = false;
			appIsInBackground = false;

			// orientation change detected, kill all ads and process the
			// re-initialization process.
			int orientation = display.getOrientation();
			try {
				if (orientation != Commons.getOrientationBySID(SID)) {
					log("AdControl", "Orientation change to " + (orientation == 1 ? "Portrait" : "Landscape"));
					Commons.setOrientationBySID(SID, orientation);
					destroyAd();
				} else {
					if (MediaPlayerDialog.mediaDialog != null) {
						MediaPlayerDialog.mediaDialog.dismiss();
					}
				}
			} catch (Exception e) {
				Commons.setOrientationBySID(SID, display.getOrientation());
				Commons.setOpenedDialogsBySID(SID, new ArrayList<Dialog>());
				if (MediaPlayerDialog.mediaDialog != null) {
					MediaPlayerDialog.mediaDialog.dismiss();
				}
			}

		} else if (visibility == View.GONE) {
			appPausedState = true;
			appIsInBackground = true;
		}
	}

	public void clearTimeStamp() {
		return;
	}

	public void enablePreCache(boolean enable) {
	}

	public void preCacheFileOperation(String filename) {
	}

	public void stopPreCache(boolean stop) {
	}

	// Raw XML of the last response. fireThirdPartyTrackers scans it, and while it is empty no
	// third-party trackers fire.
	private String adjxmlFile = "";

    // Downloads an image on the AsyncTask background thread and applies it to the replay icon on
    // the main thread. Any error is logged and yields null, which setImage then applies.
    public class DownloadImage extends AsyncTask<String, Integer, Drawable> {

        private Drawable downloadImage(String location) {
            try {
                URL url = new URL(location);
                InputStream is = url.openStream();
                BufferedInputStream bufferedinputstream = new BufferedInputStream(is);
                Bitmap bm = BitmapFactory.decodeStream(bufferedinputstream);
                if (is != null) {
                    is.close();
                }
                // The raw stream is closed first and then its buffered wrapper. Errors in decoding
                // or closing are caught below.
                bufferedinputstream.close();

                return new BitmapDrawable(bm);
            } catch (Exception e) {
                Log.e("Error reading file", e.toString());
            }

            return null;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            return downloadImage(params[0]);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            setImage(result);
        }
    }

	// Lets RelativeLayout measure first, then overrides the result by ad kind. Any exception,
	// including a null adRootAdItem before the first feed, is caught and leaves the default
	// measurement in place.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		try {
			if (adRootAdItem.banner.banner_type == CommonXMLHandler.AdRoot.Banner.a.nativevideoad.toString()) {

				// The native video type takes no space at all.
				setMeasuredDimension(0, 0);

			} else if (adRootAdItem.banner.mraid == 0) {
				log("AdControl", "scale for elmefen");

				// Non-mediated plain banners scale to the width. For example, 1080 px × 0.15625
				// gives a height of 168 px.
				if (BANNERSIZE_OBEY_ADJXML != true && adMobDFPClickListener == null) {
					log("AdControl", "sizing case 3");
					// The width is cached from the first positive measurement. Later passes reuse
					// it even if the parent's width changes.
					if (measuredWidth <= 0) {
						measuredWidth = getMeasuredWidth();
					}
					setMeasuredDimension(measuredWidth, (int) (measuredWidth * bannerRatio));
				} else if (adWidth == 0 && adHeight == 0) {
					log("AdControl", "sizing case 2");

					if (measuredWidth <= 0) {
						measuredWidth = getMeasuredWidth();
					}
					setMeasuredDimension(measuredWidth, (int) (measuredWidth * bannerRatio));
				} else {
					log("AdControl", "sizing case 1");
					if (adMobDFPClickListener != null) {
						log("AdControl", "mediated non-mraid");
						try {
							// Mediated smart banners keep the default measurement. Other mediated
							// banners are measured at the feed's dp size.
							if (!MEDIATED_SMART_BANNER) { // the AdControl does
															// not get resized
															// if it's smart
															// banner
								Resources r = getResources();
								int wValue = (int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, adWidth,
										r.getDisplayMetrics());
								int hValue = (int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, adHeight,
										r.getDisplayMetrics());
								super.onMeasure(
										MeasureSpec.makeMeasureSpec(wValue,
												MeasureSpec.EXACTLY),
										MeasureSpec.makeMeasureSpec(hValue,
												MeasureSpec.EXACTLY));
							}
						} catch (Exception ee) {
							log("AdControl", "problem scaling for mediation");
						}
					} else {
						try {
							Resources r = getResources();
							int wValue = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, adWidth,
									r.getDisplayMetrics());
							int hValue = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, adHeight,
									r.getDisplayMetrics());
							super.onMeasure(
									MeasureSpec.makeMeasureSpec(wValue,
											MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(hValue,
											MeasureSpec.EXACTLY));
						} catch (Exception ee) {
							log("AdControl",
									"problem scaling for non-mediation");
						}
					}
				}
			} else {
				log("AdControl", "scale for MRAID elmefen");

				if (adMobDFPClickListener != null) {
					log("AdControl", "mediated mraid");

					try {
						// A mediated smart MRAID banner gets FrameLayout parameters of full width
						// and the feed height in px, so the parent is expected to be a
						// FrameLayout.
						if (MEDIATED_SMART_BANNER) {
							log("AdControl", "smart banner 1");
							Resources r = getResources();
							int hValue = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, adHeight,
									r.getDisplayMetrics());
							setLayoutParams(new FrameLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, hValue));
						} else {
							log("AdControl", "regular banner 1");
							Resources r = getResources();
							int wValue = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, adWidth,
									r.getDisplayMetrics());
							int hValue = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, adHeight,
									r.getDisplayMetrics());
							super.onMeasure(
									MeasureSpec.makeMeasureSpec(wValue,
											MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(hValue,
											MeasureSpec.EXACTLY));
						}
					} catch (Exception ee) {
						log("AdControl", "problem scaling for mraid mediation");
					}
				} else {
					// Non-mediated MRAID banners are measured at the feed's exact dp size.
					try {
						Resources r = getResources();
						int wValue = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, adWidth,
								r.getDisplayMetrics());
						int hValue = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, adHeight,
								r.getDisplayMetrics());
						super.onMeasure(
								MeasureSpec.makeMeasureSpec(wValue,
										MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(hValue,
										MeasureSpec.EXACTLY));
					} catch (Exception ee) {
						log("AdControl",
								"problem scaling for mraid non-mediation");
					}
				}

			}
		} catch (Exception e) {
			log("AdControl", "measure error caught: " + e);
		}
	}

	private void initPrecacheHandler(String filename) {

	}

	
	
	// Plays the content URL in a MediaPlayerDialog. The static isShown flag, set before anything
	// else, allows only one media dialog at a time. Both cancel and dismiss clear the flag and the
	// static dialog reference and report onBrowserClosed.
	private void audioBannerAction(CommonXMLHandler.AdRoot adItem) {

		if (MediaPlayerDialog.isShown.get()) {
			Config.LogDebug("Commons", "Banner double Clicked");
			return;
		}

		MediaPlayerDialog.isShown.set(true);

		try {

			MediaPlayerDialog mediaPlayerDialog = new MediaPlayerDialog(context, null);
			mediaPlayerDialog.setMediaPath(adItem.banner.banner_content_url);

			mediaPlayerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MediaPlayerDialog.mediaDialog = null;
                    MediaPlayerDialog.isShown.set(false);

                    if (onPMAdListener != null)
                        onPMAdListener.onBrowserClosed();
                }
            });

			mediaPlayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    MediaPlayerDialog.mediaDialog = null;
                    MediaPlayerDialog.isShown.set(false);

                    if (onPMAdListener != null)
                        onPMAdListener.onBrowserClosed();
                }
            });

			mediaPlayerDialog.startPlay();
			mediaPlayerDialog.show();
		} catch (Exception e) {
			// Playback failure shows the localized "failed to open link" toast instead of a
			// listener callback.
			Toast.makeText(context, language.FAILED_OPEN_LINK,
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void videoBannerAction(CommonXMLHandler.AdRoot adItem) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(adItem.banner.banner_content_url),
					"video/*");
			Commons.justPlayVideoBanner = true;
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Toast.makeText(context, language.FAILED_OPEN_LINK,
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	// When user_interaction is "YES", the creative handles its own clicks and gets no click
	// listener. Otherwise the shared click listener is attached. The result is always a
	// FullScreenBrowser, which the caller's cast relies on.
	private ClassicBrowser crazyBannerBrowser(CommonXMLHandler.AdRoot adItem, OnClickListener onClickListener) {
		if (adItem.banner.user_interaction.equals("YES")) {
			return new FullScreenBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new FullScreenBrowser(context, language, adItem, onClickListener, onDialogCreateListener);
		}
	}

	private ClassicBrowser splashBannerBrowser(final CommonXMLHandler.AdRoot adItem, OnClickListener onClickListener) {
		// Forcing "YES" means splashBannerInit never hides the close button of a splash ad.
		adItem.banner.close_button = "YES";
		if (adItem.banner.user_interaction.equals("YES")) {
			return new ClassicBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new ClassicBrowser(context, language, adItem, onClickListener, onDialogCreateListener);
		}
	}


	// Same choice of click handling as the interstitial, but with a TransparentBrowser.
	private ClassicBrowser overlayBannerBrowser(CommonXMLHandler.AdRoot adItem,OnClickListener onClickListener) {
		if (adItem.banner.user_interaction.equals("YES")) {
			return new TransparentBrowser(context, language, adItem, onDialogCreateListener);
		} else {
			return new TransparentBrowser(context, language, adItem, onClickListener, onDialogCreateListener);
		}
	}

	// Wires the browser's click and load listeners and computes the content scale. It then loads
	// image, html or link content. Any exception is reported to onPMAdListener, through
	// runOnUiThread when mediated.
	private void splashBannerInit(final CommonXMLHandler.AdRoot adItem, final ClassicBrowser adBrowser) {
		try {
			if (adItem.banner.close_button.equals("NO")) {
				adBrowser.setCloseButtonVisibility(View.GONE);
			}
			adBrowser.setImageLogoVisibility(View.GONE);

			// This wrapper forwards clicks to whatever mediation listener is set at click time.
			// The final setAdMobDFPClickListener below replaces it with the field's value at this
			// moment.
			adBrowser.setAdMobDFPClickListener(new AdMobDFPClickListener() {
				@Override
				public void onClick() {
					log("AdControl", "AdMob/DFP onClick");
					if (adMobDFPClickListener != null) {
						adMobDFPClickListener.onClick();
					}
				}
			});

			adBrowser.setOnPMAdListener(new OnPMAdListener() {
				@Override
				public void onAdLoadCompleted() {
					log("AdControl", "Regular crazy ad is READY");
					// This listener is where a browser-based ad becomes ready. It allows showAd to
					// display the crazy ad and reports load completion.
					interstitialIsReady = true;
					if (onPMAdListener != null) {
						onPMAdListener.onAdLoadCompleted();
					}

					// dismiss the ad on its own after the given number of seconds
					if (adItem.banner.autodismiss > 0) {
						log("AdControl", "autodismiss: " + adItem.banner.autodismiss);
						autoDismissScheduler = new Timer();
						autoDismissScheduler.schedule(new TimerTask() {
							@Override
							public void run() {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										log("AdControl", "Dismissing using autodismiss");
										adBrowser.dismiss();
										try {
											destroyAd();
										} catch (Exception e) {
											log("AdControl", "autodismiss destroyad: " + e);
										}
									}
								});
							}
						}, adItem.banner.autodismiss * 1000);
					}
				}

				@Override
				public void onBrowserClosed() {
					try {
						autoDismissScheduler.cancel();
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailedToLoad(Exception exception) {
				}

				@Override
				public void onFeedCompleted() {
				}
			});

			// CustomWidth (in px, from setCustomWidth) replaces the screen width when set. For
			// 1080 px and a 320-wide banner, the scale is 3.375. On a device with ratio 3 the page
			// script turns that into 1.13.
			float width = CustomWidth <= 0 ? display.getWidth() : CustomWidth;
			float scale = width / adItem.banner.banner_width;

			if (adItem.banner.banner_content_type.equals("image")) {
				log("AdControl", "Interstitial Resource is Image");
				String imageTag = "<img style=\"width:100%\" src=\"" + adItem.banner.banner_content_url + "\"/>";
				// Images fill the width at 100%, so a fixed 0.5 scale is passed instead of the
				// computed one. Locale.ENGLISH keeps the decimal point as ".".
				adBrowser.loadDataWithBaseURL(String.format(Locale.ENGLISH, BROSWER_HTML_FORMAT, 0.5, imageTag));
			} else if (adItem.banner.banner_content_type.equals("html")) {
				log("AdControl", "Interstitial Resource is Html");
				adBrowser.loadDataWithBaseURL(String.format(Locale.ENGLISH, BROSWER_HTML_FORMAT, scale, adItem.banner.banner_content_url));
			} else {
				log("AdControl", "Interstitial Resource is Link");
				adBrowser.loadUrl(adItem.banner.banner_content_url);
			}

			adBrowser.setAdMobDFPClickListener(adMobDFPClickListener);
		} catch (final Exception ex) {
			ex.printStackTrace();
			if (onPMAdListener != null) {
				if (adMobDFPClickListener != null) {
					// mediation tracker report
					try {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onPMAdListener.onFailedToLoad(ex);
							}
						});
					} catch (Exception e2) {
						Config.LogDebug("AdControl", "mediation onfailedtoload error: " + e2);
					}
				} else {
					onPMAdListener.onFailedToLoad(ex);
				}
			}
		}
	}

	// Renders a plain banner into a new WebView. The steps are: build the WebView, add a click
	// overlay when the creative does not handle clicks, set the ratio, fix the size when
	// fit-to-width is off, load the content, then report load completion from onPageFinished.
	private void standardBannerAction(final CommonXMLHandler.AdRoot adItem, final View.OnClickListener onClickListener) {

		initWebView();

		// The FrameLayout is aligned to all four edges of the WebView through RelativeLayout rules
		// that use its id. It catches every tap and passes it to the shared click listener.
		if (!adItem.banner.user_interaction.equals("YES")) {
			// without user interaction a clickable overlay on top of the
			// webview takes the clicks
			FrameLayout container = new FrameLayout(context);
			LayoutParams containerparam = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			containerparam.addRule(ALIGN_LEFT, webview.getId());
			containerparam.addRule(ALIGN_RIGHT, webview.getId());
			containerparam.addRule(ALIGN_TOP, webview.getId());
			containerparam.addRule(ALIGN_BOTTOM, webview.getId());
			container.setClickable(true);
			container.setOnClickListener(onClickListener);
			addView(container, containerparam);

		}

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		try {
			// Skipped when the width is 0, so the default 0.15 remains. A 320x50 feed gives
			// 0.15625.
			if (adWidth != 0) {
				bannerRatio = (float) adHeight / (float) adWidth;
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		try {
			// Only when disableFitToWidth was called. A known size is converted from dp and
			// measured exactly.
			if (BANNERSIZE_OBEY_ADJXML == true) {
				if (adWidth == 0 && adHeight == 0) {
					log("AdControl", "case 4 width: " + adWidth
							+ ". Height: + " + adHeight);
					measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
				} else { // use exact measurements
					log("AdControl", "case 3 width: " + adWidth
							+ ". Height: " + adHeight);
					Resources r = getResources();
					int wValue = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, adWidth,
							r.getDisplayMetrics());
					int hValue = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, adHeight,
							r.getDisplayMetrics());
					measure(
							MeasureSpec.makeMeasureSpec(wValue,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(hValue,
									MeasureSpec.EXACTLY));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (adItem.banner.banner_content_type.equals("image")) {
			log("AdControl", "Banner Resource is Image");

	        // A mediated image banner is wrapped in a page with a transparent body and a centred
	        // img tag. Its script adds a viewport meta when the page has none, or replaces
	        // width=320 with width=device-width.
	        if (adMobDFPClickListener != null) {
	        	String imageTag = "<img style= width=\""
						+ adWidth
						+ "\" height=\"" + (adHeight)
						+ "\" src=\"" + adItem.banner.banner_content_url + "\"/> </body>";
				String htmlHead = "<head>"
						+ "<style>"
						+ "*{\t-webkit-tap-highlight-color: rgba(0,0,0,0.0);} "
						+ "body {"
						+ "\tbackground-color:transparent;" + "\tmargin:0px;"
						+ "\tpadding:0px;" + "}" + "</style>" + "<meta name=\"viewport\" "
						+ "content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\">"
						+ "</head>" + "<body>" + "<div align=\"center\">";
				// adds a viewport meta tag if missing, or widens a fixed width=320 one
				String htmlScript = "<script>"
						+ "var element = document.querySelector(\"meta[name=viewport]\");"
						+ "if (!element) {"
						+ "element = document.createElement(\"meta\");"
						+ "element.setAttribute('name', 'viewport');"
						+ "element.setAttribute('content', 'width=device-width, user-scalable=no,initial-scale=1');"
						+ "document.getElementsByTagName('head')[0].appendChild(element);"
						+ "}" + "else {"
						+ "var width_check = element.content.match('width=320');"
						+ "if (width_check) {"
						+ "    var str = element.content.replace('width=320', 'width=device-width');"
						+ "    element.setAttribute('content', str);"
						+ "    var view_string_test = element.content;"
						+ "}" + "}" + "</script>" + "</div>";
				String htmlData = htmlHead + imageTag + htmlScript;
				
	            webview.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
	        } else {
				// A non-mediated image stretches to 100% width inside the standard scaling page,
				// so its height follows the image's aspect ratio.
				String imageTag = "<img style=\"width:100%\" src=\"" + adItem.banner.banner_content_url + "\"/>";

	            webview.loadDataWithBaseURL(null, String.format(Locale.ENGLISH, STANDARD_BANNER_HTML_FORMAT, 0.0, imageTag), "text/html", "utf8", null);
	        }
		} else if (adItem.banner.banner_content_type.equals("html")) {
			log("AdControl", "Banner Resource is Html");

			// For html content, the feed field holds markup rather than a URL. It is placed inside
			// a centred div, followed by the same viewport-adjusting script.
			String htmlData = "<head>" + "<style>" + "*{\t-webkit-tap-highlight-color: rgba(0,0,0,0.0);} "
                    + "body {" + "\tbackground-color:transparent;" + "\tmargin:0px;"
                    + "\tpadding:0px;" + "}" + "</style>"
                    + "<meta name=\"viewport\" "
                    + "content=\"width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1\">"
                    + "</head>"
					+ "<body>" + "<div align=\"center\">"
					+ adItem.banner.banner_content_url
					+ "<script>"
					// adds a viewport meta tag if missing, or widens a fixed width=320 one
					+ "var element = document.querySelector(\"meta[name=viewport]\");"
					+ "if (!element) {"
					+ "element = document.createElement(\"meta\");"
					+ "element.setAttribute('name', 'viewport');"
					+ "element.setAttribute('content', 'width=device-width, user-scalable=no,initial-scale=1');"
					+ "document.getElementsByTagName('head')[0].appendChild(element);"
					+ "}" + "else {"
					+ "var width_check = element.content.match('width=320');"
					+ "if (width_check) {"
					+ "    var str = element.content.replace('width=320', 'width=device-width');"
					+ "    element.setAttribute('content', str);"
					+ "    var view_string_test = element.content;"
					+ "}" + "}" + "</script>" + "</div>";

			webview.loadDataWithBaseURL(null, htmlData, "text/html", "utf8", null);
		} else {
			log("AdControl", "Banner Resource is Link");

			webview.loadUrl(adItem.banner.banner_content_url);
		}

		// onPageFinished makes the control visible and reports load completion. It runs for each
		// finished page load, so a page that navigates can report completion again.
		webview.setWebViewClient(new CustomWebViewClient(context, language,
				adItem, onDialogCreateListener) {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AdControl.this.setVisibility(View.VISIBLE);

                Config.LogDebug("AdControl", "onPageFinished");

                try {
                    if (AdControl.this.onPMAdListener != null)
                        AdControl.this.onPMAdListener.onAdLoadCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
	}

	// Holds the video SurfaceView plus the loading spinner and replay overlays.
	// periodicPlayerCheck measures its visibility.
	FrameLayout videoSurfaceFrameLayoutContainer;
	RelativeLayout relativeLayoutReplayOverlay;
	RelativeLayout relativeLayoutProgressSpinnerOverlay;
	ImageView replayOverlayImageView;

	// Runs every second on a timer thread. It seeks to a saved resume position (in seconds) and
	// clears persisted state once the player is playing. Then it seeks to a restored stop position
	// and plays only when more than half of the container is visible, pausing otherwise. The
	// result is false on every path.
	public boolean periodicPlayerCheck(View parentView, FrameLayout childView) {
		SharedPreferences sharedPreferences = null;
		String Tag = "periodicPlayerCheck():" + bannerID + SHARED_PREFS_FILE_NAME_POSTFIX;

		try {
			if (player == null) {
				return false;
			} else if (PREPARED) {
				sharedPreferences = context.getSharedPreferences(bannerID + SHARED_PREFS_FILE_NAME_POSTFIX, Context.MODE_PRIVATE);
				int resume = sharedPreferences.getInt("resume", 0);

				if (resume != 0) {
					
					/**
					 * seek to resume position
					 */
					
					player.pause();
					
					try {
						if (relativeLayoutReplayOverlay.getVisibility() == VISIBLE) {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									relativeLayoutReplayOverlay.setVisibility(View.GONE);
								}
							});

						}
						// The stored resume value is in seconds, so 12 seeks to 12000 ms. It is
						// cleared after use so the seek happens once.
						player.seekTo(resume * 1000);
						sharedPreferences.edit().putInt("resume", 0).apply();

					} catch (Exception e) {
						try {
							player.pause();

							final int resumePosition = resume;
							final SharedPreferences finalPref = sharedPreferences;

							// If the first seek throws, it is retried once after 500 ms.
							new Handler().postDelayed(new Runnable() {
								public void run() {

									if (relativeLayoutReplayOverlay.getVisibility() == VISIBLE) {
										((Activity) context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												relativeLayoutReplayOverlay.setVisibility(View.GONE);
											}
										});
									}
									player.seekTo(resumePosition * 1000);
									finalPref.edit().putInt("resume", 0).apply();
								}
							}, 500);
						} catch (Exception ee) {
							String message = "error seeking to RESUME position: " + e;
							sharedPreferences.edit().putInt("resume", 0).apply();
						}
					}

				}

				// Once playback is under way, the persisted position and tracker flags are
				// cleared, since they only matter for restoring a stopped player.
				if (player.isPlaying()) {
					stopPosition = 0;

					sharedPreferences.edit().putInt("position", 0).apply();
					sharedPreferences.edit().putBoolean("completion25", false).apply();
					sharedPreferences.edit().putBoolean("completion50", false).apply();
					sharedPreferences.edit().putBoolean("completion75", false).apply();
					sharedPreferences.edit().putBoolean("completion100", false).apply();
					sharedPreferences.edit().putBoolean("threesecs", false).apply();

				}
			}
		} catch (IllegalStateException e) {
			return false;
		}

		// stopPosition is the millisecond position restored in surfaceCreated. A tick seeks there
		// and starts the player, and the next tick finds it playing and resets stopPosition to 0.
		// If the replay overlay is up, it rewinds to 0 and pauses instead.
		if (stopPosition != 0) {

			/**
			 * seek to stop position
			 */

			String message = "attempting to seek to: " + stopPosition;
			try {
				player.seekTo(stopPosition);
				player.start();

				if (relativeLayoutReplayOverlay.getVisibility() == VISIBLE) {
					player.seekTo(0);
					player.pause();
				}
			} catch (Exception e) {
				String errorMessage = "error seeking to stop position: " + e;

				try {
					player.pause();
				} catch (Exception ee) {
				}

			}

		}

		try {
			Rect rect = new Rect();
			parentView.getHitRect(rect);

			String message = "get visible percent: " + getVisiblePercent(childView);
			int percentage = getVisiblePercent(childView);
			boolean viewable = childView.getLocalVisibleRect(rect);

			if (viewable) {
				// More than 50% visible starts playback, unless the replay overlay is showing.
				if (percentage > 50) {
					try {

                        if (PREPARED) {
                            if (relativeLayoutReplayOverlay.getVisibility() == View.GONE) {
                                player.start();
                            }

                            // At the end of the video, with loading done, the replay overlay is
                            // shown on the UI thread and the player is paused.
                            if ((relativeLayoutProgressSpinnerOverlay.getVisibility() == View.GONE) && (player.getDuration() == player.getCurrentPosition())) {
                                if((relativeLayoutReplayOverlay.getVisibility() == View.GONE) || relativeLayoutReplayOverlay.getVisibility() == View.INVISIBLE) {

                                    // safety measure
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            relativeLayoutReplayOverlay.setVisibility(View.VISIBLE);

                                            player.pause();
                                        }
                                    });

                                }
                            }
                        }
					} catch (Exception e) {
						String errorMessage = "error 3: " + e;
					}
				} else {

					try {
						if (PREPARED) {
							player.pause();
						}
					} catch (Exception e) {
					}

					return false;
				}
			} else {

				try {
					if (PREPARED) {
						player.pause();
					}
				} catch (Exception e) {
				}

				return false;
			}

		} catch (IllegalStateException e) {
			return false;
		}

		return false;
	}

	private boolean replayAlreadyClicked = false;
	
	// Replaces the context used for preferences, views and the Activity casts throughout the
	// class.
	public void setContext(final Context ctx) {
		context = ctx;
	}
	
	public void log(String tag, String content) {
		Config.LogDebug(tag, content);
	}

	public void initDebug(TextView textView, EditText editText) {
		Config.initDebug(textView, editText, handler);
	}

	// These forwarders call the listener directly, so the matching listener must have been set
	// first.
	public void OnAdLoadCompleted() {
		onPMAdListener.onAdLoadCompleted();
	}

	public void OnAdapterFeedCompleted() {
		onPMAdListener.onFeedCompleted();
	}

	public void OnBrowserCloseListener() {
		onPMAdListener.onBrowserClosed();
	}

	public void OnFailedToLoadListener(Exception exception) {
		onPMAdListener.onFailedToLoad(exception);
	}

	public void onAdMobDFPClick() {
		adMobDFPClickListener.onClick();
	}

	public void setAdMobDFPClickListener(AdMobDFPClickListener adMobDFPClickListener) {
		this.adMobDFPClickListener = adMobDFPClickListener;
	}

	// Converts dp to px, so 320 at density 2 becomes 640. splashBannerInit then uses it instead of
	// the screen width.
	public void setCustomWidth(int width) {
		CustomWidth = (int) (width * context.getResources().getDisplayMetrics().density);
	}

	public void setOnPreCacheCompletedListener(OnPreCacheCompletedListener onPreCacheCompletedListener) {
		this.onPreCacheCompletedListener = onPreCacheCompletedListener;
	}

	public void setOnPreCacheFailedListener(OnPreCacheFailedListener onPreCacheFailedListener) {
		this.onPreCacheFailedListener = onPreCacheFailedListener;
	}

	public void setSeeMoreURL(String seeMoreURL) {
		this.seeMoreURL = seeMoreURL;
	}

	public void setUserAttributes(Bundle userAttributes) {
		this.userAttributes = userAttributes;
	}

	public void setVideoLink(String videoLink) {
		this.videoLink = videoLink;
	}

	// Marks the player as not prepared and re-enables the periodic check. A new prepare is needed
	// before playback resumes.
	public void handleVideoResume() {
		PREPARED = false;
		runIntersectChecker.set(true);
	}

	// Clears this banner's saved position, resume value and tracker flags. It also stops the
	// one-second player check, whose timer cancels itself on its next tick.
	public void handleVideoCleanup() {
		String Tag = "videoAd cleanup:" + bannerID + SHARED_PREFS_FILE_NAME_POSTFIX;
		SharedPreferences sharedPreferences = context.getSharedPreferences(bannerID + SHARED_PREFS_FILE_NAME_POSTFIX, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt("position", 0).apply();
		sharedPreferences.edit().putInt("resume", 0).apply();
		sharedPreferences.edit().putBoolean("completion25", false).apply();
		sharedPreferences.edit().putBoolean("completion50", false).apply();
		sharedPreferences.edit().putBoolean("completion75", false).apply();
		sharedPreferences.edit().putBoolean("completion100", false).apply();
		sharedPreferences.edit().putBoolean("threesecs", false).apply();

		runIntersectChecker.set(false);
	}

	// Resets the same saved state as handleVideoCleanup, but leaves the player check running.
	public void clearVideoLogs() {
		String Tag = "clearing video logs: " + bannerID + SHARED_PREFS_FILE_NAME_POSTFIX;
		SharedPreferences sharedPreferences = context.getSharedPreferences(bannerID + SHARED_PREFS_FILE_NAME_POSTFIX, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt("position", 0).apply();
		sharedPreferences.edit().putInt("resume", 0).apply();
		sharedPreferences.edit().putBoolean("completion25", false).apply();
		sharedPreferences.edit().putBoolean("completion50", false).apply();
		sharedPreferences.edit().putBoolean("completion75", false).apply();
		sharedPreferences.edit().putBoolean("completion100", false).apply();
		sharedPreferences.edit().putBoolean("threesecs", false).apply();
	}

	/**
	 * cancel timers and OS-related preferences
	 */
	public void destroyAd() {
		log("AdControl", "destroyAd");

		this.setVisibility(View.GONE);

		try {
			removeAllViews();
		} catch (Exception e) {
			log("AdControl", "remove view: " + e);
		}

		if (webview != null) {
			this.addView(webview);
		}

		try {
			dismissAllDialogs();
		} catch (Exception e) {
			log("AdControl", "dismiss dialogs: " + e);
		}

		adControl1SecondViewed = false;
		adControl5SecondsViewed = false;
		adControl15SecondsViewed = false;
		adControl30SecondsViewed = false;

		// Not inside a try block, unlike the auto-dismiss cancel below.
		mraidBannerVisibilityDetector.cancel();
		pixelsBannerViewabilityDetector.cancel();
		try {
			autoDismissScheduler.cancel();
		} catch (Exception e) {}

		SharedPreferences adRequestPreferences = context.getSharedPreferences("destroy" + adRequestNanoTime, Context.MODE_PRIVATE);
		adRequestPreferences.edit().putBoolean("destroy", true).apply();

		CustomBuilder.isShown.set(false);
		ClassicBrowser.isShown.set(false);
		FullScreenBrowser.isShown.set(false);
	}

	// Waits for videoLink: while it is empty, the method retries once per second. Once a link is
	// set, it builds a muted player on the given surface and prepares it asynchronously. It also
	// starts two one-second timers, one for the visibility and seek check and one for the progress
	// trackers.
	public void initMediaPlayer(final SurfaceHolder holderInput) {
		if (!videoLink.equals("")) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				player.setDataSource(context, Uri.parse(videoLink));
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				// A bad data source releases the player and reports the exception. No timers are
				// started in this case.
				player.release();
				if (onPMAdListener != null) {
					onPMAdListener.onFailedToLoad(e);
				}
				return;
			}

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					PREPARED = true;
				}
			});

			// on completion, pause and show the replay overlay
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					try {
						if (PREPARED) {
							if (player.getCurrentPosition() != 0) {
								String message = "onCompletion and Prepared: " + player.getCurrentPosition();

								player.pause();

								if ((relativeLayoutReplayOverlay.getVisibility() == View.GONE) || relativeLayoutReplayOverlay.getVisibility() == View.INVISIBLE) {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											relativeLayoutReplayOverlay.setVisibility(View.VISIBLE);

											player.pause();
										}
									});

								}
							}
						}
					} catch (Exception e) {
						String message = "error: " + e;
					}
				}
			});

			// The first error in a 2-second window releases the player and builds a new one on the
			// same surface. Returning true marks the error as handled, so MediaPlayer does not
			// also call the completion listener.
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					if (!rebootPlayer.get()) {
						player.release();
						initMediaPlayer(holderInput);
						rebootPlayer.set(true);
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								rebootPlayer.set(false);
							}
						}, 2000); // allow 2 seconds for the player to reboot
					}
					return true;
				}
			});

			player.setDisplay(holderInput);
			// Both channels are set to 0, so inline video plays muted.
			player.setVolume(0f, 0f);

			try {
				player.prepareAsync();
			} catch (Exception e) {
				String message = "async: " + e;
			}

			/*** run check periodically for viewability ***/
			final Timer t = new Timer();
			// This check timer cancels itself once runIntersectChecker is false.
			t.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						ViewGroup parent = (ViewGroup) getParent();

						periodicPlayerCheck(parent, videoSurfaceFrameLayoutContainer);

						if (runIntersectChecker.get() == false) {
							t.cancel();
						}
					} catch (Exception e) {
						String message = "player check error: " + e;
					}
				}
			}, 0, 1000);
			/*** end ***/

			if (trackerTimer != null) {
				trackerTimer.cancel();
			}
			final Timer tt = new Timer();
			trackerTimer = tt;
			tt.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					trackerFireHandler();
				}
			}, 0, 1000);

		} else {
			// no video link yet, try again in a second
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						initMediaPlayer(holderInput);
					} catch (Exception e) {
						String message = "Timer task error: " + e;
					}
				}
			}, 1000);

		}
	}

	// Builds the inline video container, sized to the shorter screen side as width and that width
	// divided by 1.8 as height; 1080x1920 gives 1080x600. The replay overlay is added after the
	// spinner, so it draws on top. Registering this control as the surface callback makes
	// surfaceCreated start the player.
	private void setupMediaControlLayout(Context context, Commons.Language language) {

		runIntersectChecker.set(true);

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		/*
		 * The container holds the video surface view, the replay overlay and
		 * the progress spinner overlay.
		 */
		videoSurfaceFrameLayoutContainer = new FrameLayout(context);

		getVideoScalingFactor(adRootAdItem.banner.banner_width);
		int standardResolutionWidth = metrics.widthPixels;
		int standardResolutionHeight = metrics.heightPixels;
		// Using the shorter side keeps the container the same size in portrait and landscape.
		if (standardResolutionWidth >= standardResolutionHeight) {
			standardResolutionWidth = metrics.heightPixels;
		}

		RelativeLayout.LayoutParams videoSurfaceFrameLayoutContainerParams =
				new RelativeLayout.LayoutParams(standardResolutionWidth,
                (int) ((double) standardResolutionWidth / 1.8));
		videoSurfaceFrameLayoutContainer.setLayoutParams(videoSurfaceFrameLayoutContainerParams);

		SurfaceView videoSurfaceView = new SurfaceView(context);

		RelativeLayout.LayoutParams videoSurfaceViewParams =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
		videoSurfaceView.setLayoutParams(videoSurfaceViewParams);
		videoSurfaceView.setVisibility(View.VISIBLE);
		videoSurfaceFrameLayoutContainer.addView(videoSurfaceView);

		relativeLayoutReplayOverlay = new RelativeLayout(context);

		RelativeLayout.LayoutParams relativeLayoutReplayOverlayParams =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

		relativeLayoutReplayOverlay.setLayoutParams(relativeLayoutReplayOverlayParams);

		relativeLayoutReplayOverlay.setBackgroundColor(Color.parseColor("#80000000"));
		relativeLayoutReplayOverlay.setGravity(Gravity.CENTER);
		relativeLayoutReplayOverlay.setVisibility(View.GONE);

		replayOverlayImageView = new ImageView(context);

		RelativeLayout.LayoutParams replayOverlayImageViewParams;
		// The replay icon size in px is chosen by density bucket. For example, xhdpi gets 110x110,
		// and unknown buckets get 150.
		switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                replayOverlayImageViewParams =
                        new RelativeLayout.LayoutParams(60, 60);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
              replayOverlayImageViewParams =
                      new RelativeLayout.LayoutParams(70, 70);
              break;
            case DisplayMetrics.DENSITY_HIGH:
              replayOverlayImageViewParams =
                      new RelativeLayout.LayoutParams(80, 80);
              break;
			case DisplayMetrics.DENSITY_XHIGH:
				replayOverlayImageViewParams =
						new RelativeLayout.LayoutParams(110, 110);
				break;
            case DisplayMetrics.DENSITY_XXHIGH:
                replayOverlayImageViewParams =
                        new RelativeLayout.LayoutParams(150, 150);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                replayOverlayImageViewParams =
                        new RelativeLayout.LayoutParams(150, 150);
                break;
            default:
                replayOverlayImageViewParams =
                        new RelativeLayout.LayoutParams(150, 150);
                break;

		}
		replayOverlayImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		replayOverlayImageView.setLayoutParams(replayOverlayImageViewParams);

		relativeLayoutReplayOverlay.addView(replayOverlayImageView);

		TextView playTextView = new TextView(context);

		RelativeLayout.LayoutParams playTextViewParams =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playTextView.setText("Replay");
		playTextView.setTextSize(20);
		playTextView.setTextColor(Color.parseColor("#FFFFFF"));
		playTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		playTextViewParams.addRule(RelativeLayout.RIGHT_OF, replayOverlayImageView.getId());
		// The text's left margin grows with density so the label clears the icon beside it.
		switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                playTextViewParams.setMargins(70, 0, 0, 0);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
              playTextViewParams.setMargins(80, 0, 0, 0);
              break;
            case DisplayMetrics.DENSITY_HIGH:
              playTextViewParams.setMargins(130, 0, 0, 0);
              break;
			case DisplayMetrics.DENSITY_XHIGH:
				playTextViewParams.setMargins(140, 0, 0, 0);
				break;
            case DisplayMetrics.DENSITY_XXHIGH:
                playTextViewParams.setMargins(170, 0, 0, 0);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                playTextViewParams.setMargins(170, 0, 0, 0);
                break;
            default:
                playTextViewParams.setMargins(170, 0, 0, 0);
                break;
		}
		playTextView.setLayoutParams(playTextViewParams);

		relativeLayoutReplayOverlay.addView(playTextView);

		relativeLayoutProgressSpinnerOverlay = new RelativeLayout(context);

		RelativeLayout.LayoutParams relativeLayoutProgressSpinnerOverlayParams =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

		relativeLayoutProgressSpinnerOverlay.setLayoutParams(relativeLayoutProgressSpinnerOverlayParams);

		relativeLayoutProgressSpinnerOverlay.setBackgroundColor(Color.parseColor("#80000000"));

		relativeLayoutProgressSpinnerOverlay.setGravity(Gravity.CENTER);

		ProgressBar progressBarProgressSpinnerOverlay = new ProgressBar(context);
		RelativeLayout.LayoutParams progressBarProgressSpinnerOverlayParams =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarProgressSpinnerOverlayParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressBarProgressSpinnerOverlay.setLayoutParams(progressBarProgressSpinnerOverlayParams);

		relativeLayoutProgressSpinnerOverlay.addView(progressBarProgressSpinnerOverlay);

		videoSurfaceFrameLayoutContainer.addView(relativeLayoutProgressSpinnerOverlay);

		videoSurfaceFrameLayoutContainer.addView(relativeLayoutReplayOverlay);

		addView(videoSurfaceFrameLayoutContainer);

		setVisibility(View.VISIBLE);
		invalidate();

		// Tapping the overlay replays the video. Tapping anywhere else on the control toggles full
		// screen and notifies the mediation listener.
		relativeLayoutReplayOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replayVideo();
			}
		});

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFullScreen();
				if (adMobDFPClickListener != null) {
					adMobDFPClickListener.onClick();
				}
			}
		});

		videoSurfaceView.getHolder().addCallback(this);

	}

	MediaPlayer player;

	// Only acts while the replay overlay is visible. It fires the replay tracker, made by
	// appending event code "1/" and a yyyyMMddHHmmss timestamp to trimmedActivityTracker. It then
	// hides the overlay and restarts playback on the UI thread.
	public void replayVideo() {

		replayAlreadyClicked = true;

		try {
			if (relativeLayoutReplayOverlay.getVisibility() == VISIBLE) {

				Date ts = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

				String firedTrackerContent = trimmedActivityTracker + "1/" + dateFormat.format(ts);

				Commons.logAdEvent(firedTrackerContent, "Replay Activity Tracker");
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						relativeLayoutReplayOverlay.setVisibility(View.GONE);

						player.start();
					}
				});

			}

		} catch (Exception e) {
			String message = "error 2: " + e;
		}
	}

	// Needs both a video link and a see-more URL, and acts only after the spinner is gone. The
	// position is taken in whole seconds, so 12345 ms becomes 12. It fires tracker code "3/" and
	// passes the state to inlineVideoBannerBrowser.
	public void setFullScreen(boolean fullScreen) {
		if (!videoLink.equals("") && !seeMoreURL.equals("")) {
			if (loadingIsGone) {
				try {

					currentPlayerTime = (player.getCurrentPosition() / 1000);

					Date ts = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

					String firedTrackerContent = trimmedActivityTracker
                            + "3/" + dateFormat.format(ts);

					Commons.logAdEvent(firedTrackerContent, "Fullscreen Activity Tracker");

					inlineVideoBannerBrowser(adRootAdItem, sharedOnClickListener,
                            videoLink, seeMoreURL, currentPlayerTime, adRootAdItem.tracker.click_tracker_url,
                            trimmedActivityTracker);
				} catch (Exception e) {
					String message = "player time error: " + e;
				}
			}
		}
	}

	private void inlineVideoBannerBrowser(CommonXMLHandler.AdRoot adItem, OnClickListener onClickListener, String videolink, String seemore, double playertime, String trackerlink, String activitytracker) {
	}

	public void toggleFullScreen() {
		setFullScreen(isFullScreen());
	}


	/**
	 * UTILITIES
	 */

	/**
	 * dismiss all dialogs opened for this SID
	 */
	private void dismissAllDialogs() {
		ArrayList<Dialog> dialogs = Commons.getOpenedDialogsBySID(SID);
		while (dialogs.size() > 0) {
			try {
				dialogs.get(0).dismiss();
			} catch (Exception e) {
			}
			dialogs.remove(0);
		}
	}

	// Screen width in px divided by the ad width. For example, 1080 / 320 = 3.375.
	private float getVideoScalingFactor(int adWidth) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return metrics.widthPixels / (float) adWidth;
	}

	// Visible area divided by total area, times 100 and truncated. A 320x50 view with 25 rows
	// visible gives 8000/16000, which is 50. A view that is not shown returns -1, and a zero-size
	// view gives 0/0, which the int cast turns into 0.
	public static int getVisiblePercent(View v) {
		if (v.isShown()) {
			Rect r = new Rect();
			v.getLocalVisibleRect(r);
			double sVisible = r.width() * r.height();
			double sTotal = v.getWidth() * v.getHeight();
			return (int) (100 * sVisible / sTotal);
		} else {
			return -1;
		}
	}

	// The preferences file name is the banner id followed by this postfix; banner 42 uses
	// "42pixels.mediaplayer".
	private static final String SHARED_PREFS_FILE_NAME_POSTFIX = "pixels.mediaplayer";

	// The base of the video activity tracker URLs. Each event appends its code, a slash and a
	// timestamp.
	String trimmedActivityTracker;
	Chronometer stopwatch;
	Chronometer globalTimeTracker;

	// Starts the global timer only if it is not already running. When resuming after a recorded
	// stop, it moves the base forward by the paused interval so that elapsed time leaves out the
	// pause.
	private void startGlobalTimer() {

		if (!globalTimerRunning) {

			if (mGlobalLastStopTime == 0) {
				globalTimeTracker.setBase(SystemClock.elapsedRealtime());
			} else {
				globalIntervalOnPause = (SystemClock.elapsedRealtime() - mGlobalLastStopTime);
				globalTimeTracker.setBase(globalTimeTracker.getBase() + globalIntervalOnPause);
			}
			log("viewability", "Global timer started!");
			globalTimeTracker.start();

			globalTimerRunning = true;
			globalTimerPaused = false;
		}

	}

	// With a base of 1000 and a pause at 4000 (3 s counted), resuming at 10000 gives an interval
	// of 6000. The base moves to 7000, so elapsed time at 10000 is still 3000.
	private void chronometerStart() {
		if (mLastStopTime == 0) {
			stopwatch.setBase(SystemClock.elapsedRealtime());
		} else {
			intervalOnPause = (SystemClock.elapsedRealtime() - mLastStopTime);
			stopwatch.setBase(stopwatch.getBase() + intervalOnPause);
		}
		stopwatch.start();
	}

	// Only pauses a running clock. Repeated calls while the ad is out of view do nothing.
	private void pauseViewabilityCheck() {

		try {
			if (paused == false) {

				log("viewability", "stop viewability");

				chronometerPause();
				paused = true;
				running = false;

			}
		} catch (Exception e) {
			log("viewability", "error with timer: " + e);
		}

	}

	// Runs the clock and compares time in view against 1, 5, 15 and 30 seconds, firing each
	// milestone once. A milestone reports va=1, the milestone, the visible percent and the global
	// elapsed ms. At 30 seconds the current poll timer is cancelled, which ends tracking for this
	// ad.
	private void startViewabilityCheck(String trackerLink, int viewablepercent) {

		if (running == false) {

			chronometerStart();

			running = true;
			paused = false;
		}
		elapsedMillis = SystemClock.elapsedRealtime() - stopwatch.getBase();

		if (elapsedMillis >= 1000 && adControl1SecondViewed == false) {
			adControl1SecondViewed = true;
			log("viewability", "1 second marked");

			fireViewabilityTracker(trackerLink, 1, 1, viewablepercent, (SystemClock.elapsedRealtime() - globalTimeTracker.getBase()));
		}

		if (elapsedMillis >= 5000 && adControl5SecondsViewed == false) {
			adControl5SecondsViewed = true;
			log("viewability", "5 second marked");

			fireViewabilityTracker(trackerLink, 1, 5, viewablepercent, (SystemClock.elapsedRealtime() - globalTimeTracker.getBase()));
		}

		if (elapsedMillis >= 15000 && adControl15SecondsViewed == false) {
			adControl15SecondsViewed = true;
			log("viewability", "15 second marked");

			fireViewabilityTracker(trackerLink, 1, 15, viewablepercent, (SystemClock.elapsedRealtime() - globalTimeTracker.getBase()));
		}

		if (elapsedMillis >= 30000) {
			if (adControl30SecondsViewed == false) {
				adControl30SecondsViewed = true;
				log("viewability", "30 second marked");

				fireViewabilityTracker(trackerLink, 1, 30, viewablepercent, (SystemClock.elapsedRealtime() - globalTimeTracker.getBase()));
			}

			// stop timer
			pixelsBannerViewabilityDetector.cancel();
		}

	}

	private void chronometerPause() {
		stopwatch.stop();
		mLastStopTime = SystemClock.elapsedRealtime();
	}

	// Replaces each __name__ token whose name is va, vat, vap or vatt. Unknown tokens stay as they
	// are, because they are copied with the following text. vatt is turned into whole seconds
	// before formatting, so 4500 becomes "4.0". The request runs on a new thread. Its response is
	// opened but not read, and all errors are ignored.
	private void fireViewabilityTracker(String trackerLink, int va, int vat, int vap, long vatt) {

		final double viewabletimeSeconds = (vatt / 1000l);

		// values for the __name__ placeholders in the tracker link
		Map<String, String> replacements = new HashMap<String, String>() {
			{

				put("va", va + "");
				put("vat", vat + "");
				put("vap", vap + "");
				put("vatt", viewabletimeSeconds + "");
			}
		};

		StringBuffer buffer = new StringBuffer();
		try {
			Pattern p = Pattern.compile("__(.+?)__");
			Matcher m = p.matcher(trackerLink);

			while (m.find()) {
				String var = m.group(1);

				String replacement = replacements.get(var);
				if (replacement != null) {
					m.appendReplacement(buffer, replacement);
				}
			}

			m.appendTail(buffer);
		} catch (Exception e) {
		}

		// If the link is null or the matching throws, the buffer stays empty, the URL constructor
		// fails, and nothing is sent.
		final String viewabilityLink = buffer.toString();

		new Thread(new Runnable() {

			public void run() {
				try {
					URL url = new URL(viewabilityLink);
					HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();
					try {
						InputStream in = new BufferedInputStream(urlConnection
                                .getInputStream());
					} finally {
						urlConnection.disconnect();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	// Requests comscore_url once on a new thread. The response is opened but not read, and
	// failures are ignored.
	private void fireComscoreTracker(final CommonXMLHandler.AdRoot adItem) {
		/* fire the general comscore tracker */
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(adItem.tracker.comscore_url);
					HttpURLConnection urlConnection = (HttpURLConnection) url
                            .openConnection();
					try {
						InputStream in = new BufferedInputStream(urlConnection
                                .getInputStream());
					} finally {
						urlConnection.disconnect();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	// Finds the first thirdparty_view_tracker block in the raw response and wraps it in a root
	// element for the DOM parser. It then requests the text of every thirdparty_view_tracker_url
	// child, each on its own thread. If there is no match, group throws and the outer catch ends
	// the call with nothing sent.
	private void fireThirdPartyTrackers(CommonXMLHandler.AdRoot adItem) {
		if (!adjxmlFile.equals("")) {
			try {
				// "." does not match line breaks by default, so the whole block must sit on one
				// line of the XML to be found.
				String regex = "<thirdparty_view_tracker>(.+?)</thirdparty_view_tracker>";

				Pattern r = Pattern.compile(regex);

				// Now create matcher object.
				Matcher m = r.matcher(adjxmlFile);

				m.find();
				String trackersXml = m.group(1);

				String rootXml = "<root>" + trackersXml + "</root>";
				Document doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().parse(new InputSource(
                                new ByteArrayInputStream(rootXml.getBytes("utf-8"))));

				Element top = doc.getDocumentElement();

				NodeList list = top.getChildNodes();

				final ArrayList trackerList = new ArrayList();

				if (list != null && list.getLength() > 0) {
					for (int i = 0; i < list.getLength(); ++i) {
						if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) list.item(i);
							if (elem.getNodeName().equals(
									"thirdparty_view_tracker_url")) {
								String tracker = elem.getTextContent();
								String message = "tracker: " + tracker;
								trackerList.add(tracker);
							}
						}
					}
				}

				if (!trackerList.isEmpty()) {
					for (int i = 0; i < trackerList.size(); ++i) {
						final int index = i;
						new Thread(new Runnable() {
							public void run() {
								try {
									URL url = new URL(trackerList.get(index).toString());

									// https URLs use HttpsURLConnection and others use
									// HttpURLConnection. Both branches open the response without
									// reading it and then disconnect.
									if ("https".equals(url.getProtocol())) {
										// secure call
										HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

										try {
											BufferedInputStream in = new BufferedInputStream(
                                                    urlConnection.getInputStream());
										} finally {
											urlConnection.disconnect();
										}
									} else {
										// insecure call
										HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

										try {
											BufferedInputStream in = new BufferedInputStream(
                                                    urlConnection.getInputStream());
										} finally {
											urlConnection.disconnect();
										}
									}
								} catch (Exception e) {
									log("thirdpartytrack", "thirdpartytrack fire failed." + e.toString());
								}

							}
						}).start();
					}

				}
			} catch (Exception e3) {
			}

		}

	}

	// Cached by onMeasure from the first positive measurement, so later passes keep the same
	// width.
	private int measuredWidth = 0;

	// Called every second from its timer. Once playback has moved past 0, it hides the spinner. It
	// then fires the 3-second, 25%, 50% and 75% trackers once each, and the 100% tracker from one
	// second before the end. These use codes 2, 4, 5, 6 and 7 plus a timestamp. Exceptions, such
	// as a released player, are swallowed.
	private synchronized void trackerFireHandler() {
		try {
			String message = "current pos: " + player.getCurrentPosition();

			String message1 = "player duration: " + player.getDuration();

			// The multiplication and division are integer maths before conversion to double. A
			// 20000 ms video gives marks of 5000, 10000 and 15000, and 100% fires from 19000. A
			// video shorter than 4 ms gives a zero mark, so no trackers fire.
			double firsttimemark = player.getDuration() * 25 / 100;
			double halftimemark = player.getDuration() * 50 / 100;
			double thirdtimemark = player.getDuration() * 75 / 100;
			double lastvideotimemark = (double)player.getDuration();

			if (player.getCurrentPosition() != 0 && firsttimemark > 0 && halftimemark > 0 && thirdtimemark > 0) {

				if (relativeLayoutProgressSpinnerOverlay.getVisibility() == View.VISIBLE) {

					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							relativeLayoutProgressSpinnerOverlay.setVisibility(View.GONE);
							loadingIsGone = true;

						}
					});

				}

				// 3s
				if (threeSecondTrackerFired == false && (player.getCurrentPosition() >= 3000)) {
					threeSecondTrackerFired = true;

					Date ts = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

					String firedTrackerContent = trimmedActivityTracker + "2/" + dateFormat.format(ts);

					Commons.logAdEvent(firedTrackerContent, "3 Second Activity Tracker");
				}

				// 25%
				if (completion25Fired == false && (player.getCurrentPosition() >= firsttimemark)) {
					completion25Fired = true;

					Date ts = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

					String firedTrackerContent = trimmedActivityTracker + "4/" + dateFormat.format(ts);

					Commons.logAdEvent(firedTrackerContent, "Activity Tracker 25%");

				}

				// 50%
				if (completion50Fired == false && (player.getCurrentPosition() >= halftimemark)) {
					completion50Fired = true;

					Date ts = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

					String firedTrackerContent = trimmedActivityTracker + "5/" + dateFormat.format(ts);

					Commons.logAdEvent(firedTrackerContent, "Activity Tracker 50%");

				}

				// 75%
				if (completion75Fired == false && (player.getCurrentPosition() >= thirdtimemark)) {
					completion75Fired = true;

					Date ts = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

					String firedTrackerContent = trimmedActivityTracker + "6/" + dateFormat.format(ts);

					Commons.logAdEvent(firedTrackerContent, "Activity Tracker 75%");

				}

				// 100%
				if (completion100Fired == false && (player.getCurrentPosition() >= (lastvideotimemark - 1000))) {
					completion100Fired = true;

					Date ts = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

					String firedTrackerContent = trimmedActivityTracker + "7/" + dateFormat.format(ts);

					Commons.logAdEvent(firedTrackerContent, "Activity Tracker 100%");
				}
			}

		} catch (Exception e) {
			String message = "player check error: " + e;
		}
	}

	// Millisecond position restored from preferences in surfaceCreated. periodicPlayerCheck seeks
	// to it, then resets it to 0 once playback runs.
	int stopPosition = 0;
	String seeMoreURL = "";
	String videoLink = "";

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	// Starts the player for the new surface. Every 500 ms on the UI thread, it waits for a nonzero
	// bannerID, then restores the saved position and tracker flags. It clears the stored position
	// and resume values, then cancels itself.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		String Tag = "initial surfaceCreated value:" + bannerID + SHARED_PREFS_FILE_NAME_POSTFIX;

		initMediaPlayer(holder);

		// restore the saved playback state once the banner id is known
		final Timer t = new Timer();
		t.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (bannerID != 0) {
							String Tag = "surfaceCreated:" + bannerID + SHARED_PREFS_FILE_NAME_POSTFIX;

							SharedPreferences sharedPreferences = context.getSharedPreferences(bannerID + SHARED_PREFS_FILE_NAME_POSTFIX, Context.MODE_PRIVATE);
							stopPosition = sharedPreferences.getInt("position", 0);
							sharedPreferences.edit().putInt("resume", 0).apply(); // reset
																				// resume
																				// value!
							sharedPreferences.edit().putInt("position", 0).apply(); // reset
																					// position
																					// tracker!
							completion25Fired = sharedPreferences.getBoolean("completion25", false);
							completion50Fired = sharedPreferences.getBoolean("completion50", false);
							completion75Fired = sharedPreferences.getBoolean("completion75", false);
							completion100Fired = sharedPreferences.getBoolean("completion100", false);
							threeSecondTrackerFired = sharedPreferences.getBoolean("threesecs", false);

							String message = "read position: " + stopPosition;

							String message1 = "read completion25: " + completion25Fired;

							String message2 = "read completion50: " + completion50Fired;

							String message3 = "read completion75: " + completion75Fired;

							String message4 = "read completion100: " + completion100Fired;

							String message5 = "read threesecs: " + threeSecondTrackerFired;

							t.cancel();
						}
					}
				});
			}
		}, 0, 500);
	}

	// Clears PREPARED first so the periodic check stops touching the player. It saves the position
	// and tracker flags under this banner's preferences, then releases the player and stops the
	// progress timer. The position must be read before release.
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {


		PREPARED = false;
		String Tag = "surface save state:" + bannerID + SHARED_PREFS_FILE_NAME_POSTFIX;

		try {

            SharedPreferences sharedPreferences = context.getSharedPreferences(bannerID + SHARED_PREFS_FILE_NAME_POSTFIX, Context.MODE_PRIVATE);
            int position = player.getCurrentPosition();

            sharedPreferences.edit().putInt("resume", 0).apply(); // reset resume value!
            sharedPreferences.edit().putInt("position", position).apply();
            sharedPreferences.edit().putBoolean("completion25", completion25Fired).apply();
            sharedPreferences.edit().putBoolean("completion50", completion50Fired).apply();
            sharedPreferences.edit().putBoolean("completion75", completion75Fired).apply();
            sharedPreferences.edit().putBoolean("completion100", completion100Fired).apply();
            sharedPreferences.edit().putBoolean("threesecs", threeSecondTrackerFired).apply();

            String message = "commited position: " + position;

            String message1 = "commited completion25: " + completion25Fired;

            String message2 = "commited completion50: " + completion50Fired;

            String message3 = "commited completion75: " + completion75Fired;

            String message4 = "commited completion100: " + completion100Fired;

            String message5 = "commited threesecs: " + threeSecondTrackerFired;

		} catch (Exception e) {
			String message = "save state error: " + e;
		}

		try {
			player.release();
			if (trackerTimer != null) {
				trackerTimer.cancel();
			}
		} catch (Exception e) {
			String message = "surface destroyed error caught: " + e;
		}
	}

	// Applies the image loaded by DownloadImage as the background of the replay icon. A null
	// result clears that background.
	private void setImage(Drawable result) {
		replayOverlayImageView.setBackgroundDrawable(result);
	}
}
