/*
 * On each broadcast it reads the active network and hands the push service that network's type,
 * then tells the service that connectivity changed; both calls go through static methods of the
 * service passed in at construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torvedor.talkbox.service.TBPushService;

/** Tells the push service the network type in use and that connectivity changed. */
public class ConnectivityReceiver extends BroadcastReceiver {

	private final TBPushService service;

	public ConnectivityReceiver(TBPushService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// The type is -1 when there is no connectivity manager, no active network, or the active
		// one is not connected.
		TBPushService.setNetworkType(service, info != null && info.isConnected() ? info.getType() : -1);
		TBPushService.handleConnectivityChange(service);
	}
}
