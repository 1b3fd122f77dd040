/*
 * Notifies the Unity activity of each connectivity broadcast, then shows a toast describing the
 * current network. It reads the mobile, Wi-Fi and active network info from ConnectivityManager: no
 * active network gives a disconnect toast, and otherwise mobile is checked before Wi-Fi.
 */
package com.elvitro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.elvitro.Util.LogG;
import com.elvitro.musiclass.R;
import com.elvitro.unity.UnityPlayerActivity;
import com.elvitro.unity.UnityUtil;

public class NetWorkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			if (TextUtils.equals(intent.getAction(), ConnectivityManager
					.CONNECTIVITY_ACTION)) {
				LogG.dv("NetWork change");
			}
		}
		// Runs for every broadcast, even a null intent or another action; the action check above
		// only decides logging.
		UnityPlayerActivity.netWorkChanged();

		ConnectivityManager manager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo active = manager.getActiveNetworkInfo();

		if (active == null) {
			UnityUtil.toastMsgLong(R.string.network_disconnected);
		} else if (mobile != null && wifi != null) {
			// If mobile and Wi-Fi are both connected, only the mobile toast shows, and the Wi-Fi
			// toast never appears.
			if (mobile.isConnected()) {
				UnityUtil.toastMsg(R.string.mobile_network_connected);
			} else if (wifi.isConnected()){
				UnityUtil.toastMsgLong(context.getString(
						R.string.wifi_network_connected) + "(" +
						wifi.getExtraInfo() + ")");
			}

			// Logs only when both infos are non-null, even if neither network was connected and no
			// toast showed.
			LogG.dv("mobile:"+mobile.isConnected() + "\n "+
			"wifi:"+wifi.isConnected()+
			"\n active is"+
					active.getTypeName() +
					"   " +
					active.getSubtypeName());
		}
	}
}
