/*
 * Robolectric tests of the calls that open screens or report to Unity. Each test calls one plugin
 * entry point as the game would, takes the Intent the plain game activity started, and runs
 * DorlaViaForumActivity with it. That shows the exact url and headers its WebView loaded. The
 * plugin's settings are static, so setUp restores them before every test, and it clears the help
 * values so one test's entries cannot leak into the next.
 */
package com.dorlavia.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DorlaViaPluginTest {
	/**
	 * The query every forum url gets from setUp's values: uuid u1, nickname n1 and version 7. The
	 * tests compare urls exactly, so its order matters.
	 */
	private static final String PARAMS = "mode=inapp&uuid=u1&nickname=n1&version=7&platform=AOS";
	private Activity game;

	@Before
	public void setUp() {
		// A plain activity plays the game; the plugin reads UnityPlayer.currentActivity, so this
		// must be set before any call.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		// _helpOptional is static and would otherwise keep values added by earlier tests.
		DorlaViaPlugin._helpOptional.clear();
		DorlaViaPlugin.setGameID("g1");
		DorlaViaPlugin.setServiceKey("sk");
		DorlaViaPlugin.setSecretKey("secret");
		DorlaViaPlugin.setGameUUID("u1");
		DorlaViaPlugin.setGameNickname("n1");
		DorlaViaPlugin.setAccessToken("t1");
		DorlaViaPlugin.setVersionCode(7);
	}

	/** Runs the forum screen that the game started, checks its url, mode and token, and returns its WebView. */
	private ShadowWebView openedScreen(String url, String mode) {
		// getNextStartedActivity removes the Intent it returns and gives null when nothing was
		// started, so each call sees the next screen.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(DorlaViaForumActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
		assertEquals(mode, intent.getStringExtra("mode"));
		// setup runs onCreate, which builds the WebView and loads the url.
		DorlaViaForumActivity screen = Robolectric.buildActivity(DorlaViaForumActivity.class, intent).setup().get();
		ShadowWebView webView = shadowOf((WebView) shadowOf(screen).getContentView());
		// The token here is t1, set in setUp.
		assertEquals("Bearer t1", webView.getLastAdditionalHttpHeaders().get("Authorization"));
		return webView;
	}

	@Test
	public void openForumShowsTheGamesForumPage() {
		DorlaViaPlugin.OpenForum();
		String url = "https://forum.dorlavia.com/g1?" + PARAMS;
		// OpenForum's base has no query, so the parameters follow a ?.
		assertEquals(url, openedScreen(url, "page").getLastLoadedUrl());
	}

	@Test
	public void openForumViewJoinsTheParametersToTheGivenUrl() {
		DorlaViaPlugin.OpenForumView("https://forum.dorlavia.com/g1/notice?id=5");
		// A url that already has a query gets & before the parameters; the next call shows that
		// one without a query gets ?.
		String url = "https://forum.dorlavia.com/g1/notice?id=5&" + PARAMS;
		assertEquals(url, openedScreen(url, "page").getLastLoadedUrl());
		DorlaViaPlugin.OpenForumView("https://forum.dorlavia.com/g1/notice");
		url = "https://forum.dorlavia.com/g1/notice?" + PARAMS;
		assertEquals(url, openedScreen(url, "page").getLastLoadedUrl());
	}

	@Test
	public void openHelpAddsTheHelpValuesAndTheDeviceInfo() throws Exception {
		DorlaViaPlugin.setHelpOptional("server", "Asia 1");
		DorlaViaPlugin.OpenHelp();
		String url = "https://forum.dorlavia.com/g1/help/inquiry_new?" + PARAMS;
		String loaded = openedScreen(url, "help").getLastLoadedUrl();
		// The help values come right after the common query, already encoded, so Asia 1 appears as
		// Asia+1.
		assertTrue(loaded, loaded.startsWith(url + "&server=Asia+1&"));
		// Build.MODEL is encoded the same way the screen does, so the check holds for whatever
		// model Robolectric reports.
		assertTrue(loaded, loaded.contains("&phoneModel=" + java.net.URLEncoder.encode(Build.MODEL, "UTF-8")));
		assertTrue(loaded, loaded.endsWith("&phoneVersionSDK=" + Build.VERSION.SDK_INT));
	}

	@Test
	public void openScreenshotSavesTheImageAndGivesItToThePostPage() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Any non-empty JPEG will do, and a blank 8x8 bitmap keeps it small.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		DorlaViaPlugin.OpenScreenshot(jpeg.toByteArray());
		// OpenScreenshot writes to the same fixed name that the post screen gives its file
		// chooser.
		File saved = new File(Environment.getExternalStorageDirectory(), "pn_screenshot.jpg");
		assertTrue(saved.length() > 0);
		ShadowWebView webView = openedScreen("https://forum.dorlavia.com/g1/forum/thread_new?" + PARAMS, "post");
		AtomicReference<Uri[]> chosen = new AtomicReference<>();
		// The view and params are passed as null because post mode ignores them; chosen::set acts
		// as the callback.
		webView.getWebChromeClient().onShowFileChooser(null, chosen::set, null);
		assertEquals(Uri.fromFile(saved), chosen.get()[0]);
	}

	@Test
	public void advertisingIdGoesToUnity() throws Exception {
		DorlaViaPlugin.AdvertisingID();
		// The id is the same on every call within a process, so it matches what AdvertisingID
		// sent.
		String id = AdvertisingIdClient.getAdvertisingIdInfo(game).getId();
		// The Unity log holds each message as object.method(message).
		assertEquals("DorlaVia.OnADIDReceive(" + id + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void aMissingSettingIsLoggedAndNothingStarts() {
		// With no token, OpenForum stops before starting a screen and logs which setting is
		// missing.
		DorlaViaPlugin.setAccessToken(null);
		DorlaViaPlugin.OpenForum();
		assertEquals("Set Access Token", ShadowLog.getLogsForTag(DorlaViaPlugin.TAG).get(0).msg);
		// A null result proves no screen was started.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void withoutANetworkItIsLoggedAndNothingStarts() {
		// With no active network, Util.isInternetState returns false.
		shadowOf((ConnectivityManager) game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		DorlaViaPlugin.OpenHelp();
		// OpenHelp logs instead of throwing to the game.
		assertEquals("Please check your internet connection", ShadowLog.getLogsForTag(DorlaViaPlugin.TAG).get(0).msg);
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
