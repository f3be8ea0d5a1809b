/*
 * Keeps download notifications in step with broadcasts that carry their ids as extras. The
 * download action posts or replaces an ongoing progress notification under notifyId. The complete
 * action removes the one under preId and posts an auto-cancelling "下载完成" (download complete)
 * notification under notifyId. The pause action removes the one under notifyId. Each broadcast
 * first resolves the app icon for both the small and large icon.
 */
package cc.sylerel.framework.updateplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

 class NotifyDownloadReceiver extends BroadcastReceiver implements Serializable {
	public static final String ACTION_COMPLETE = "com.hzp.demo.complete";
	public static final String ACTION_PAUSE = "com.hzp.demo.pause";
	public static final String ACTION_DOWNLOAD = "com.hzp.demo.download";

	@Override
	public void onReceive(Context context, Intent intent) {
		int smallIcon;
		Bitmap largeIcon;
		// Falls back to the system default app icon when the lookup throws or the icon is not a
		// BitmapDrawable, since the cast then throws.
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0);
			Drawable applicationIcon = ai.loadIcon(context.getPackageManager());
			largeIcon = ((BitmapDrawable) applicationIcon).getBitmap();
			smallIcon = ai.icon;
		} catch (Exception e) {
			e.printStackTrace();
			smallIcon = android.R.drawable.sym_def_app_icon;
			largeIcon = BitmapFactory.decodeResource(context.getResources(),
					smallIcon);
		}

		String action = intent.getAction();
		if (ACTION_DOWNLOAD.equals(action)) {
			int process = intent.getExtras().getInt("process");
			int notifyId = intent.getExtras().getInt("notifyId");
			// Progress above 100 posts nothing; 0 to 100 fills the bar out of 100, so 42 shows
			// "下载进度：42%".
			if(process <= 100){
				Notification notify = new Notification.Builder(context)
						.setContentTitle("正在下载更新包").setContentText("下载进度：" + process + "%")
						.setSmallIcon(smallIcon).setLargeIcon(largeIcon)
						.setProgress(100, process, false).setAutoCancel(false)
						.setPriority(Notification.PRIORITY_MAX).build();
				// Keeps the user from clearing the progress notification; it stays until a pause
				// or complete broadcast cancels it.
				notify.flags = Notification.FLAG_NO_CLEAR;
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(notifyId, notify);
			}
		} else if (ACTION_COMPLETE.equals(action)) {
			int notifyId = intent.getExtras().getInt("notifyId");
			int preId = intent.getExtras().getInt("preId");
			Notification notify = new Notification.Builder(context)
					.setContentTitle("下载完成").setSmallIcon(smallIcon)
					.setLargeIcon(largeIcon).setAutoCancel(true).build();
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancelling preId first removes the progress notification when it used a different id
			// from the completion one.
			nm.cancel(preId);
			nm.notify(notifyId, notify);
		}else if(ACTION_PAUSE.equals(action)){
			int notifyId = intent.getExtras().getInt("notifyId");
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notifyId);
		}
	}

}
