package com.dalvolin.gamemaster.engine.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The accelerator's settings, shipped as assets/gamemaster.properties and read once through the
 * application context's AssetManager (MainHandler must be initialised first). Keys: autostart
 * (nonzero: initialise switches acceleration on; default 0) and nodelist.url (where AccelNodeList
 * fetches the node list).
 */
public class Config {

    private static final String TAG = "Config";
    private static final String FILE_NAME = "gamemaster.properties";

    private static Config sInstance;

    private final Properties mProperties = new Properties();

    private Config() {
        try (InputStream in = MainHandler.getContext().getAssets().open(FILE_NAME)) {
            mProperties.load(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + FILE_NAME, e);
        }
    }

    public static synchronized Config getInstance() {
        if (sInstance == null) {
            sInstance = new Config();
        }
        return sInstance;
    }

    public int getAutostart() {
        return Integer.parseInt(mProperties.getProperty("autostart", "0").trim());
    }

    public String getNodeListUrl() {
        return mProperties.getProperty("nodelist.url");
    }
}
