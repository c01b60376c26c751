package com.minelor.engine.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;

import java.io.File;
import java.util.Locale;

/**
 * Game settings kept in the shared preferences file the activity names (getSharedPreferenceName),
 * and the folder that holds the unpacked game resources.
 */
public class DataUtils {

	private static final String TAG = "DataUtils";

	public static final String KEY_USER_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";
	public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";
	/**
	 * Version code of the app that unpacked the resources now on disk.
	 */
	public static final String KEY_UNZIP_VERSION_CODE = "KEY_UNZIP_VERSION_CODE";

	/**
	 * Set by initGameSettings, after DeviceInfo.init has made the app path.
	 */
	public static String RESOURCE_ROOT_DIRECTORY = "";

	public static void initGameSettings() {
		RESOURCE_ROOT_DIRECTORY = DeviceInfo.getAppPath();
		DebugUtil.LogInfo(TAG, "initGameSettings, resources in " + RESOURCE_ROOT_DIRECTORY);
	}

	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the unpacked resources come from another version of the app than this one.
	 */
	public static boolean isAppVersionExpired() {
		return getSharedPreferences().getInt(KEY_UNZIP_VERSION_CODE, -1) != DeviceInfo.getVersionCode();
	}

	public static SharedPreferences getSharedPreferences() {
		return GameActivity.gameActivity.getSharedPreferences(
				GameActivity.gameActivity.getSharedPreferenceName(), Context.MODE_PRIVATE);
	}

	public static void saveBooleanValue(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	public static void saveStringValue(String key, String value) {
		getSharedPreferences().edit().putString(key, value).commit();
	}

	/**
	 * The iOS-style language code the player chose in the game, or "" when none was chosen.
	 */
	public static String getGameSetLanguageCode() {
		return getSharedPreferences().getString(KEY_USER_SET_LANGUAGE, "");
	}

	/**
	 * The device's language as an iOS-style code: "zh-Hant" for Taiwan, Hong Kong and Macau,
	 * "zh-Hans" for other Chinese, else the bare language, e.g. "en".
	 */
	public static String getDeviceLanguage() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals("zh")) {
			String country = locale.getCountry();
			boolean traditional = country.equals("TW") || country.equals("HK") || country.equals("MO");
			return traditional ? "zh-Hant" : "zh-Hans";
		}
		return language;
	}

	/**
	 * On a first install, empties the resource folder of what an earlier install left there, so the
	 * game unpacks its own resources again.
	 */
	public static void deleteExistingAssetFile(boolean isFirstInstall) {
		if (isFirstInstall) {
			deleteContents(new File(RESOURCE_ROOT_DIRECTORY));
			getSharedPreferences().edit().remove(KEY_HAS_UNZIP_DATA).remove(KEY_UNZIP_VERSION_CODE).commit();
		}
	}

	private static void deleteContents(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteContents(child);
				child.delete();
			}
		}
	}

	public static void purge() {
		RESOURCE_ROOT_DIRECTORY = "";
	}
}
