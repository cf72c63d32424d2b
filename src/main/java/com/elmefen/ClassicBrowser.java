/*
 * Shows a full-screen dialog holding a WebView, a close button and, when no click listener is
 * passed, a logo in the bottom-right corner. The constructors that take a root call init, which
 * builds the layout, configures the WebView, wires the page-finished and dismiss handlers and then
 * calls show(), so the dialog is already on screen when such a constructor returns. Content is
 * pushed in later through loadUrl or loadDataWithBaseURL, which use webview directly and so need
 * init to have run and dismiss not yet to have happened. Page completion and closing are reported
 * to the OnPMAdListener, which is read at event time, so it may be set after construction.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClassicBrowser extends BaseDialog {

	/**
	 * Static, so it holds the last URL passed to loadUrl by any instance, not just this one.
	 */
	static String urlToLoad = null;
	public WebView webview;
	/**
	 * Built in init from half the display width and the localized loading text; it is not loaded
	 * by this class itself.
	 */
	protected String LOADING_HTML;
	protected AdControl.OnPMAdListener onPMAdListener;
	protected AdControl.AdMobDFPClickListener adMobClickListener;
	/**
	 * init replaces this with a fresh flag set to true, so the first onPageFinished after init is
	 * treated as the placeholder page and produces no load-completed callback.
	 */
	protected AtomicBoolean isLoadingDefaultPage = new AtomicBoolean(false);
	protected LinearLayout btnCloseLayout;
	protected ImageView imageLogo;
	protected String pendingURL = null;
	protected Commons.Language language;
	protected AtomicBoolean hasAuthPopup;
	protected AtomicBoolean requestShowAd = new AtomicBoolean(false);
	/**
	 * Static and shared by all instances; every dismiss clears it.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	protected final CountDownLatch showAdLatch = new CountDownLatch(1);
	
	public void setAdMobDFPClickListener(AdControl.AdMobDFPClickListener listener) {
		this.adMobClickListener = listener;
	}

	public void setOnPMAdListener(AdControl.OnPMAdListener listener) {
		this.onPMAdListener = listener;
	}
	
	boolean pageSourceComplete=false;

	/**
	 * Unlike the other constructors this one does not call init, so the caller must call init
	 * before using the visibility setters or the load methods, since btnCloseLayout, imageLogo and
	 * webview stay null until then.
	 */
	public ClassicBrowser(Context context, Commons.Language language, AdControl.OnDialogCreateListener listener) {
		super(context, listener);
		this.language = language;
	}

	public ClassicBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot root, AdControl.OnDialogCreateListener listener) {
		super(context, listener);
		this.language = language;
		init(root, null, language.SKIP);
	}
	
	public ClassicBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot root, View.OnClickListener listener, String buttonText, AdControl.OnDialogCreateListener dialogListener) {
		super(context, dialogListener);
		this.language = language;
		init(root, listener, buttonText);
	}
	
	public ClassicBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot root, String buttonText, AdControl.OnDialogCreateListener dialogListener) {
		super(context, dialogListener);
		this.language = language;
		init(root, null, buttonText);
	}

	public ClassicBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot root, View.OnClickListener listener, AdControl.OnDialogCreateListener dialogListener) {
		super(context, dialogListener);
		this.language = language;
		init(root, listener, language.SKIP);
	}
	
	/**
	 * Works only after init has created btnCloseLayout.
	 */
	public void setCloseButtonVisibility (int visibility) {
		btnCloseLayout.setVisibility(visibility);
	}
	
	public void setImageLogoVisibility (int visibility) {
		imageLogo.setVisibility(visibility);
	}

	/**
	 * Uses the language's SKIP text as the close button label.
	 */
	public void init(CommonXMLHandler.AdRoot root, View.OnClickListener listener) {
		init(root, listener, language.SKIP);
	}

	/**
	 * Builds and shows the dialog; with a click listener the whole web area becomes one tap
	 * target, otherwise the page can be used normally and the logo is shown.
	 */
	@SuppressLint("NewApi")
	public void init(final CommonXMLHandler.AdRoot root, View.OnClickListener listener, String okString) {
		RelativeLayout container = new RelativeLayout(context);
		isLoadingDefaultPage = new AtomicBoolean(true);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		ViewGroup.MarginLayoutParams mlp;
		ViewGroup.MarginLayoutParams btnParams;
		ViewGroup v;
		// Without a listener the root is a vertical LinearLayout whose weight of 1 lets the web
		// area take all space above the button; with a listener it is a RelativeLayout where the
		// button is pinned to the bottom and drawn over the web view.
		if (listener == null){
			v = new LinearLayout(context);
			((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
			mlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			((LinearLayout.LayoutParams)mlp).weight = 1f;
			btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			v = new RelativeLayout(context);
			mlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			btnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((RelativeLayout.LayoutParams)btnParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The root's minimum size is the full display, so the dialog fills the screen even before
		// content loads.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		v.setMinimumWidth(display.getWidth());
		v.setMinimumHeight(display.getHeight());
		
		ClassicBrowser.this.setContentView(v, params);
		ClassicBrowser.this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Remote WebView debugging is switched on only for debuggable apps on API 19 and above.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// The application context is used so the WebView does not hold a reference to the dialog's
		// context.
		webview = new WebView(context.getApplicationContext());
		Config.LogDebug("ClassicBrowser", "init classic browser");
		webview.setInitialScale(0);
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setLoadsImagesAutomatically(true);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			webview.getSettings().setLoadWithOverviewMode(true);

		// The min-width is half the display width, so on a 1080-pixel-wide display the loading box
		// is at least 540px wide and centred vertically by top:50%.
		LOADING_HTML = "<html><head><meta name = \"viewport\" content = \"width=device-width,height=device-height, initial-scale= 1.0 ,user-scalable=no\"></head><body><div style=\"text-align:center;min-width:" 
				+ display.getWidth()/2
				+ "px;min-height:300px;position:absolute; top:50%;width:100%\"><br/><br/>"
				+ language.NOW_LOADING
				+ "</div></body></html>";
		// A transparent, clickable FrameLayout is laid over the web view so taps go to the
		// listener instead of the page.
		if(listener != null){
			v.addView(webview, mlp);
			// Clickable overlay covering the web view that forwards taps to the listener
			FrameLayout enterTransparentContainer = new FrameLayout(context);
			enterTransparentContainer.setClickable(true);
			Config.LogDebug("ClassicBrowser", "EnterSetOnClickListener");
			enterTransparentContainer.setOnClickListener(listener);
			// An id is required for the RelativeLayout alignment rules below to reference the web
			// view; its hash code is used as that id.
			webview.setId(webview.hashCode());
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			rlp.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			rlp.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());			
			rlp.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			rlp.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
			v.addView(enterTransparentContainer, rlp);
		} else {
			// The container is attached to the root only in this branch, so the logo added to it
			// later is only displayed when there is no click listener.
			container.addView(webview, mlp);
			v.addView(container, mlp);
		}

		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Handles page completion: the first finish after init only clears the placeholder flag,
		// and every later one reports onAdLoadCompleted, e.g. placeholder finishes (no callback),
		// then the ad finishes (callback).
		webview.setWebViewClient(new CustomWebViewClient(context, language, root, onDialogCreateListener) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try{
				Config.LogDebug("ClassicBrowser", "onPageFinished: " + url);				
				ClassicBrowser.this.onContentChanged();
				if (isLoadingDefaultPage.get()) {
					isLoadingDefaultPage.set(false);
				} else {
					Config.LogDebug("ClassicBrowser", "onPageFinished");
					if (onPMAdListener != null) {
						onPMAdListener.onAdLoadCompleted();
					}
				}
				// Starts playing the page's first video element if it carries an autoplay
				// attribute, because the page's own autoplay may not start on its own.
				webview.loadUrl("javascript:(function() { if(document.getElementsByTagName('video')[0] && document.getElementsByTagName('video')[0].attributes['autoplay']){document.getElementsByTagName('video')[0].play(); }})()");

				}catch(Exception e){
					Config.LogDebug("ClassicBrowser", "onPageFinished Error");
					e.printStackTrace();
				}
			}
		});
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.setWebChromeClient(new CustomWebChromeClient(context));
				
		
		// The close button dismisses the dialog; its label is the okString passed to init.
		btnCloseLayout = new LinearLayout(context);
		Button btnClose = new Button(context);
		btnClose.setText(okString);
		
		btnCloseLayout.addView(btnClose, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		btnCloseLayout.setBackgroundResource(android.R.color.background_light);
		v.addView(btnCloseLayout,btnParams);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		imageLogo = new ImageView(context);
		// The logo is decoded from a stored Base64 image and anchored to the bottom-right of the
		// container, only on API 8 and above.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			imageLogo.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "mobileLogo")));
			mlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((RelativeLayout.LayoutParams) mlp).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) mlp).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			container.addView(imageLogo, mlp);
		}
		// Dismissing pauses and destroys the WebView and nulls the field, so any load call made
		// after dismissal fails on the null webview.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				webview.onPause();
				webview.destroy();
				webview = null;
				isShown.set(false);
				if (onPMAdListener != null)
					onPMAdListener.onBrowserClosed();
			}

		});
		
		show();
	}

	/**
	 * Also records the URL in the static urlToLoad before loading it.
	 */
	protected void loadUrl(String url) {
		Config.LogDebug("ClassicBrowser", "Loading URL:" + url);
		urlToLoad = url;
		webview.loadUrl(url);
	}

	/**
	 * Loads HTML text as UTF-8, with relative links resolved against baseURL and no history URL.
	 */
	protected void loadDataWithBaseURL(String baseURL, String content) {
		webview.loadDataWithBaseURL(baseURL, content, "text/html", "utf-8", null);
	}

	/**
	 * Same as the two-argument form with a null base URL, so relative links in the content have no
	 * base to resolve against.
	 */
	protected void loadDataWithBaseURL(String content) {
		webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}

}
