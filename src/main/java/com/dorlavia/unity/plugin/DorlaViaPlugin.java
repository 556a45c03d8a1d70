/*
 * Static entry points that Unity C# code calls to configure and open the forum screens and to
 * fetch the advertising ID. The setters fill static fields shared by all calls; each Open method
 * checks connectivity through Util.isInternetState, then checks six required fields in a fixed
 * order and throws at the first one still null. Those throws are caught in the same method and
 * only logged, so C# gets no result or error. When the checks pass, a local Runnable copies the
 * fields and, on the UI thread, builds a DorlaViaForum and opens the matching page.
 */
package com.dorlavia.unity.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dorlavia.unity.plugin.common.Util;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/*
 * Interface class for unity
 * Class functions can use in c#
 */
public class DorlaViaPlugin {
	static final String TAG = "DorlaViaPlugin";
	/**
	 * Static state lives for the process and is shared by every call; each setter simply
	 * overwrites its field, with no check on empty strings.
	 */
	static String _gameID;
	static String _accessToken;
	static String _gameUUID;
	static String _gameNickname;
	static String _ServiceKey;
	static String _SecretKey;
	/**
	 * Not among the required checks, so it stays 0 until setVersionCode runs.
	 */
	static int _versionCode;
	/**
	 * Accumulates across calls: a repeated key replaces its value, and nothing in this class
	 * removes entries.
	 */
	static HashMap<String, String> _helpOptional = new HashMap<String, String>();

	/*
	 * For C#
	 */	
	public static void setGameID(String gameID) {
		_gameID = gameID;
	}

	public static void setServiceKey(String ServiceKey) {
		_ServiceKey = ServiceKey;
	}
	public static void setSecretKey(String SecretKey) {
		_SecretKey = SecretKey;
	}
	public static void setGameUUID(String gameUUID) {
		_gameUUID = gameUUID;
	}
	
	public static void setGameNickname(String gameNickname) {
		_gameNickname = gameNickname;
	}
	public static void setAccessToken(String accessToken) {
		_accessToken = accessToken;
	}
	public static void setVersionCode(int versionCode) {
		_versionCode = versionCode;
	}
	
	public static void setHelpOptional(String key, String value) {
		try {
			// Stores the value form-encoded, so a b&c becomes a+b%26c before it reaches the
			// Intent. UTF-8 is a charset every Java platform must support, so the catch, which
			// would skip storing, is not expected to run.
			_helpOptional.put(key, URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Get AdvertisingID data and send it to Unity
	 * */
	public static void AdvertisingID() {
		// Blocking Play services call that must run off the main thread; any of the three failures
		// leaves adInfo null.
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient
					.getAdvertisingIdInfo(UnityPlayer.currentActivity);
		} catch (GooglePlayServicesNotAvailableException e1) {
			e1.printStackTrace();
		} catch (GooglePlayServicesRepairableException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String advertisingID = null;
		try {
			// With adInfo null this throws and is caught, leaving the ID null, so Unity still
			// receives the message with a null ID.
			advertisingID = adInfo.getId();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Delivered to the OnADIDReceive method of the GameObject named DorlaVia.
		UnityPlayer
				.UnitySendMessage("DorlaVia", "OnADIDReceive", advertisingID);
	}
	/**
	 * Opens the forum start page in page mode once connectivity and all six fields pass.
	 */
	public static void OpenForum() {
		try {
			// Connectivity is checked before configuration, so with no network only that message
			// is logged even if fields are also missing.
			if (!Util.isInternetState(UnityPlayer.currentActivity)) {
				throw new InternetConnectionException(
						"Please check your internet connection");
			}
			// Only null fails; an empty string passes. The order decides which message is logged
			// when several fields are unset.
			if (_gameID == null) {
				throw new Exception("Set Game ID");
			}
			if (_ServiceKey == null) {
				throw new Exception("Set Service Key");
			}
			if (_SecretKey == null) {
				throw new Exception("Set Secret Kety");
			}
			if (_gameUUID == null) {
				throw new Exception("Set Game Unique User ID");
			}
			if (_gameNickname == null) {
				throw new Exception("Set Game Nickname");
			}
			if (_accessToken == null) {
				throw new Exception("Set Access Token");
			}

			// init copies the static fields into the instance when posting, so a setter called
			// before run executes does not change this request.
			class ForumRunnable implements Runnable {
				private String _token;
				private String _gameID;
				private String _serviceKey;
				private String _secretKey;
				private String _gameUUID;
				private String _gameNickname;
				private int _versionCode;

				public ForumRunnable init(String token, String gameID,
						String serviceKey, String secretKey, String gameUUID,
						String gameNickname, int versionCode) {
					_token = token;
					_gameID = gameID;
					_serviceKey = serviceKey;
					_secretKey = secretKey;
					_gameUUID = gameUUID;
					_gameNickname = gameNickname;
					_versionCode = versionCode;
					return this;
				}

				@Override
				public void run() {
					DorlaViaForum forum = new DorlaViaForum(_token, _gameID,
							_serviceKey, _secretKey, _gameUUID, _gameNickname,
							_versionCode);
					forum.OpenForum();
				}
			}

			Runnable runnable = new ForumRunnable().init(_accessToken, _gameID,
					_ServiceKey, _SecretKey, _gameUUID, _gameNickname, _versionCode);
			// runOnUiThread runs the task at once if already on the UI thread and otherwise queues
			// it, so OpenForum may return before the activity starts.
			UnityPlayer.currentActivity.runOnUiThread(runnable);

		} catch (InternetConnectionException e) {
			Log.d(TAG, e.getMessage());
		} catch (Exception e) {
			// Both catches only log with Log.d at debug level; the message is the text given to
			// the throw above.
			Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Same checks as OpenForum, then appends the identity query to the caller's URL.
	 */
	public static void OpenForumView(final String url) {
		try {
			if (!Util.isInternetState(UnityPlayer.currentActivity)) {
				throw new InternetConnectionException(
						"Please check your internet connection");
			}

			if (_gameID == null) {
				throw new Exception("Set Game ID");
			}
			if (_ServiceKey == null) {
				throw new Exception("Set Service Key");
			}
			if (_SecretKey == null) {
				throw new Exception("Set Secret Kety");
			}
			if (_gameUUID == null) {
				throw new Exception("Set Game Unique User ID");
			}
			if (_gameNickname == null) {
				throw new Exception("Set Game Nickname");
			}
			if (_accessToken == null) {
				throw new Exception("Set Access Token");
			}

			class ForumRunnable implements Runnable {
				private String _token;
				private String _gameID;
				private String _serviceKey;
				private String _secretKey;
				private String _gameUUID;
				private String _gameNickname;
				private int _versionCode;

				public ForumRunnable init(String token, String gameID,
						String serviceKey, String secretKey, String gameUUID,
						String gameNickname, int versionCode) {
					_token = token;
					_gameID = gameID;
					_serviceKey = serviceKey;
					_secretKey = secretKey;
					_gameUUID = gameUUID;
					_gameNickname = gameNickname;
					_versionCode = versionCode;
					return this;
				}

				@Override
				public void run() {
					DorlaViaForum forum = new DorlaViaForum(_token, _gameID,
							_serviceKey, _secretKey, _gameUUID, _gameNickname,
							_versionCode);
					// url is captured from the final parameter rather than copied in init;
					// DorlaViaForum.OpenForumView adds ? or & before the query.
					forum.OpenForumView(url);
				}
			}

			Runnable runnable = new ForumRunnable().init(_accessToken, _gameID,
					_ServiceKey, _SecretKey, _gameUUID, _gameNickname, _versionCode);
			UnityPlayer.currentActivity.runOnUiThread(runnable);

		} catch (InternetConnectionException e) {
			Log.d(TAG, e.getMessage());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Opens the help inquiry page, passing the optional entries collected by setHelpOptional.
	 */
	public static void OpenHelp() {
		try {
			if (!Util.isInternetState(UnityPlayer.currentActivity)) {
				throw new InternetConnectionException(
						"Please check your internet connection");
			}

			if (_gameID == null) {
				throw new Exception("Set Game ID");
			}
			if (_ServiceKey == null) {
				throw new Exception("Set Service Key");
			}
			if (_SecretKey == null) {
				throw new Exception("Set Secret Kety");
			}
			if (_gameUUID == null) {
				throw new Exception("Set Game Unique User ID");
			}
			if (_gameNickname == null) {
				throw new Exception("Set Game Nickname");
			}
			if (_accessToken == null) {
				throw new Exception("Set Access Token");
			}

			class ForumRunnable implements Runnable {
				private String _token;
				private String _gameID;
				private String _serviceKey;
				private String _secretKey;
				private String _gameUUID;
				private String _gameNickname;
				private int _versionCode;
				/**
				 * init replaces this initializer with the shared static map itself, not a copy, so
				 * entries added after posting but before run are included.
				 */
				private HashMap<String, String> _helpOptional = new HashMap<String, String>();
				
				public ForumRunnable init(String token, String gameID,
						String serviceKey, String secretKey, String gameUUID,
						String gameNickname, int versionCode, HashMap<String, String> helpOptional) {
					_token = token;
					_gameID = gameID;
					_serviceKey = serviceKey;
					_secretKey = secretKey;
					_gameUUID = gameUUID;
					_gameNickname = gameNickname;
					_versionCode = versionCode;
					_helpOptional = helpOptional;
					return this;
				}

				@Override
				public void run() {
					// Uses the constructor that sets both version and map, which help mode in
					// ForumActivity reads.
					DorlaViaForum forum = new DorlaViaForum(_token, _gameID,
							_serviceKey, _secretKey, _gameUUID, _gameNickname,
							_versionCode, _helpOptional);
					forum.OpenHelp();
				}
			}

			Runnable runnable = new ForumRunnable().init(_accessToken, _gameID,
					_ServiceKey, _SecretKey, _gameUUID, _gameNickname, _versionCode ,_helpOptional);
			UnityPlayer.currentActivity.runOnUiThread(runnable);
		} catch (InternetConnectionException e) {
			Log.d(TAG, e.getMessage());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Writes the captured image bytes to a JPEG file and then opens the new-thread page in post
	 * mode; the image itself is not put in the Intent.
	 */
	public static void OpenScreenshot(final byte[] image) {
		try {
			if (!Util.isInternetState(UnityPlayer.currentActivity)) {
				throw new InternetConnectionException(
						"Please check your internet connection");
			}
			if (_gameID == null) {
				throw new Exception("Set Game ID");
			}
			if (_ServiceKey == null) {
				throw new Exception("Set Service Key");
			}
			if (_SecretKey == null) {
				throw new Exception("Set Secret Kety");
			}
			if (_gameUUID == null) {
				throw new Exception("Set Game Unique User ID");
			}
			if (_gameNickname == null) {
				throw new Exception("Set Game Nickname");
			}
			if (_accessToken == null) {
				throw new Exception("Set Access Token");
			}

			class ForumRunnable implements Runnable {
				private String _token;
				private String _gameID;
				private String _serviceKey;
				private String _secretKey;
				private String _gameUUID;
				private String _gameNickname;
				private int _versionCode;

				public ForumRunnable init(String token, String gameID,
						String serviceKey, String secretKey, String gameUUID,
						String gameNickname, int versionCode) {
					_token = token;
					_gameID = gameID;
					_serviceKey = serviceKey;
					_secretKey = secretKey;
					_gameUUID = gameUUID;
					_gameNickname = gameNickname;
					_versionCode = versionCode;
					return this;
				}

				@Override
				public void run() {

					try {
						// Fixed name under external storage, so each call overwrites the previous
						// file.
						File screenshotFile = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/pn_screenshot.jpg");
						
						Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
						OutputStream fOut = new FileOutputStream(screenshotFile);
						try {
							// JPEG at quality 50 on the 0 to 100 scale.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);

							fOut.flush();
						} finally {
							// The finally closes the stream even when compress or flush throws.
							fOut.close();
						}

						// The post page opens only after the file is written and closed; an
						// IOException skips it and is logged.
						DorlaViaForum forum = new DorlaViaForum(_token, _gameID,
								_serviceKey, _secretKey, _gameUUID,
								_gameNickname, _versionCode);
						forum.OpenScreenshot();
					} catch (IOException e) {
						Log.d(TAG, e.getMessage());
					}
				}
			}

			Runnable runnable = new ForumRunnable().init(_accessToken, _gameID,
					_ServiceKey, _SecretKey, _gameUUID, _gameNickname,
					_versionCode);
			// Decoding, compression and the file write all run on the UI thread, not the calling
			// thread.
			UnityPlayer.currentActivity.runOnUiThread(runnable);

		} catch (InternetConnectionException e) {
			Log.d(TAG, e.getMessage());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}
}
