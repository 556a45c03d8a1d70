/*
 * Starts a local echo server on a free port and sets its address as the API base before any
 * request is made. Screen calls are shown by running each started Intent through
 * DorlaViaForumActivity. Request calls print the server's echo of what it received. The run has no
 * assertions, so only a thrown exception makes it fail.
 */
package com.dorlavia.unity.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.dorlavia.stub.PlatformApiServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/*
 * The example: does Unity's part under Robolectric, then calls each job once as the game's C#
 * does and prints what came back. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// Port 0 lets the system choose a free port, and url() then reports the real one.
		PlatformApiServer server = new PlatformApiServer(0);
		// This must come before the first use of DorlaViaConfigure, which reads the property only
		// once.
		System.setProperty("dorlavia.api.url", server.url());
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The plugin starts its screens from this activity.
		UnityPlayer.currentActivity = game;

		DorlaViaPlugin.setGameID("1001");
		DorlaViaPlugin.setServiceKey("service-key");
		DorlaViaPlugin.setSecretKey("secret-key");
		DorlaViaPlugin.setGameUUID("player-42");
		DorlaViaPlugin.setGameNickname("Kim");
		DorlaViaPlugin.setAccessToken("token-abc");
		DorlaViaPlugin.setVersionCode(7);
		DorlaViaPlugin.setHelpOptional("server", "Asia 1");

		DorlaViaPlugin.AdvertisingID();
		// Prints a line such as DorlaVia.OnADIDReceive(id), read back from the Unity log tag.
		System.out.println("Unity got: " + ShadowLog.getLogsForTag("Unity").get(0).msg);
		DorlaViaPlugin.OpenForum();
		// Each Open call starts one screen, and printForum takes that Intent right away, so the
		// printed screens follow the calls in order.
		printForum(game);
		DorlaViaPlugin.OpenForumView("https://forum.dorlavia.com/1001/notice?id=5");
		printForum(game);
		DorlaViaPlugin.OpenHelp();
		printForum(game);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		DorlaViaPlugin.OpenScreenshot(jpeg.toByteArray());
		printForum(game);

		print("account init", new DorlaViaAccount("player-42", "Kim", 7).init());
		// adid returns nothing, so its request is read afterwards from the server's list.
		new DorlaViaAccount("player-42", "Kim", 7).adid();
		// Waits up to 500 rounds of 10 ms, about 5 s, while the list holds only one entry. Idling
		// the main looper lets any work posted there run.
		for (int i = 0; i < 500 && server.received().size() == 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the wait ran out, get(1) throws IndexOutOfBoundsException.
		print("account adid (as received)", server.received().get(1));
		print("coupon", new DorlaViaCoupon("token-abc", "player-42", "Kim", 7).Check("WELCOME2026"));
		DorlaViaPostbox postbox = new DorlaViaPostbox("token-abc", "player-42", "Kim", 7);
		print("postbox items", postbox.Item());
		print("postbox item use", postbox.ItemUse("item-9"));
		// The cast is needed because an int literal is not narrowed to a short parameter in a
		// method call.
		print("postbox item send", postbox.ItemSend("gold", 100, (short) 7, "Thanks!"));
		print("postbox friend item send", postbox.FriendItemSend("player-77", "gold", 50, (short) 3, "Gift"));
		print("receipt", new DorlaViaReceipt("token-abc", "player-42", "Kim", 7)
				.verificationAOS("gem_pack_1", "{\"orderId\":\"GPA.1\"}", "c2lnbmF0dXJl", "gem_pack_1"));
		// Stops the server at once; this is not reached if an earlier call throws.
		server.stop();
	}

	private static void printForum(Activity game) {
		// The Intent is null, and the next line throws, if the previous call started no screen.
		Intent intent = shadowOf(game).getNextStartedActivity();
		System.out.println("forum screen, mode " + intent.getStringExtra("mode") + ": " + intent.getStringExtra("url"));
		DorlaViaForumActivity screen = Robolectric.buildActivity(DorlaViaForumActivity.class, intent).setup().get();
		System.out.println("  it loads: " + shadowOf((WebView) shadowOf(screen).getContentView()).getLastLoadedUrl());
	}

	private static void print(String job, String answer) {
		// trim drops the echo's trailing newline, and the indent keeps every field under its job
		// name; a null answer throws here.
		System.out.println(job + ":\n  " + answer.trim().replace("\n", "\n  "));
	}
}
