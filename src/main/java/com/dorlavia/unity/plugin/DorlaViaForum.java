/*
 * Builds in-app forum URLs for one game user and opens each in DorlaViaForumActivity through an
 * Intent started from Unity's current activity. The constructors differ only in whether they set
 * the version code and the help map. Each open method formats a URL with uuid, encoded nickname,
 * version and platform parameters, then hands it to ForumActivity with a mode of page, post or
 * help.
 */
package com.dorlavia.unity.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class DorlaViaForum {
	private String _serviceKey;
	private String _gameID;
	private String _secretKey;
	private String _token;
	private String _gameUUID;
	private String _gameNickname;
	/**
	 * Left at 0 by the two constructors that do not take it, so their URLs carry version=0.
	 */
	private int _versionCode;
	/**
	 * Set only by the two constructors that take it and read only in help mode, so OpenHelp needs
	 * an instance built with a map.
	 */
	private HashMap<String, String> _helpOptional;
	public TelephonyManager telephonyManager;
	
	public DorlaViaForum(String token, String gameID, String serviceKey, String secretKey, String gameUUID, String gameNickname) {
		_token = token;
		_gameID = gameID;
		_serviceKey = serviceKey;
		_secretKey = secretKey;
		_gameUUID = gameUUID;
		_gameNickname = gameNickname;
		// Needs UnityPlayer.currentActivity to be non-null here; the manager supplies the network
		// country code in ForumActivity.
		telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public DorlaViaForum(String token, String gameID, String serviceKey, String secretKey, String gameUUID, String gameNickname, int versionCode) {
		_token = token;
		_gameID = gameID;
		_serviceKey = serviceKey;
		_secretKey = secretKey;
		_gameUUID = gameUUID;
		_gameNickname = gameNickname;
		_versionCode = versionCode;
		telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public DorlaViaForum(String token, String gameID, String serviceKey, String secretKey, String gameUUID, String gameNickname, HashMap<String, String> helpOptional) {
		_token = token;
		_gameID = gameID;
		_serviceKey = serviceKey;
		_secretKey = secretKey;
		_gameUUID = gameUUID;
		_gameNickname = gameNickname;
		_helpOptional = helpOptional;
		telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public DorlaViaForum(String token, String gameID, String serviceKey, String secretKey, String gameUUID, String gameNickname, int versionCode, HashMap<String, String> helpOptional) {
		_token = token;
		_gameID = gameID;
		_serviceKey = serviceKey;
		_secretKey = secretKey;
		_gameUUID = gameUUID;
		_gameNickname = gameNickname;
		_versionCode = versionCode;
		_helpOptional = helpOptional;
		telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public void OpenForum() {
		// For gameID g1, uuid u1, nickname A B and version 3 the path and query become
		// /g1?mode=inapp&uuid=u1&nickname=A%20B&version=3&platform=AOS; only the nickname is
		// encoded.
		String url = String.format("https://forum.dorlavia.com/%s?mode=inapp&uuid=%s&nickname=%s&version=%s&platform=AOS",  _gameID, _gameUUID, Uri.encode(_gameNickname), String.valueOf(_versionCode));
		ForumActivity(url, "page");
	}
	
	public void OpenForumView(String url) {
		// Picks the separator from the given URL: a/b?x=1 gets &mode=..., a/b gets ?mode=...; a ?
		// at index 0 does not count as a query.
		String params = String.format("%smode=inapp&uuid=%s&nickname=%s&version=%s&platform=AOS", 
					(url.indexOf("?") > 0 ? "&" : "?"), _gameUUID, Uri.encode(_gameNickname), String.valueOf(_versionCode));
		url += params;
		
		ForumActivity(url, "page");
	}
	
	public void OpenScreenshot() {
		String url = String.format("https://forum.dorlavia.com/%s/forum/thread_new?mode=inapp&uuid=%s&nickname=%s&version=%s&platform=AOS",  _gameID, _gameUUID, Uri.encode(_gameNickname), String.valueOf(_versionCode));
		ForumActivity(url, "post");
	}

	public void OpenHelp() {
		String url = String.format("https://forum.dorlavia.com/%s/help/inquiry_new?mode=inapp&uuid=%s&nickname=%s&version=%s&platform=AOS",  _gameID, _gameUUID, Uri.encode(_gameNickname), String.valueOf(_versionCode));
		ForumActivity(url, "help");
	}
	
	/**
	 * SDK_INT goes in as an int extra while the other fixed extras are strings, so the receiver
	 * must read each with the matching getter.
	 */
	private void ForumActivity(String url, String mode) {
		Intent intent = new Intent(UnityPlayer.currentActivity, DorlaViaForumActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("accessToken", _token);
		intent.putExtra("mode", mode);
		intent.putExtra("phoneNetworkCountryISO", telephonyManager.getNetworkCountryIso());
		intent.putExtra("phoneBrand", Build.BRAND);
		intent.putExtra("phoneModel", Build.MODEL);
		intent.putExtra("phoneVersionRelease", Build.VERSION.RELEASE);
		intent.putExtra("phoneVersionSDK", Build.VERSION.SDK_INT);
		
		switch(mode) {
		case "post":
			break;
		case "help":
			ArrayList<String> keys = new ArrayList<String>();
			// Each optional entry becomes its own extra and is put after the fixed ones, so a key
			// such as url would replace that extra.
			for(String key : _helpOptional.keySet()) {
				keys.add(key);
				String value = _helpOptional.get(key);
				intent.putExtra(key, value);
			}
			// The key list goes in through the Serializable overload and tells the receiver which
			// extras hold optional data.
			intent.putExtra("helpOptionalKey", keys);
			break;
		default:
			break;
		}
		
		UnityPlayer.currentActivity.startActivity(intent);
	}

}
