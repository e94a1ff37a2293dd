/*
 * Builds the newline-separated key=value parameter strings sent with requests, and recognises the
 * failure messages that InstanceCache treats specially. Which lines appear depends on
 * AppConfig.positionSaved and on whether the default coordinates form a valid point. getSender and
 * getInstance both return the ServerApi singleton.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.util.AppInfo;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;

public final class RequestParams {

    public static RequestSender getSender() {
        return ServerApi.getInstance();
    }

    /**
     * The same sender as getSender.
     */
    public static RequestSender getInstance() {
        return getSender();
    }

    /**
     * Matches the whole message exactly, ignoring case; the blank check also covers null.
     */
    public static boolean isSocketTimeout(String message) {
        return !StringUtils.isBlank(message) && "SocketTimeout".equalsIgnoreCase(message);
    }

    public static String stripHttpPrefix(String address) {
        if (!StringUtils.isBlank(address) && address.toLowerCase().startsWith("http://"))
            return address.substring(7);
        else return address;
    }

    public static final String buildDefaultParams() {
		String uid = ClientProfile.getInstance().getUid();
		return RequestParams.buildUidParams(uid);
	}

	/**
	 * The app lines from buildAppParams come first; client_location is added only when the default
	 * point is valid, and client_phone only when a position is saved.
	 */
	public static final String buildUidParams(String uid) {
        GeoPoint2 p = new GeoPoint2(AppConfig.defaultLat, AppConfig.defaultLon);
        String phoneParam="";
        if (AppConfig.positionSaved)
            phoneParam = String.format("\nclient_phone=%s\n", ClientProfile.getInstance().getPhone());
        return GeoUtils.isInvalidPoint(p) ? buildAppParams() +
                String.format("uid=%s\n%s", uid, phoneParam)
                : buildAppParams() +
                String.format("uid=%s\nclient_location=%s\n%s",
                uid, GeoUtils.formatLocation(p), phoneParam);
	}

    /**
     * srv=1 is added only when a position is saved.
     */
    public static final String buildAppParams() {
        return AppConfig.positionSaved ?
                String.format("app_type=%s\nver=%s\nclient_type=1\nsrv=1\n", "client_android", AppInfo.getVersionName())
                : String.format("app_type=%s\nver=%s\nclient_type=1\n", "client_android", AppInfo.getVersionName());
    }
	
	/**
	 * Unlike buildUidParams, never adds srv or client_phone, whatever positionSaved holds.
	 */
	public static final String buildClientParams(int clientId) {
        GeoPoint2 p=new GeoPoint2(AppConfig.defaultLat, AppConfig.defaultLon);
        return GeoUtils.isInvalidPoint(p) ?
                String.format("app_type=%s\nver=%s\nclient_id=%d\nclient_type=1\n",
                        "client_android", AppInfo.getVersionName(), clientId)
                :
                String.format("app_type=%s\nver=%s\nclient_id=%d\nclient_type=1\nclient_location=%s\n",
                        "client_android", AppInfo.getVersionName(), clientId, GeoUtils.formatLocation(p));
	}

    /**
     * Matches the whole message exactly, ignoring case; the blank check also covers null.
     */
    public static boolean isNoServerAddress(String message) {
        return !StringUtils.isBlank(message) && "No server address".equalsIgnoreCase(message);
    }

    /**
     * Also true while a connection is still being set up, not only once it is up.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
