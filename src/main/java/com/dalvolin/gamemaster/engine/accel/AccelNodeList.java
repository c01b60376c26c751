package com.dalvolin.gamemaster.engine.accel;

import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.gamemaster.engine.util.Config;
import com.dalvolin.gamemaster.engine.util.FileUtils;
import com.dalvolin.gamemaster.engine.util.MainHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The acceleration nodes, one "host:port" a line in nodelist.txt of the data folder (FileUtils);
 * while there is no local copy yet, the list shipped as assets/nodelist.txt is read instead.
 * A new list is due when there is no local copy or it is older than CHECK_INTERVAL_MS; it is then
 * fetched over HTTP from the nodelist.url setting (Config) on a background thread and saved in
 * place of the local copy. An instance holds the list as it was when it was made, so a fetched
 * list reaches the VPN engine at its next start.
 */
public class AccelNodeList {

    private static final String TAG = "AccelNodeList";
    private static final String FILE_NAME = "nodelist.txt";
    private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;
    private static final int TIMEOUT_MS = 10000;

    private static final AtomicBoolean sFetching = new AtomicBoolean();

    private final List<String> mNodes = new ArrayList<>();

    public AccelNodeList() {
        File file = localFile();
        try (BufferedReader reader = new BufferedReader(file.isFile() ? new FileReader(file)
                : new InputStreamReader(MainHandler.getContext().getAssets().open(FILE_NAME)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    mNodes.add(line.trim());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
        }
    }

    private static File localFile() {
        return new File(FileUtils.getDataDirectoryAbsolutePath(), FILE_NAME);
    }

    public static boolean needCheckNewVersion() {
        File file = localFile();
        return !file.isFile() || System.currentTimeMillis() - file.lastModified() > CHECK_INTERVAL_MS;
    }

    /**
     * Fetches the list on a new thread; does nothing while an earlier fetch is still running.
     */
    public void postRequestDownloadFromRemote() {
        if (sFetching.compareAndSet(false, true)) {
            new Thread(() -> {
                try {
                    fetch();
                } finally {
                    sFetching.set(false);
                }
            }, TAG).start();
        }
    }

    private static void fetch() {
        File file = localFile();
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Config.getInstance().getNodeListUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "node list fetch answered " + connection.getResponseCode());
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            if (partial.renameTo(file)) {
                Log.i(TAG, "node list saved to " + file);
            } else {
                Log.e(TAG, "cannot save " + file);
            }
        } catch (IOException e) {
            Log.w(TAG, "node list fetch failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The nodes joined with ',', as the engine takes them ("" for none).
     */
    public String toStringForJNI() {
        return TextUtils.join(",", mNodes);
    }
}
