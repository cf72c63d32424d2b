/*
 * Shows an ad in a dialog holding a transparent WebView, placed by the banner's alignment string
 * and sized to the banner's aspect ratio. Construction calls init, which builds the layout, loads
 * a local loading page, wires the close button and dismiss handling, and shows the dialog;
 * onAttachedToWindow then sizes the window. Once the loading page finishes, the WebView client
 * loads the pending ClassicBrowser.urlToLoad, and it reports later page loads to onPMAdListener.
 * All instances share the static ad item and the isShown flag, and dismissing destroys the WebView
 * and resets isShown.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransparentBrowser extends ClassicBrowser {

	private ImageButton imgBtnClose; 

	/**
	 * Read to skip aspect-ratio sizing and scaling; the dismiss handler sets it back to false.
	 */
	public  static AtomicBoolean isShown = new AtomicBoolean(false);

	/**
	 * Static, so onAttachedToWindow and getScale use the ad from the most recent init that
	 * received a non-null item.
	 */
	private static CommonXMLHandler.AdRoot mAdItem;

	/**
	 * Returns the WebView initial scale as a percent: the usable height (screen height minus
	 * ceil(25·density) and ceil(2·density)) divided by banner_height, times 100. For example,
	 * density 2 and height 1080 give 1080-50-4 = 1026, and a 500-pixel banner gives 205.
	 */
	private int getScale() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mWinMgr.getDefaultDisplay().getMetrics(displayMetrics);
		double dipActionBarHeight = Math.ceil((25*context.getResources().getDisplayMetrics().density));
		double dipTopMargin = Math.ceil((2*context.getResources().getDisplayMetrics().density));
		int displayHeight = displayMetrics.heightPixels - (int)dipActionBarHeight - (int)dipTopMargin ;
		Double tempRes = new Double(new Double(displayHeight).doubleValue() / new Double(mAdItem.banner.banner_height).doubleValue()) * 100;
		Config.LogDebug("Resize Scale:", String.valueOf(tempRes.intValue()));
		return tempRes.intValue();
	}

	@SuppressLint("NewApi")
	@Override
	public void init(CommonXMLHandler.AdRoot adItem, View.OnClickListener listener) {

		CommonXMLHandler.AdRoot.Banner ad = adItem.banner;

		// The new item replaces the static one only when non-null, so a null keeps the previous ad
		// for sizing.
		if (adItem != null) {
			TransparentBrowser.mAdItem = adItem;
		}

		// A fresh flag for each init, so the first onPageFinished is always treated as the loading
		// page.
		isLoadingDefaultPage = new AtomicBoolean(true);

		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		String corner = "center";
		int x_axis = 0, y_axis = 0;
		
		// Expects "corner,x,y", for example "topright,10,20", which gives right|top gravity, a 20
		// top margin and a 10 right margin. Missing parts or non-numeric offsets fall back to
		// center with zero offsets.
		try {
			String alignment[] = ad.adalignment.split(",");
			corner = alignment[0];
			x_axis = Integer.parseInt(alignment[1]);
			y_axis = Integer.parseInt(alignment[2]);
		} catch (Exception e) {
			Config.LogDebug("TransparentBrowser", "Not valid adalignment format: " + ad.adalignment);
			corner = "center";
			x_axis = 0;
			y_axis = 0;
		}
		Config.LogDebug("TransparentBrowser", "Corner:" + corner + ", offset X:" + x_axis + ", offset Y:" + y_axis);

		RelativeLayout background = new RelativeLayout(context);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		FrameLayout.LayoutParams backgroundLP = new FrameLayout.LayoutParams(display.getWidth(), display.getHeight());


		// A corner name not listed here keeps the default gravity and no margins.
		if (corner.equals("center"))
			backgroundLP.gravity = Gravity.CENTER;
		else if (corner.equals("topleft")) {
			backgroundLP.gravity = Gravity.LEFT | Gravity.TOP;
			backgroundLP.topMargin = y_axis;
			backgroundLP.leftMargin = x_axis;
		} else if (corner.equals("topright")) {
			backgroundLP.gravity = Gravity.RIGHT | Gravity.TOP;
			backgroundLP.topMargin = y_axis;
			backgroundLP.rightMargin = x_axis;
		} else if (corner.equals("bottomleft")) {
			backgroundLP.gravity = Gravity.LEFT | Gravity.BOTTOM;
			backgroundLP.bottomMargin = y_axis;
			backgroundLP.leftMargin = x_axis;
		} else if (corner.equals("bottomright")) {
			backgroundLP.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			backgroundLP.bottomMargin = y_axis;
			backgroundLP.rightMargin = x_axis;
		}

		this.setContentView(background, backgroundLP);
		// Stretches the window to the full screen; onAttachedToWindow later overrides the size.
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Built on the application context rather than the dialog's context.
		webview = new WebView(context.getApplicationContext());
		// Scales to fit the banner only in landscape on first show; otherwise it uses scale 1.
		if (display.getWidth() > display.getHeight() && !isShown.get()) {
			webview.setInitialScale(getScale());
		} else {
			webview.setInitialScale(1);
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		webview.getSettings().setUseWideViewPort(true);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.getSettings().setLoadsImagesAutomatically(true);
		// auto play
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webview.getSettings().setMediaPlaybackRequiresUserGesture(false);

		// The transparent background plus software layering lets the dialog's transparent window
		// show through around the content.
		webview.setBackgroundColor(Color.TRANSPARENT);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			webview.getSettings().setLoadWithOverviewMode(true);
		
		ViewGroup.LayoutParams dialogLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		background.addView(webview, dialogLP);


		// Shown first so that the real URL loads only after this page's onPageFinished.
		LOADING_HTML = "<html><head><meta name = \"viewport\" content = \"width=device-width,height=device-height, initial-scale= 1.0 ,user-scalable=no\"></head><body><div style=\"text-align:center;min-height:300px;position:absolute; top:50%;width:100%\"><br/><br/>"+
				language.NOW_LOADING +
				"</div></body></html>";


		// The overlay is added after the WebView, so it sits on top and takes every tap meant for
		// the page. A click listener therefore replaces direct interaction with the page.
		if (listener != null) {
			// clickable overlay covering the webview
			FrameLayout clickLayer = new FrameLayout(context);
			clickLayer.setClickable(true);

			Config.LogDebug("TransparentBrowser", "EntersetOnClickListener");
			clickLayer.setOnClickListener(listener);
			// The alignment rules below refer to the WebView by id, so it needs one. Its hash code
			// supplies the id.
			webview.setId(webview.hashCode());
			RelativeLayout.LayoutParams clickLayerLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			clickLayerLP.addRule(RelativeLayout.ALIGN_LEFT, webview.getId());
			clickLayerLP.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
			clickLayerLP.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
			clickLayerLP.addRule(RelativeLayout.ALIGN_BOTTOM, webview.getId());
			background.addView(clickLayer, clickLayerLP);
		}

		webview.loadDataWithBaseURL(null, LOADING_HTML,
				"text/html", "utf-8", null);
		webview.getSettings().setCacheMode(
				webview.getSettings().LOAD_NO_CACHE);
		webview.setWebViewClient(new CustomWebViewClient(context,language, adItem,onDialogCreateListener) {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				try {
					Config.LogDebug("TransparentBrowser", "onPageFinished: " + url);
					TransparentBrowser.this.onContentChanged();
					// The first finish is the loading page. It flips the flag and loads urlToLoad
					// once, clearing the static so that no other browser reloads it. Only later
					// finishes count as ad loads.
					if (TransparentBrowser.this.isLoadingDefaultPage.get()) {
						//dismiss loading box only once when the browser open!
						TransparentBrowser.this.isLoadingDefaultPage.set(false);
						if (ClassicBrowser.urlToLoad != null) {
							view.loadUrl(ClassicBrowser.urlToLoad);
							ClassicBrowser.urlToLoad = null;
						}
					} else {
						Config.LogDebug("TransparentBrowser", "onPageFinished");
						
						if (TransparentBrowser.this.onPMAdListener != null) {
							TransparentBrowser.this.onPMAdListener.onAdLoadCompleted();
						}
					}
					// auto play
					view.loadUrl("javascript:(function() { "
							+ "if(document.getElementsByTagName('video')[0] && "
							+ "document.getElementsByTagName('video')[0].attributes['autoplay'])"
							+ "{document.getElementsByTagName('video')[0].play(); }"
							+ "})()");
				}catch (Exception e) {
					Config.LogDebug("TransparentBrowser", "onPageFinished Error");
					e.printStackTrace();
				}
			}
		});

		// Added after the click overlay, so it stays above it and remains tappable.
		// ALIGN_PARENT_RIGHT with default top placement puts it in the top-right corner.
		imgBtnClose = new ImageButton(context);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			imgBtnClose.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "closeButton")));
		} else {
			imgBtnClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		}
		imgBtnClose.setBackgroundDrawable(null);
		imgBtnClose.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams dialogBtnLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		background.addView(imgBtnClose, dialogBtnLP);

		imgBtnClose.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});


		// Frees the WebView on every dismissal, including taps on the close button and back
		// presses. After this, webview is null, so nothing may use it until init runs again.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				webview.onPause();
				webview.destroy();

				webview = null;
				isShown.set(false);

				if (onPMAdListener != null) {
					onPMAdListener.onBrowserClosed();
				}
			}
		});
		// Because the constructors call init, constructing the browser also shows it.
		show();
	}

	@Override
	public void onAttachedToWindow() {
 		super.onAttachedToWindow();
		
		// Starts with no dimming; only banner-fitted sizes set dimAmount to 0.8.
		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		layoutParams.dimAmount = 0.0f;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mWinMgr.getDefaultDisplay().getMetrics(displayMetrics);
		double dipActionBarHeight = Math.ceil((25*context.getResources().getDisplayMetrics().density));
		double dipTopMargin = Math.ceil((2*context.getResources().getDisplayMetrics().density));
		int screenHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels ;

		// size the dialog to the banner's aspect ratio
		if (screenHeight > displayWidth && !isShown.get()) {
			if (mAdItem != null) {
				CommonXMLHandler.AdRoot.Banner ad = mAdItem.banner;
				int height = ad.banner_height;
				int width = ad.banner_width;
				if (width > height) {
					layoutParams.width = displayWidth;
					layoutParams.height = (int) (((float)displayWidth / (float)width) * (float)height);
					layoutParams.dimAmount = 0.8f;
				} else {
					layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
					layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				}
			} else {
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			}
		} else if (displayWidth > screenHeight && !isShown.get()) {
			// In landscape, the height is the screen height minus the status and margin allowances
			// used by getScale. The width follows the banner ratio, so a 480x320 banner at height
			// 1026 gives width 1539.
			int displayHeight = screenHeight - (int)dipActionBarHeight - (int)dipTopMargin ;
			if (mAdItem != null) {
				CommonXMLHandler.AdRoot.Banner ad = mAdItem.banner;
				int height = ad.banner_height;
				int width = ad.banner_width;
				layoutParams.width = (int) ((float)width / (float)height * (float)displayHeight);
				layoutParams.height = displayHeight;
				layoutParams.dimAmount = 0.8f;
			} else {
				layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			}
		} else {
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		this.getWindow().setAttributes(layoutParams);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		//prevent tap outside strongly closed
		this.setCanceledOnTouchOutside(false);
    }
	
	@Override
	public void setCloseButtonVisibility(int visibility) {
		// Not null after construction, because the constructors run init, which creates the
		// button.
		imgBtnClose.setVisibility(visibility);
	}

	public TransparentBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, AdControl.OnDialogCreateListener onDialogCreateListener){
		super(context, language, adItem,  onDialogCreateListener);
		// Assigned before init, because init reads language.NOW_LOADING for the loading page.
		this.language = language;
		init(adItem, null);
	}

	public TransparentBrowser(Context context, Commons.Language language, CommonXMLHandler.AdRoot adItem, View.OnClickListener listener, AdControl.OnDialogCreateListener onDialogCreateListener){
		super(context, language, adItem, listener, onDialogCreateListener);
		this.language = language;
		init(adItem, listener);
	}
}
