/*
 * Configures and starts the game's main Android activity. onCreate copies string resources into
 * static fields on the engine classes, builds the expansion (OBB) file path, requests a fullscreen
 * window without a title bar, and then calls the base onCreate. The rest of startup is in
 * onCreateRest: the CA bundle copy, the support SDK, crash reporting, the OBB check and the
 * first-install marker. onCreateRest runs at once when all permissions are already granted.
 * Otherwise it runs from onRequestPermissionsResult with request code 1, and the savedState field
 * carries the Bundle across that gap.
 */
package com.dalrovel.seagame;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.minelor.engine.GameActivity;
import com.minelor.engine.flurry.FlurryEvent;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.sdk.CommonMarketSDKUtils;
import com.minelor.engine.utils.sdk.MobileAppTrackerManager;
import com.minelor.engine.utils.system.DeviceInfo;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomGameActivity extends GameActivity {

    private static final String TAG = "CustomGameActivity";
    /**
     * Keeps the Bundle from onCreate so that onCreateRest still gets it when it is called later
     * from the permission callback.
     */
    private Bundle savedState = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        gameActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // All of these static fields are assigned before super.onCreate, so they are already set
        // when the base onCreate runs.
        APP_NAME = getString(R.string.app_name);
        Game_Name = getString(R.string.game_name);
        DeviceInfo.APP_SUB_PATH = getString(R.string.APP_SUB_PATH);
        DeviceInfo.DOC_SUB_PATH = getString(R.string.DOC_SUB_PATH);
        DeviceInfo.CACHES_SUB_PATH = getString(R.string.CACHES_SUB_PATH);

        try {
            // Example: version code 12 gives
            // <external>/Android/obb/com.dalrovel.seagame/main.12.com.dalrovel.seagame.obb.
            // On any exception OBB_FILE_PATH keeps its previous value.
            DeviceInfo.OBB_FILE_PATH = customGetObbDir(this) + "/" + customGetOBBFileName(this);
        }
        catch (Exception e) {
        }

        CommonMarketSDKUtils.FLURRY_API_KEY = getString(R.string.Flurry_api_key);
        CommonMarketSDKUtils.UMENG_API_KEY = getString(R.string.Umeng_api_key);
        CommonMarketSDKUtils.ADVERTISER_ID = getString(R.string.mat_advertiser_id);
        CommonMarketSDKUtils.CONVERSION_KEY = getString(R.string.mat_conversion_key);
        CommonMarketSDKUtils.DALVOLIN_GUID = getString(R.string.dalvolin_guid);

        // The fullscreen flag and the hidden navigation bar are set on KitKat and later, and
        // before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        super.onCreate(savedInstanceState);

        // When any permission is still missing, the rest of startup waits for request code 1 in
        // onRequestPermissionsResult.
        if (CommonUtils.isAllGranted()) {
            onCreateRest(savedState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 resumes the deferred startup and request code 2 resumes taking a photo;
        // other codes are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result array is empty.
                boolean isAllGranted = true;

                for (int result:grantResults
                     ) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                // The length check is needed because an empty array skips the loop and leaves the
                // flag true; for example, grantResults = {} passes the loop but fails here.
                if (isAllGranted && grantResults.length > 0) {
                    // Permissions granted: start tracking and finish the deferred startup.
                    CommonMarketSDKUtils.initMobileAppTrackerManager(this, CommonMarketSDKUtils.ADVERTISER_ID, CommonMarketSDKUtils.CONVERSION_KEY);
                    restCreateOperation();
                    onCreateRest(savedState);
                    // reEngagement is called on the tracker instance only after
                    // initMobileAppTrackerManager has set it up a few lines above.
                    MobileAppTrackerManager.getInstance().reEngagement();
                } else {
                    Toast.makeText(this, R.string.go_to_open_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result array is empty.
                boolean Granted = true;

                for (int result:grantResults
                        ) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Granted = false;
                        break;
                    }
                }
                if (Granted && grantResults.length > 0) {
                    // Permission granted: continue taking the photo.
                    CommonUtils.beginTakePhoto();
                } else {
                    Toast.makeText(this, R.string.go_to_open_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Runs in a fixed order: the CA bundle copy, support SDK setup, crash reporting, the OBB
     * check, and then the first-install marker.
     */
    public void onCreateRest(Bundle savedInstanceState) {
        extractCurlCABundle();
        InitHelpshift();
        InitTencentBugly();
        // A Flurry event named by the first argument is sent only when no file exists at the OBB
        // path, and the path is attached as "ObbPath".
        checkObbFile("Obb_Is_Not_Exisit", DeviceInfo.OBB_FILE_PATH);
        boolean isFirstInstall = true;
        try {
            // An empty marker file in internal storage records that the app has run before. If
            // this check throws, isFirstInstall keeps its default of true.
            File f = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + "makeFirstInstall.txt");
            if (!f.exists()) {
                isFirstInstall = true;
            } else {
                isFirstInstall = false;
            }
        } catch (Exception e) {
        }
        // On first install the marker is created so that later starts skip this block.
        // deleteExistingAssetFile(true) runs even if creating the marker failed, and in that case
        // it runs again on the next start.
        if (isFirstInstall) {
            try {
                FileOutputStream fileOutputStream = getApplicationContext().openFileOutput("makeFirstInstall.txt", MODE_PRIVATE);
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DataUtils.deleteExistingAssetFile(true);
        }
    }

    private void InitTencentBugly() {
        CrashReport.initCrashReport(getApplicationContext(), getString(R.string.BuglyAppId), false);
    }

    private void InitHelpshift() {
        // Core.init is called before Core.install, which gets the API key, domain and app ID
        // resources.
        Core.init(All.getInstance());
        try {
            // An install failure is only logged, and startup goes on without the support SDK.
            Core.install(getApplication(), getString(R.string.HsApiKey), getString(R.string.HsDomainName), getString(R.string.HsAppId));
        } catch (InstallException e) {
            e.printStackTrace();
        }
    }

    // Builds the OBB directory from external storage instead of relying on getObbDir().
    private String customGetObbDir(Context context) {
        String expansionFileDir = "";
        try {
            // If this throws, the method returns an empty string, so OBB_FILE_PATH becomes
            // "/main.<code>.<package>.obb".
            File sdCardDir = Environment.getExternalStorageDirectory();
             String OBB_PATH = "/Android/obb";
             expansionFileDir = sdCardDir.getCanonicalPath() + OBB_PATH + "/" + context.getPackageName();
        } catch (Exception e) {
        }
        return expansionFileDir;
    }

    /**
     * The info argument becomes the Flurry event name, and filePath is both checked and reported.
     */
    private void checkObbFile(String info, String filePath) {
        File obbFile = new File(filePath);
        if (!obbFile.exists()) {
            FlurryEvent fe = new FlurryEvent();
            fe.addEvent("ObbPath", filePath);
            fe.sendEvent(info);
        }
    }

    private String customGetOBBFileName(Context context) {
        // If the version code cannot be read, getAppVersionCode returns -1 and the name becomes
        // "main.-1.com.dalrovel.seagame.obb".
        return "main." + getAppVersionCode(context) + "." + context.getPackageName() + ".obb";
    }

    private void extractCurlCABundle() {
        // Copies the CA bundle from assets into the files directory once;
        // nothing is done if the file already exists.
        File f;
        try {
            // f is assigned only inside this try; the method returns both when the file exists and
            // when building the path throws, so f is always set past this point.
            f = new File(getFilesDir().getAbsolutePath(), "cacert.pem");
            if (f.exists())
                return;
        } catch (Exception e) {
            return;
        }
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open("cacert.pem");
            if (in == null) {
                return;
            }
            out = new FileOutputStream(f);

            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            // A failed copy is closed and deleted, so a later start copies the bundle again.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            f.delete();
            return;
        }
    }

    @Override
    public String getProjectID(){
        // Uses the same resource as DeviceInfo.APP_SUB_PATH, so the project ID and the sub path
        // always match.
        return getString(R.string.APP_SUB_PATH);
    }

    @Override
    public String getSharedPreferenceName() {
        return getString(R.string.PreferenceName);
    }

    private String getOBBFileName(Context context) {
        // Builds the same name as customGetOBBFileName with String.format; for example, version 12
        // gives "main.12.com.dalrovel.seagame.obb".
        return String.format("main.%d.%s.obb", getAppVersionCode(context), context.getPackageName());
    }

    // Returns the installed version code, or -1 if it cannot be read.
    public static int getAppVersionCode(Context context) {
        // Returns -1 in three cases: the PackageManager is null, getPackageInfo returns null, or
        // the package name is not found.
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi != null) {
                    return pi.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }
}
