/*
 * Forwards each broadcast it receives, such as the connectivity changes MyActivity registers it
 * for, as a STATE_NETWORK message to MyActivity.mainHandler.
 */
package cc.sylerel.framework.updateplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Message msg = Message.obtain();
		msg.what = MyActivity.STATE_NETWORK;
		MyActivity.mainHandler.sendMessage(msg);
	}

}
