/*
 * Builds a JavaScript-enabled WebView as the whole screen and takes the url, mode and token from
 * the starting Intent. It changes either the url or the file chooser by mode, then loads the url
 * with an Authorization header. The activity keeps no fields, so everything it shows comes from
 * that one Intent.
 */
package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * The in-game web screen that DorlaViaForum starts: shows the extra "url" with the player's
 * access token. Mode "help" adds the help values and the device info to the url; mode "post"
 * answers the page's file chooser with the screenshot that OpenScreenshot saved.
 */
public class DorlaViaForumActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String mode = intent.getStringExtra("mode");

		// The WebView is made in code and set as the content view, which is how the tests reach it
		// through getContentView.
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		// The mode extra must be present, since a switch on a null String throws
		// NullPointerException. Any mode other than post or help, such as page, loads the url as
		// given.
		switch (mode) {
		case "post":
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
						FileChooserParams fileChooserParams) {
					// The page's accept types and multiple-choice flag are ignored, so every
					// chooser request gets this one fixed file under external storage.
					File screenshot = new File(Environment.getExternalStorageDirectory(), "pn_screenshot.jpg");
					filePathCallback.onReceiveValue(new Uri[] { Uri.fromFile(screenshot) });
					// Returning true tells WebView that this client owns the chooser, and the
					// callback is answered at once.
					return true;
				}
			});
			break;
		case "help":
			try {
				// The help values come URL-encoded from setHelpOptional; the device info is
				// encoded here.
				StringBuilder query = new StringBuilder(url);
				// Each key in this list names another string extra that holds its value. The list
				// must be present, because iterating a null list throws.
				ArrayList<String> keys = intent.getStringArrayListExtra("helpOptionalKey");
				for (String key : keys) {
					// Values are appended untouched, so a help value of Asia 1 must already be
					// Asia+1, giving &server=Asia+1.
					query.append('&').append(key).append('=').append(intent.getStringExtra(key));
				}
				for (String key : new String[] { "phoneNetworkCountryISO", "phoneBrand", "phoneModel", "phoneVersionRelease" }) {
					// String.valueOf turns a missing extra into the text null rather than failing
					// the encoder.
					query.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(intent.getStringExtra(key)), "UTF-8"));
				}
				// An absent extra gives 0, and this pair is always last, so the url ends with, for
				// example, &phoneVersionSDK=28.
				query.append("&phoneVersionSDK=").append(intent.getIntExtra("phoneVersionSDK", 0));
				url = query.toString();
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported, so this is not expected to run; if it did, url would
				// keep the extra's value without any help values.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

		HashMap<String, String> headers = new HashMap<String, String>();
		// String.format writes a missing token as the text null, so the header is still sent as
		// Bearer null.
		headers.put("Authorization", String.format("Bearer %s", intent.getStringExtra("accessToken")));
		webView.loadUrl(url, headers);
	}
}
