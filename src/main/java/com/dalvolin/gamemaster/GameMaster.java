package com.dalvolin.gamemaster;

import android.os.Build;

/**
 * Facts about the host the accelerator runs on.
 */
public class GameMaster {

    /**
     * The engine can carry a game's UDP traffic only through per-app VPN routing, which Android
     * offers from 5.0 (API 21, VpnService.Builder.addAllowedApplication); before that it carries
     * TCP only, through its local proxy.
     */
    public static boolean isModeUDPSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
