package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torvedor.talkbox.ChatActivity;
import com.torvedor.talkbox.HomeActivity;
import com.torvedor.talkbox.R;
import com.torvedor.talkbox.TalkBoxApplication;
import com.torvedor.talkbox.ThemeDownloadManageActivity;
import com.torvedor.talkbox.WebViewActivity;

/**
 * The status-bar notifications: chat messages (tag INCOMING_MESSAGE, id 0, replaced by each new one, and
 * recorded as the app's notification state so opening that chat clears it),
 * friend events, channel messages, web pages, alerts for the user while the app is in the background,
 * and finished theme downloads. Sound and vibration follow the local notification settings.
 */
public class NotificationHelper {

	private static final String CHANNEL = "talkbox";
	public static final String TAG_MESSAGE = "INCOMING_MESSAGE";

	private final TalkBoxApplication app;
	private final NotificationManager manager;
	private int nextId = 1;

	public NotificationHelper(TalkBoxApplication app) {
		this.app = app;
		this.manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, app.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public static void cancelAll(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	private void post(String tag, int id, String title, String text, Intent open) {
		if (!Preferences.isPopupNotificationEnabled()) return;
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(app, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(app, CHANNEL) : new Notification.Builder(app);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text)
				.setContentIntent(pending).setAutoCancel(true);
		int defaults = 0;
		if (Preferences.isSoundNotificationEnabled()) defaults |= Notification.DEFAULT_SOUND;
		if (Preferences.isVibrationNotificationEnabled()) defaults |= Notification.DEFAULT_VIBRATE;
		builder.setDefaults(defaults);
		manager.notify(tag, id, builder.build());
	}

	private Intent chat(int id, boolean group) {
		return new Intent(app, ChatActivity.class).putExtra("TBID", id).putExtra("ISGROUP", group);
	}

	private String title() { return app.getString(R.string.app_name); }

	/**
	 * A chat message. style: 0 message, 1 group message, 2 media, 3 group media, 4 text with preview
	 * ("name: text"), 5 group text with preview ("name;text"), 6 text, 7 group text (name only).
	 */
	public void notifyChat(String text, int style, int id) {
		boolean group = style % 2 == 1;
		String shown;
		switch (style) {
			case 2: case 3: shown = app.getString(R.string.Notification_Media_f, text); break;
			case 4: shown = text; break;
			case 5: shown = text.replaceFirst(";", ": "); break;
			default: shown = app.getString(R.string.Notification_Message_f, text); break;
		}
		post(TAG_MESSAGE, 0, title(), shown, chat(id, group));
		app.setNotificationState(id, group);
	}

	/**
	 * A pushed message. kind: 0 text, 1 photo, 2 sticker, 3 voice, 4 video, 5 file, 6 contact, 7 link;
	 * category 1 = from a group. intervalType is the push's repeat hint and changes nothing here.
	 */
	public void showMessage(int id, int category, String text, int kind, int intervalType) {
		String[] kinds = app.getResources().getStringArray(R.array.Notification_Kinds);
		String shown = kind == 0 ? text : text + " " + kinds[Math.min(kind, kinds.length - 1)];
		post(TAG_MESSAGE, 0, title(), shown, chat(id, category == 1));
		app.setNotificationState(id, category == 1);
	}

	public void showGroupInvite(int id, int category, String text) {
		post(null, nextId++, title(), text, chat(id, true));
	}

	public void showFriendRequest(int id, int category, String text) {
		post(null, nextId++, title(), text, new Intent(app, com.torvedor.talkbox.FriendRequestActivity.class));
	}

	public void showLocationMessage(int id, int category, String text) {
		post(TAG_MESSAGE, 0, title(), text, chat(id, category == 1));
		app.setNotificationState(id, category == 1);
	}

	public void showWebPage(int id, String url) {
		post(null, id, title(), url, new Intent(app, WebViewActivity.class).putExtra("webview_url", url));
	}

	/** kind 8: a channel message, 9: a welcome message or announcement. */
	public void showChannelMessage(String channelId, int messageId, int kind) {
		post(null, nextId++, title(), app.getString(kind == 9 ? R.string.Notification_Welcome : R.string.Notification_Channel_f, channelId),
				new Intent(app, HomeActivity.class));
	}

	public void showContactAdded(String name) {
		post(null, nextId++, title(), app.getString(R.string.Notification_Contact_Added_f, name), new Intent(app, HomeActivity.class));
	}

	public void showContactAccepted(String name) {
		post(null, nextId++, title(), app.getString(R.string.Notification_Contact_Accepted_f, name), new Intent(app, HomeActivity.class));
	}

	public void showContactRequest(String name) {
		post(null, nextId++, title(), app.getString(R.string.Notification_Contact_Request_f, name),
				new Intent(app, com.torvedor.talkbox.FriendRequestActivity.class));
	}

	/**
	 * An alert for the user while no screen is in front: a notification with the message that opens
	 * onPositive (or the app's home) when tapped. negative and positive name the choices the alert offers.
	 */
	public void showAlert(String message, String negative, String positive, Intent onPositive) {
		post(null, nextId++, positive != null ? positive : title(), message, onPositive != null ? onPositive : new Intent(app, HomeActivity.class));
	}

	public void onThemeDownloaded(String themeName) {
		post(null, nextId++, app.getString(R.string.Notification_Download_Finished_f), themeName,
				new Intent(app, ThemeDownloadManageActivity.class).putExtra("extra_download_finished_notification", true));
	}
}
