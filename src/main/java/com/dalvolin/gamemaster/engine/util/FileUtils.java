package com.dalvolin.gamemaster.engine.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The accelerator's data folder, files/gamemaster in the app's private storage. It holds the node
 * list and is the data path handed to the VPN engine.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static File sDataDirectory;

    public static void init(Context context) {
        sDataDirectory = new File(context.getFilesDir(), "gamemaster");
        if (!sDataDirectory.isDirectory() && !sDataDirectory.mkdirs()) {
            Log.e(TAG, "cannot create " + sDataDirectory);
        }
    }

    public static String getDataDirectoryAbsolutePath() {
        return sDataDirectory.getAbsolutePath();
    }
}
