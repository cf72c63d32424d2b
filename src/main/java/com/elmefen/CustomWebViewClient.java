/*
 * Intercepts link navigation inside an ad's WebView and turns ad-specific URL schemes into
 * actions. Each URL first has its %25NAME%25 macros filled with the advertising ID, its hashes, a
 * timestamp and the opt-out flag. Optional pmactlog and pmclicktrack: prefixes then set a click
 * tracker and are stripped. The remaining URL is tested against the third-party prefix, a fixed
 * list of schemes and file endings, and most matches go to Commons.onAdClick as an AdRoot record
 * whose expended_content type says how to open it. Voice, inline video and selfie commands go to
 * the optional listener, and unmatched URLs still report a click before being loaded or left to
 * the WebView.
 */
package com.elmefen;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWebViewClient extends WebViewClient  {

	private Context context;
	private Commons.Language language;
	private AdControl.OnDialogCreateListener onDialogCreateListener;
	private OnUnHandlePMCommandListener onUnHandlePMCommandListener = null;
	/**
	 * Replaced by the constructor argument; its tracker must be non-null because
	 * shouldOverrideUrlLoading reads its URLs on every call.
	 */
	private CommonXMLHandler.AdRoot adItem = new CommonXMLHandler.AdRoot();

	public CustomWebViewClient (Context context,Commons.Language language,com.elmefen.CommonXMLHandler.AdRoot adItem,
			AdControl.OnDialogCreateListener onDialogCreateListener)
	{
		this.adItem = adItem;
		this.context = context;
		this.language = language;
		this.onDialogCreateListener = onDialogCreateListener;
	}	

	/**
	 * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex characters,
	 * or the input itself if any exception is thrown.
	 */
	private String md5Hash(String value) {

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");

			md.update(value.getBytes());
			byte[] digestBytes = md.digest();
			int len = digestBytes.length;

			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < len; i++) {
				sb.append(String.format("%02x", digestBytes[i] & 0xff));

			}

			return sb.toString();
		} catch (Exception e) {

		}
		return value;
	}

	/**
	 * Same contract as md5Hash but with SHA-1, giving 40 hex characters.
	 */
	private String sha1Hash(String value) {

		MessageDigest msdDigest;
		StringBuffer sb = new StringBuffer();
		try {
			msdDigest = MessageDigest.getInstance("SHA1");
			msdDigest.update(value.getBytes(), 0, value.getBytes().length);

			byte[] bytes = msdDigest.digest();

			for (int i = 0; i < bytes.length; i++) {

				// Adding 0x100 and dropping the first digit pads each byte to two digits: 0x0a
				// becomes "10a", then "0a".
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
						.substring(1));

			}
			return sb.toString();

		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Reads the advertising ID and limit-ad-tracking flag through a fresh CommonXMLHandler, so
	 * getADID must run before the flag is read.
	 */
	protected String adIDReplacementMacro(Context context, String oriStr) {

		CommonXMLHandler xmlHandler = new CommonXMLHandler();

		String deviceID = xmlHandler.getADID(context);

		final boolean optOut = xmlHandler.isLimitAdTrackingEnabled;

		long unixTime = System.currentTimeMillis() / 1000L;
		final long ts = unixTime;
		final String AID = deviceID;

		// The AID and DEVICE_ID groups carry the same values; TS_CLIENT is whole seconds since the
		// epoch.
		Map<String, String> adIDMacroMap = new HashMap<String, String>() {
			{  
				put("AID", AID);  
				put("AID_SHA1", sha1Hash(AID));
				put("AID_MD5", md5Hash(AID));
				put("TS_CLIENT", ts + "");
				put("OPT_OUT", optOut + "");
				put("DEVICE_ID", AID);
				put("DEVICE_ID_SHA1", sha1Hash(AID));
				put("DEVICE_ID_MD5", md5Hash(AID));	             
			}
		};

		StringBuffer sb = new StringBuffer(); 

		try {
			// Macros are URL-encoded as %25NAME%25
			Pattern pattern = Pattern.compile("%25(.+?)%25");

			Matcher m = pattern.matcher(oriStr);

			while(m.find())
			{
				String innerValue = null;

				innerValue = adIDMacroMap.get(m.group(1));

				// An unknown macro name is skipped, so the next appendReplacement or appendTail
				// copies it through unchanged: "%25AID%25/%25FOO%25" becomes "<adid>/%25FOO%25".
				if(innerValue != null)
				{
					m.appendReplacement(sb, innerValue);	
				}
			}
			m.appendTail(sb);

		} catch (Exception e) {
		}

		return sb.toString();
	}

	public void setOnUnHandlePMCommandListener(OnUnHandlePMCommandListener onUnHandlePMCommandListener)
	{
		this.onUnHandlePMCommandListener = onUnHandlePMCommandListener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Macros are filled before any prefix test, so every later comparison sees the substituted
		// URL.
		url = adIDReplacementMacro(context,url);

		// With no third-party URL configured, the sentinel "NA" is compared instead, so only URLs
		// starting with "NA" reach that branch.
		String thirdParty = "NA";

		if(adItem.tracker.thirdparty_url != null && !adItem.tracker.thirdparty_url.equals(""))
		{
			thirdParty = adItem.tracker.thirdparty_url;    			
		}

		boolean needToLoadUrl = false ;

		Config.LogDebug("CustomWebViewClient", "shouldOverrideUrlLoading: "+ url);
		// A new record is built per navigation; only its tracker and expended_content are filled,
		// from adItem and the URL.
		CommonXMLHandler.AdRoot adRecord = new CommonXMLHandler.AdRoot();
		adRecord.tracker = new CommonXMLHandler.AdRoot.a();
		adRecord.expended_content = new CommonXMLHandler.AdRoot.ExpendedContent();

		if(url.startsWith("pm"))
		{

		}
		else if(url.startsWith(thirdParty))
		{

		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		int activity_id = 0 ;

		// An activity marker like "pmactlog42:pmpopexternal:x" yields id 42, a click tracker of
		// activity_tracker_url + "42/" + a yyyyMMddHHmmss stamp, and leaves "pmpopexternal:x".
		if(url.matches("(.*)(pmactlog)(\\d+)(:)(.*)"))
		{
			activity_id = Integer.parseInt(url.replaceAll("(.*)(pmactlog)(\\d+)(:)(.*)", "$3"));
			adRecord.tracker.click_tracker_url = adItem.tracker.activity_tracker_url + activity_id +"/"+ sdf.format(new Date());
			needToLoadUrl = true;
			url = url.replaceAll("(pmactlog)(\\d+)(:)", "");
		}

		if(url.indexOf("pmclicktrack:") > -1)
		{
			// A tracker already set by the activity marker keeps it, and adItem's click tracker is
			// logged at once instead of being passed on.
			if(adRecord.tracker.click_tracker_url != null)
			{
				Commons.logAdEvent(adItem.tracker.click_tracker_url, "Click Tracker");
			}
			else
			{
				adRecord.tracker.click_tracker_url = adItem.tracker.click_tracker_url;
			}
			needToLoadUrl = true;
			url = url.replaceAll("pmclicktrack:", "");
		}

		// Only the pmappstore: prefix is removed here; every branch below tests this stripped
		// copy.
		String urlForHandle = url.replaceAll("pmappstore:", "");

		if(urlForHandle.startsWith(thirdParty))
		{
			adRecord.expended_content.expended_content_type = "internal";
			adRecord.expended_content.expended_content_url = urlForHandle;
			// Third-party links are opened with an empty click tracker, so this path reports no
			// click URL.
			adRecord.tracker.click_tracker_url = "";  			

			if(onDialogCreateListener != null)
			{
				Commons.onAdClick(context.getApplicationContext(), adRecord, language, null, onDialogCreateListener);
			}
			return true;
		}
		else if(urlForHandle.startsWith("pmvoiceclick:"))
		{
			if(this.onUnHandlePMCommandListener != null)
			{
				this.onUnHandlePMCommandListener.onUnHandlePMCommand(urlForHandle,language);
			}
			return true;   			
		}
		else if(urlForHandle.startsWith("pminlinevideo:"))
		{
			if(this.onUnHandlePMCommandListener != null)
			{
				this.onUnHandlePMCommandListener.onUnHandlePMCommand(urlForHandle,language);
			}
			return true;   			
		}
		else if(urlForHandle.startsWith("pmselfie:"))
		{
			if(this.onUnHandlePMCommandListener != null)
			{
				this.onUnHandlePMCommandListener.onUnHandlePMCommand(urlForHandle,language);
			}
			return true;   			
		}
		else if(urlForHandle.startsWith("pmpopinternal:"))
		{
			String uri = urlForHandle.replaceAll("pmpopinternal:", "");
			adRecord.expended_content.expended_content_type = "internal";
			// Unlike the other onAdClick calls, this one passes the original context rather than
			// the application context.
			adRecord.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(),uri);
			if(onDialogCreateListener != null)
			{
				Commons.onAdClick(context, adRecord, language, null, onDialogCreateListener);
			}
			return true;
		}
		else if (urlForHandle.startsWith("market://") || urlForHandle.startsWith("pmpopexternal:")) {

			String uri = urlForHandle.replaceAll("pmpopexternal:", "");
			adRecord.expended_content.expended_content_type = "external";
			adRecord.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(),uri);

			if(onDialogCreateListener != null)
			{
				Commons.onAdClick(context.getApplicationContext(), adRecord, language, null, onDialogCreateListener);
			}
			return true;

		}
		else if (urlForHandle.startsWith("pmcall:") || urlForHandle.startsWith("tel:")) {

			adRecord.expended_content.expended_content_type = "phonelink";
			adRecord.expended_content.expended_content_url = urlForHandle.replaceAll("pmcall:", "");

			// "pmcall:555" becomes "tel:555"; a URL already holding "tel:" is left as it is.
			if(adRecord.expended_content.expended_content_url.indexOf("tel:") > -1 )
			{
				adRecord.expended_content.expended_content_url = adRecord.expended_content.expended_content_url;
			}
			else
			{
				adRecord.expended_content.expended_content_url = "tel:" + adRecord.expended_content.expended_content_url;
			}
			if(onDialogCreateListener != null)
			{
				Commons.onAdClick(context.getApplicationContext(), adRecord, language, null, onDialogCreateListener);
			}
			return true;

		}
		else if(urlForHandle.startsWith("mailto:"))
		{
			// Email links skip onAdClick and start an email intent directly; NEW_TASK is needed
			// when context is not an Activity.
			MailTo mailTo = MailTo.parse(urlForHandle);
			Intent i = Commons.newEmailIntent(context, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
			context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}

		else if(urlForHandle.endsWith(".mp3"))
		{
			adRecord.expended_content.expended_content_type = "audio";
			adRecord.expended_content.expended_content_url = updatePreCacheURL(view.getUrl(), urlForHandle);

			if(onDialogCreateListener != null)
			{
				Commons.onAdClick(context.getApplicationContext(), adRecord, language, null, onDialogCreateListener );
			}
			return true;
		}
		else if(urlForHandle.endsWith(".mp4") || urlForHandle.endsWith(".3gp"))
		{
			String mediaURL = updatePreCacheURL(view.getUrl(), urlForHandle);
			if(mediaURL.startsWith("file://"))
			{
				adRecord.expended_content.expended_content_type = "media";
				adRecord.expended_content.expended_content_url = mediaURL;
				if(onDialogCreateListener != null)
				{
					Commons.onAdClick(context.getApplicationContext(), adRecord, language, null, onDialogCreateListener );
				}
				return true;
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(mediaURL), "video/*");
				view.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			}
		}

		// Any other URL still reports a click with an empty content type, carrying any click
		// tracker set above.
		adRecord.expended_content.expended_content_type = "";  			
		adRecord.expended_content.expended_content_url = "";

		if(onDialogCreateListener != null)
			Commons.onAdClick(context.getApplicationContext(), adRecord, language, null, onDialogCreateListener); 

		// Only a URL that had tracking prefixes is reloaded in its stripped form; otherwise
		// returning false lets the WebView load the URL it was given.
		if(needToLoadUrl)
		{
			view.loadUrl(urlForHandle);
			return true;
		}


		return false;
	}

	/**
	 * Returns preCacheURL unchanged; baseURL is not read.
	 */
	private String updatePreCacheURL(String baseURL,String preCacheURL)
	{
		String url = null;

		url = preCacheURL;
		return url;
	}

	public interface OnUnHandlePMCommandListener
	{
		public void onUnHandlePMCommand(String command, Commons.Language language);
	}
}
