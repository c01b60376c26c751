/*
 * Gathers device, memory, screen, locale, app-version and storage-path facts once into a single
 * instance held in a static field, and serves them through static getters. init() builds that
 * instance from GameActivity.gameActivity, and the constructor runs the collection steps in a
 * fixed order. The path steps read the static sub-path strings, so those must be assigned before
 * init(). Most getters dereference the instance without a null check and so need init() first and
 * must not run after purge(). The advertising ID arrives later from a background thread.
 */
package com.minelor.engine.utils.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.network.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo
{
	public static final String SHAREDPREFERENCES_NAME = "gl_sp";
	private static final String TAG = "DeviceInfo";
	private static final boolean DEBUG_SYS_INFO = false;
	private static final boolean DEBUG_MEM_INFO = false;
	private static final boolean DEBUG_PHONE_INFO = false;
	private static final boolean DEBUG_APP_INFO = false;
	private static final boolean DEBUG_PATH = true;
	
	/**
	 * Set by init() and cleared by purge(); every instance getter reads through it.
	 */
	private static DeviceInfo mDeviceInfo = null;
	
	/**
	 * Each sub-path is appended to the external storage root once, inside initPaths(), so changing
	 * one after init() has no effect on the stored paths; left empty, the path is the root itself.
	 */
	public static String APP_SUB_PATH = "";
	public static String DOC_SUB_PATH = "";
	public static String CACHES_SUB_PATH = "";
	public static String OBB_FILE_PATH = "";
	public static String NetWorkType = "";
	
	// sys info
	private int screenWidth;
	private int screenHeight;
	private ActivityManager activityManager = null;
	private ConnectivityManager connectManager = null;

	/**
	 * Defaults for a landscape 960x640 stage; initScreenInfo() always overwrites both from the
	 * measured aspect ratio.
	 */
	private float STAGE_WIDTH = 960;
	private float STAGE_HEIGHT = 640;
	
	// phone info
	private String osVersion = "";
	private String deviceVersion = "";
	private long cpuMaxFreq = 0;
	private String cpuName = "";
	private String macAddress = "";
	private String androidId = "";
	private String udid = "";
	/**
	 * Volatile because the background thread in initPhoneInfo() writes it while other threads read
	 * it. It stays empty until that lookup succeeds, and forever if it fails.
	 */
	private volatile String adid = "";	// Google Advertising ID, only available with Google Play services
	
	// mem info
	private int totalMem = 0;
	private int heapSize = 0;
	private int availMem = 0;
	private long threshold = 0;
	
	private float heightScale = 1.f;
	private float widthScale = 1.f;
	
	private String language = null;
	private String country = null;
	private String timeZone = null;
	private String GPUString = null;
	
	// app info
	private String packageName = "";
	private String versionName = "";
	private int versionCode = 0;
	private String appName = "";
	
	private String docPath = null;
	private String appPath = null;
	private String homePath = null;
	private String tempPath = null;
	private String cachePath = null;
	
	public DeviceInfo(Activity activity)
	{
		activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		connectManager = (ConnectivityManager) activity
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		initSelf();
	}
	
	public static void init()
	{
		mDeviceInfo = new DeviceInfo(GameActivity.gameActivity);
	}
	
	private void initSelf()
	{
		// getUDID() inside initPhoneInfo() needs androidId, which is set earlier in the same step,
		// and initPaths() depends on the static sub-paths already being set.
		initPhoneInfo();
		initMemInfo();
		initScreenInfo();
		initSysInfo();
		initAppInfo();
		initPaths();
	}
	
	private void initPhoneInfo()
	{
		osVersion = Build.VERSION.RELEASE;
		GPUString = GLES20.glGetString(GLES20.GL_RENDERER);
		// deviceVersion joins brand, model, product and the GL renderer string with underscores
		// after an Android prefix.
		deviceVersion = String.format("Android_%s_%s_%s_%s", Build.BRAND, Build.MODEL, Build.PRODUCT, GPUString);
		cpuMaxFreq = getCpuMaxFrequence();
		cpuName = getDeviceCpuName();
		macAddress = getMac_Address();
		androidId = Settings.Secure.getString(GameActivity.gameActivity
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Must stay after the androidId assignment, because getUDID() hashes the current androidId
		// field.
		udid = getUDID();
		
		// the advertising id must not be fetched on the main thread
		new Thread(new Runnable() {
               public void run() {
                    // Any failure is swallowed, which leaves adid empty so getDeviceInfo() falls
                    // back to the other identifiers.
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GameActivity.gameActivity);
                        adid = adInfo.getId();
                    } catch (Exception e) { }
               }
        	}
    	).start();
	}
	
	private int getTotalMemory()
	{
		String memInfoPath = "/proc/meminfo";// 系统内存信息文件
		String line;
		long initial_memory = 0;

		try
		{
			FileReader localFileReader = new FileReader(memInfoPath);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 2048);
			// first line is "MemTotal:  <n> kB"
			line = localBufferedReader.readLine();
				// Takes the text after the colon, trims it and cuts at " kB"; for example
				// "MemTotal:  3875436 kB" yields 3875436.
				int start = line.indexOf(":");
				line = line.substring(start+1).trim();
				int end = line.indexOf(" kB");
				initial_memory = Long.parseLong(line.substring(0,end));
			localBufferedReader.close();

		} catch (IOException e)
		{
			DebugUtil.LogException(TAG, e);
		}
		// Shifting by 10 divides kB by 1024, truncating: 3875436 becomes 3784 MB. A read failure
		// leaves 0.
		return (int) (initial_memory >> 10); // 获得系统总内存，单位是MB
	}
	
	private long getCpuMaxFrequence()
	{
		String result = "";
		try
		{
			// Runs cat on the cpu0 max-frequency file and collects its output; an I/O failure,
			// empty output or non-numeric text all yield 0.
			String[] args =
			{ "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] buffer = new byte[24];
			while (in.read(buffer) != -1)
			{
				result = result + new String(buffer);
			}
			in.close();
		} catch (IOException e)
		{
			DebugUtil.LogException(TAG, e);
			result = "";
		}
		long maxFreq = 0;
		if (result.equals(""))
			return maxFreq;
		try
		{
			maxFreq = Long.valueOf(result.trim());
		} catch (Exception e)
		{
			DebugUtil.LogException(TAG, e);
			maxFreq = 0;
		}
		return maxFreq;
	}
	
	public static String getDeviceCpuName()
	{
		String strCPUName = null;
		try
		{
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr);
			// Splits the first line of /proc/cpuinfo once at a colon followed by whitespace, so
			// "model name : X" gives "X". Any failure, including a line with no colon, makes the
			// method return null.
			String[] array = br.readLine().split(":\\s+", 2);
			br.close();
			strCPUName = array[1];
		} catch (Exception e)
		{
			e.printStackTrace();
			strCPUName = null;
		}
		return strCPUName;
	}
	
	private String getMac_Address()
	{
		WifiManager wifiManager = (WifiManager) GameActivity.gameActivity.getSystemService(Context.WIFI_SERVICE);
		// Returns an empty string when there is no connection info or no MAC in it.
		WifiInfo info = wifiManager.getConnectionInfo();
		// 返回的介质访问控制卡地址
		return (null != info && null != info.getMacAddress()) ? info.getMacAddress() : "";
	}
	
	private String getUDID()
	{	
		String serial = "";

		// SERIAL is read by reflection only above FROYO; if that fails, serial stays empty and the
		// hash covers androidId alone. A null androidId is concatenated as the text "null".
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			try {
				serial = android.os.Build.class.getField("SERIAL").get(null).toString();
			} catch (Exception exception) {
				DebugUtil.LogException(TAG, exception);
			}
		}

		return NetUtils.md5Encode(androidId + serial);
	}
	
	/**
	 * Same hash as getUDID(), but reads ANDROID_ID afresh, so it works without init().
	 */
	public static String getUDIDExt()
	{	
		String androidId = Settings.Secure.getString(GameActivity.gameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		String serial = "";

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			try {
				serial = android.os.Build.class.getField("SERIAL").get(null).toString();
			} catch (Exception exception) {
				DebugUtil.LogException(TAG, exception);
			}
		}

		return NetUtils.md5Encode(androidId + serial);
	}
	
	private void initMemInfo()
	{
		totalMem = getTotalMemory();
		// getMemoryClass() gives the per-app heap limit in MB. The available memory is converted
		// from bytes to MB below, while threshold stays in bytes.
		heapSize = activityManager.getMemoryClass();
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);
		// Shifting by 20 converts bytes to MB: 1610612736 becomes 1536.
		availMem = (int) (memInfo.availMem >> 20);
		threshold = memInfo.threshold;
	}
	
	private void initScreenInfo()
	{ 
		Display display = GameActivity.gameActivity.getWindowManager().getDefaultDisplay();
		// From API 17 the real size, including system decoration areas, is used; older versions
		// use the older width and height calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			Point point = new Point();
			display.getRealSize(point);
			screenWidth = point.x;
			screenHeight = point.y;
		}
		else
		{
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		boolean isLandscape;
		float screenRatio;
		// The ratio is always long side over short side, so it is at least 1; a square screen
		// counts as portrait.
		isLandscape = (screenWidth > screenHeight);
		if (isLandscape)
			screenRatio = 1.F * screenWidth / screenHeight;
		else
			screenRatio = 1.F * screenHeight / screenWidth;
		
        final float lowAverage = 1.4166667f;  // midpoint between 4:3 and 3:2
        final float highAverage = 1.6388888f; // midpoint between 3:2 and 16:9
        // A ratio above the upper midpoint gets the wide stage: 1920x1080 has ratio 1.778 and gets
        // 1136x640. A ratio below the lower midpoint gets the 4:3 stage: 1024x768 has ratio 1.333
        // and gets 1024x768. Anything between, such as 1.5, gets 960x640. Portrait swaps each
        // pair.
        if (screenRatio > highAverage)
        {
            STAGE_WIDTH = isLandscape ? 1136 : 640;
            STAGE_HEIGHT = isLandscape ? 640 : 1136;
        }
        else if (screenRatio < lowAverage)
        {
            STAGE_WIDTH = isLandscape ? 1024 : 768;
            STAGE_HEIGHT = isLandscape ? 768 : 1024;
        }
        else
        {
            STAGE_WIDTH = isLandscape ? 960 : 640;
            STAGE_HEIGHT = isLandscape ? 640 : 960;
        }		
        // Float division gives per-axis scales; for 1920x1080 on 1136x640 that is 1.690 and
        // 1.6875.
        widthScale = screenWidth / STAGE_WIDTH;
		heightScale = screenHeight / STAGE_HEIGHT;
	}
	
	private void initSysInfo()
	{
		language = DataUtils.getDeviceLanguage();
		country = Locale.getDefault().getCountry();
		timeZone = TimeZone.getDefault().getID();
	}
	
	private void initAppInfo()
	{
		// If the package lookup fails, versionName stays empty and versionCode stays 0.
		appName = GameActivity.APP_NAME;
		packageName = GameActivity.gameActivity.getPackageName();
		PackageManager pm = GameActivity.gameActivity.getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			DebugUtil.LogException(TAG, e);
		}
	}
	
	private void initPaths()
	{
		File fileSDCard = Environment.getExternalStorageDirectory();
		appPath = fileSDCard.getAbsolutePath() + APP_SUB_PATH;
		docPath = fileSDCard.getAbsolutePath() + DOC_SUB_PATH;
		homePath = GameActivity.gameActivity.getFilesDir().getAbsolutePath();
		tempPath =  GameActivity.gameActivity.getCacheDir().getAbsolutePath();
		cachePath = fileSDCard.getAbsolutePath() + CACHES_SUB_PATH;
		
		// The .nomedia file goes in the parent of appPath, not inside it. createNewFile and mkdirs
		// leave existing entries alone and their results are ignored.
		String nomediaPath = new File(appPath).getParent() + "/.nomedia";
		ensurePathExists(appPath);
		ensureFileExists(nomediaPath);
		ensurePathExists(docPath);
		ensurePathExists(cachePath);
		ensurePathExists(homePath);
		ensurePathExists(tempPath);
		
		if (DEBUG_PATH)
		{
			DebugUtil.LogInfo(TAG, String.format("appPath: %s\ndocPath: %s\nhomePath: %s\ntempPath: %s", appPath, docPath, homePath, tempPath));
		}
	}
	
	/**
	 * Errors are only logged; callers cannot tell whether the file exists.
	 */
	private void ensureFileExists(String file)
	{
		try
		{
			File f = new File(file);
			f.createNewFile();
		} catch (Exception e)
		{
			DebugUtil.LogException(TAG, e);
		}
	}
	
	/**
	 * mkdirs also creates missing parents; failure is only logged.
	 */
	private void ensurePathExists(String path)
	{
		try
		{
			File f = new File(path);
			f.mkdirs();
		} catch (Exception e)
		{
			DebugUtil.LogException(TAG, e);
		}
	}
	
	public static String getDocPath()
	{
		return mDeviceInfo.docPath;
	}
	
	public static String getAppPath()
	{
		return mDeviceInfo.appPath;
	}
	
	public static String getCachePath()
	{
		return mDeviceInfo.cachePath;
	}

	/**
	 * Reads the static field directly, so unlike the path getters above it needs no instance.
	 */
	public static String getObbPath()
	{
		return OBB_FILE_PATH;
	}
	
	public static String getHomePath()
	{
		return mDeviceInfo.homePath;
	}
	
	public static String getTempPath()
	{
		return mDeviceInfo.tempPath;
	}
	
	public static float getWidthScale()
	{
		return mDeviceInfo.widthScale;
	}
	
	public static float getHeightScale()
	{
		return mDeviceInfo.heightScale;
	}
	
	/**
	 * Returns the smaller axis scale, for example 1.6875 in the 1920x1080 case.
	 */
	public static float getMinScale()
	{
		return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.heightScale
				: mDeviceInfo.widthScale;
	}

	public static float getMaxScale()
	{
		return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.widthScale
				: mDeviceInfo.heightScale;
	}
	
	public static int getScreenWidth()
	{
		// Only the two screen getters return 0 instead of failing when init() has not run or
		// purge() has cleared the instance.
		return mDeviceInfo == null ? 0 : mDeviceInfo.screenWidth;
	}
	
	public static int getScreenHeight()
	{
		return mDeviceInfo == null ? 0 : mDeviceInfo.screenHeight;
	}
	
	public static String getLanguage()
	{
		return mDeviceInfo.language;
	}
	
	public static String getCountry()
	{
		return mDeviceInfo.country;
	}
	
	
	public static String getTimeZone()
	{
		return mDeviceInfo.timeZone;
	}
	
	public static String getOsVersion()
	{
		return mDeviceInfo.osVersion;
	}
	
	public static String getDeviceVersion()
	{
		return mDeviceInfo.deviceVersion;
	}
	
	public static String getDeviceInfo()
	{
		// Priority is the advertising ID with prefix "3_", then a non-empty androidId with "4_",
		// then the MAC with "1_". The result can change once the background lookup finishes, and
		// may end as "1_" followed by nothing.
		return !mDeviceInfo.adid.equals("") 
				? "3_" + mDeviceInfo.adid : mDeviceInfo.androidId != null && !mDeviceInfo.androidId.equals("") 
				? "4_" + mDeviceInfo.androidId : "1_" + mDeviceInfo.macAddress;
	}
	
	public static long getCpuMaxFreq()
	{
		return mDeviceInfo.cpuMaxFreq;
	}
	
	public static String getCPUName()
	{
		return mDeviceInfo.cpuName;
	}
	
	public static int getTotalMem()
	{
		return mDeviceInfo.totalMem;
	}
	
	public static int getHeapSize()
	{
		return mDeviceInfo.heapSize;
	}
	
	public static int getAvailMem()
	{
		return mDeviceInfo.availMem;
	}
	
	public static String getMacAddress()
	{
		return mDeviceInfo.macAddress;
	}
	
	public static String getAndroidId()
	{
		return mDeviceInfo.androidId;
	}
	
	public static String getUdid()
	{
		return mDeviceInfo.udid;
	}
	
	public static String getAdid()
	{
		return mDeviceInfo.adid;
	}		
	
	public static long getThreshold()
	{
		return mDeviceInfo.threshold;
	}
	
	public static String getAppName()
	{
		return mDeviceInfo.appName;
	}
	
	public static String getPackageName()
	{
		return mDeviceInfo.packageName;
	}

	public static String getVersionName()
	{
		return mDeviceInfo.versionName;
	}
	
	public static int getVersionCode()
	{
		return mDeviceInfo.versionCode;
	}
	
	public static ActivityManager getActivityManager()
	{
		return mDeviceInfo.activityManager;
	}
	public static ConnectivityManager getConnectManager()
	{
		return mDeviceInfo.connectManager;
	}
	
	/**
	 * Clears the activity manager and the instance; afterwards every getter that dereferences the
	 * instance throws NullPointerException until init() runs again.
	 */
	public static void purge()
	{
		if(mDeviceInfo != null)
		{
			mDeviceInfo.activityManager = null;
			mDeviceInfo = null;
		}
	}
}
