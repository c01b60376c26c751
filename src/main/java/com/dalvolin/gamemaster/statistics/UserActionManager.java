package com.dalvolin.gamemaster.statistics;

/**
 * Keeps the identity that user-action reports carry (game guid, device id, version, channel), the
 * address they go to and the serializer for their bodies. This program records no user actions,
 * so nothing is ever sent to that address.
 */
public class UserActionManager {

    private static UserActionManager sInstance;

    private final String mGuid;
    private final String mDeviceId;
    private final String mVersionName;
    private final String mChannel;
    private final String mUrl;
    private final UserActionSerializer mSerializer;

    private UserActionManager(String guid, String deviceId, String versionName, String channel,
            String url, UserActionSerializer serializer) {
        mGuid = guid;
        mDeviceId = deviceId;
        mVersionName = versionName;
        mChannel = channel;
        mUrl = url;
        mSerializer = serializer;
    }

    /**
     * Makes the process-wide instance, replacing an earlier one, and returns it.
     */
    public static UserActionManager createInstance(String guid, String deviceId, String versionName,
            String channel, String url, UserActionSerializer serializer) {
        sInstance = new UserActionManager(guid, deviceId, versionName, channel, url, serializer);
        return sInstance;
    }
}
