/*
 * Checks each platform request class against one local echo server shared by the whole class. The
 * server answers with name=value lines for method, path, bearer header and parameters, which
 * answer turns into a map to assert on. The API base is set before any request runs, and setUp
 * restores the game id and keys before each test. Signed requests are checked by recomputing the
 * HMAC-SHA256 with the secret set in setUp.
 */
package com.dorlavia.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorlavia.stub.PlatformApiServer;
import com.dorlavia.unity.plugin.common.ThreadController;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformRequestsTest {
	/**
	 * The server is shared by all tests, so tests compare received() sizes before and after a call
	 * instead of relying on absolute counts.
	 */
	private static PlatformApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port.
		server = new PlatformApiServer(0);
		System.setProperty("dorlavia.api.url", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Each test gets a fresh activity, which adid also uses to read the advertising id.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		DorlaViaPlugin.setGameID("g1");
		DorlaViaPlugin.setServiceKey("sk");
		DorlaViaPlugin.setSecretKey("secret");
	}

	/** The stand-in's answer as a map, after checking the method, path and bearer token. */
	private static Map<String, String> answer(String result, String method, String path, String token) {
		Map<String, String> fields = new HashMap<>();
		for (String line : result.split("\n")) {
			int equals = line.indexOf('=');
			// The split is at the first =, so values that contain =, such as a Base64 hash ending
			// in =, stay whole.
			fields.put(line.substring(0, equals), line.substring(equals + 1));
		}
		assertEquals(method, fields.get("method"));
		assertEquals(path, fields.get("path"));
		// The server writes a missing header as the text null, so a null token expects that text.
		assertEquals(token == null ? "null" : "Bearer " + token, fields.get("Authorization"));
		return fields;
	}

	/** Checks the hash sent against the HMAC-SHA256 of the fields named, then the ts (seconds, now) that was sent. */
	private static void assertSigned(Map<String, String> fields, String hash, String... message) throws Exception {
		// ts must be in seconds and within a minute of now.
		assertTrue(Math.abs(Long.parseLong(fields.get("ts")) - System.currentTimeMillis() / 1000) < 60);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// The signed text is the named fields with no separator, then ts, for example sk, g1, u1
		// and ts 1000 give skg1u11000.
		String text = String.join("", message) + fields.get("ts");
		// java.util.Base64's basic encoder adds no line breaks, so it matches the plugin's NO_WRAP
		// output.
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))), hash);
	}

	@Test
	public void accountInitSendsTheGameAndThePlayer() {
		// init sends no bearer token, so the header echoes as null.
		Map<String, String> fields = answer(new DorlaViaAccount("u1", "n1", 7).init(), "GET", "/access/init", null);
		assertEquals("g1", fields.get("id"));
		assertEquals("sk", fields.get("service_key"));
		assertEquals("u1", fields.get("uuid"));
		// The version 7 given to the constructor comes back as text.
		assertEquals("7", fields.get("version"));
		assertEquals("AOS", fields.get("platform"));
	}

	@Test
	public void accountAdidPostsTheAdvertisingIdInTheBackground() throws Exception {
		int before = server.received().size();
		// While another thread holds the stand-in's list, the stand-in cannot answer the POST.
		Thread holder = new Thread(() -> {
			synchronized (server.received()) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		});
		holder.start();
		// The two-argument constructor passes no version.
		new DorlaViaAccount("u1", "n1").adid();
		long longestIdle = 0;
		// Keeps going until the holder has released the list and the POST's echo has arrived, up
		// to about 5 s.
		for (int i = 0; i < 500 && (holder.isAlive() || server.received().size() == before); i++) {
			Thread.sleep(10);
			// Times each idle of the main looper; if the POST ran on the main thread, one idle
			// would wait out the 2 s hold.
			long start = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idle();
			longestIdle = Math.max(longestIdle, System.nanoTime() - start);
		}
		// The limit is 1 s in nanoseconds, well below the 2 s hold.
		assertTrue("the main thread waited for the POST", longestIdle < 1000000000L);
		// get(before) is this test's echo, the first entry added after the count taken above.
		Map<String, String> fields = answer(server.received().get(before), "POST", "/access/adid", null);
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity).getId(), fields.get("adid"));
		assertEquals("g1", fields.get("id"));
		assertEquals("sk", fields.get("service_key"));
		assertEquals("u1", fields.get("uuid"));
		assertEquals("n1", fields.get("nickname"));
	}

	@Test
	public void couponCheckSendsTheCodeSignedAndUrlEncoded() throws Exception {
		// The code C 1 has a space, so it checks that encoding in the form and decoding on the
		// server give back C 1.
		Map<String, String> fields = answer(new DorlaViaCoupon("t1", "u1", "n1", 7).Check("C 1"), "POST", "/coupon/use", "t1");
		assertEquals("C 1", fields.get("code"));
		assertEquals("n1", fields.get("nickname"));
		assertEquals("7", fields.get("version"));
		// The coupon hash still arrives percent-encoded after the server's single decode, so it is
		// decoded once more before comparing; other requests compare the hash as echoed.
		assertSigned(fields, java.net.URLDecoder.decode(fields.get("hash"), "UTF-8"), "sk", "g1", "u1", "C 1");
	}

	@Test
	public void postboxItemGetsTheItemsSigned() throws Exception {
		// The three-argument constructor sends version 0, and the nickname n 1 checks how a space
		// is encoded.
		Map<String, String> fields = answer(new DorlaViaPostbox("t1", "u1", "n 1").Item(), "GET", "/postbox/item", "t1");
		assertEquals("n 1", fields.get("nickname"));
		assertEquals("0", fields.get("version"));
		// Item signs only the key, the game and the player.
		assertSigned(fields, fields.get("hash"), "sk", "g1", "u1");
	}

	@Test
	public void postboxItemUseSendsTheUidSigned() throws Exception {
		Map<String, String> fields = answer(new DorlaViaPostbox("t1", "u1", "n1", 7).ItemUse("U7"), "POST", "/postbox/item/use", "t1");
		assertEquals("U7", fields.get("uid"));
		assertSigned(fields, fields.get("hash"), "sk", "g1", "u1", "U7");
	}

	@Test
	public void postboxItemSendSendsTheItemSigned() throws Exception {
		Map<String, String> fields = answer(new DorlaViaPostbox("t1", "u1", "n1", 7).ItemSend("gold", 5, (short) 7, "hi"),
				"POST", "/postbox/item/send", "t1");
		assertEquals("gold", fields.get("item_code"));
		assertEquals("5", fields.get("item_count"));
		assertEquals("7", fields.get("item_expire_day"));
		assertEquals("hi", fields.get("item_message"));
		// Count 5 and expiry 7 are signed as their decimal text.
		assertSigned(fields, fields.get("hash"), "sk", "g1", "u1", "gold", "5", "7");
	}

	@Test
	public void postboxFriendItemSendSendsTheFriendAndTheItemSigned() throws Exception {
		Map<String, String> fields = answer(new DorlaViaPostbox("t1", "u1", "n1", 7).FriendItemSend("f1", "gold", 5, (short) 7, "hi"),
				"POST", "/postbox/friend/item/send", "t1");
		assertEquals("f1", fields.get("friend_uuid"));
		assertEquals("u1", fields.get("uuid"));
		assertEquals("hi", fields.get("item_message"));
		// The friend's uuid is signed after the player and before the item fields.
		assertSigned(fields, fields.get("hash"), "sk", "g1", "u1", "f1", "gold", "5", "7");
	}

	@Test
	public void receiptVerificationSendsThePurchaseSigned() throws Exception {
		Map<String, String> fields = answer(new DorlaViaReceipt("t1", "u1", "n1", 7).verificationAOS("p1", "{\"o\":1}", "sig", "sku1"),
				"POST", "/receipt/aos", "t1");
		assertEquals("p1", fields.get("product_id"));
		// The purchase JSON survives form encoding and one decode unchanged.
		assertEquals("{\"o\":1}", fields.get("purchase"));
		assertEquals("sig", fields.get("signature"));
		assertEquals("sku1", fields.get("sku"));
		// Only the product id is signed; purchase, signature and sku are not.
		assertSigned(fields, fields.get("hash"), "sk", "g1", "u1", "p1");
	}

	@Test
	public void aRequestThatCannotBeSentHasNoResult() throws Exception {
		// Nothing is expected to listen on loopback port 1, so connecting fails with an
		// IOException and the result stays null.
		ThreadController request = new ThreadController("GET", "http://127.0.0.1:1/", null);
		request.start();
		// join must come before getResult, or the result could be read before run finishes.
		request.join();
		assertNull(request.getResult());
	}

	@Test
	public void signedCallsWithoutASecretKeyReturnTheirErrorAndSendNothing() {
		// Without a secret no hash can be made. The coupon returns ERROR, the others return
		// REQUEST_ERROR, and the unchanged count shows that none reached the server.
		DorlaViaPlugin.setSecretKey(null);
		int before = server.received().size();
		assertEquals("ERROR", new DorlaViaCoupon("t1", "u1", "n1").Check("C1"));
		DorlaViaPostbox postbox = new DorlaViaPostbox("t1", "u1", "n1");
		assertEquals("REQUEST_ERROR", postbox.Item());
		assertEquals("REQUEST_ERROR", postbox.ItemUse("U7"));
		assertEquals("REQUEST_ERROR", postbox.ItemSend("gold", 5, (short) 7, "hi"));
		assertEquals("REQUEST_ERROR", postbox.FriendItemSend("f1", "gold", 5, (short) 7, "hi"));
		assertEquals("REQUEST_ERROR", new DorlaViaReceipt("t1", "u1", "n1").verificationAOS("p1", "{}", "sig", "sku1"));
		assertTrue(server.received().size() == before);
	}
}
