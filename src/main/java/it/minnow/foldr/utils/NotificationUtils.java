/*
 * Posts sign-in related system notifications for a document provider and reads back which one
 * launched the app. The public SendNotification picks the title from the type and hands off to a
 * private overload that drops repeats of the same type within a short window, using static fields
 * shared by all callers. Each type's int value serves as the intent extra, the PendingIntent
 * request code and the notification id, and GetNotificationType turns that extra back into the
 * enum when FoldrTabActivity is started from a notification.
 */
package it.minnow.foldr.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import it.minnow.foldr.R;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.screens.main.FoldrTabActivity;

import java.util.Date;

public class NotificationUtils {
	/**
	 * The int values travel in intents and serve as notification ids, so they must stay unique;
	 * TypeForValue maps any unknown value to None.
	 */
	public static enum NotificationType {
		None(0),
		DocumentProviderSharedModeSignIn(1),
		DocumentProviderNoAccount(2),
		DocumentProviderAutoLogout(3),
		DocumentProviderLoginFailed(4);

		private int value;

		private NotificationType(int value) {
			this.value = value;
		}

		public int GetValue() {
			return this.value;
		}

		public static NotificationType TypeForValue(int value) {
			for (NotificationType type : NotificationType.values()) {
				if (type.GetValue() == value) {
					return type;
				}
			}

			return None;
		}
	}

	/**
	 * Milliseconds; a repeat of the last type sent sooner than this is dropped.
	 */
	private static final int MinResendNotificationPeriod = 10000;

	private static NotificationType lastNotificationType = NotificationType.None;
	private static Date lastNotificationTime;

	public static void SendNotification(Context context, NotificationType notification) {
		int messageId = 0;

		switch (notification) {
		case None:
			return;

		case DocumentProviderLoginFailed:
		// These two cases share the sign-in title; the body text is the same for every type.
		case DocumentProviderSharedModeSignIn:
			messageId = R.string.SIGN_IN;
			break;

		case DocumentProviderNoAccount:
			messageId = R.string.ADD_ACCOUNT;
			break;

		case DocumentProviderAutoLogout:
			messageId = R.string.SIGNED_OUT;
			break;
		default:
			Logger.w("Foldr", "NotificationUtils: Unknown notification (" + notification + ")");
			return;
		}

		String title = context.getString(messageId);
		String text = context.getString(R.string.ALLOW_DOCUMENT_PROVIDER_SIGN_IN);

		SendNotification(context, notification, title, text);
	}

	@SuppressWarnings("deprecation")
	private static void SendNotification(Context context, NotificationType notificationType, String title, String text) {
		Date now = new Date();

		// Only the latest type is remembered: A at 0 ms then A at 4000 ms drops the second without
		// moving the timestamp, so A at 11000 ms shows; A, B, A within the window shows all three
		// because B replaces the stored type.
		if (lastNotificationType == notificationType) {
			if (lastNotificationTime != null) {
				long diff = now.getTime() - lastNotificationTime.getTime();

				if (diff < MinResendNotificationPeriod) {
					return;
				}
			}
		}

		// Recorded before the notification is built, so a send that fails below still counts
		// toward suppression.
		lastNotificationType = notificationType;
		lastNotificationTime = now;

		try {
			Intent intent = new Intent(context, FoldrTabActivity.class);
			intent.putExtra("NotificationId", notificationType.GetValue());

			// The type as request code gives each type its own PendingIntent; FLAG_UPDATE_CURRENT
			// replaces its extras with the latest notification of that type.
			PendingIntent pIntent = PendingIntent.getActivity(context, notificationType.GetValue(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(pIntent);

			// Get an instance of the NotificationManager service
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Build the notification and issue it with the notification manager.
			if (notificationManager != null) {
				// With the type as the id, a new notification of a type replaces the one already
				// shown for it.
				notificationManager.notify(notificationType.GetValue(), notificationBuilder.build());
			}
		} catch (Exception ex) {
			Logger.e("Foldr", "Failed to send notification", ex);
		}
	}

	public static NotificationType GetNotificationType(Intent intent) {
		if (intent == null) {
			return NotificationType.None;
		}

		// An intent without the extra falls back to None's value and so resolves to None.
		int value = intent.getIntExtra("NotificationId", NotificationType.None.GetValue());

		return NotificationType.TypeForValue(value);
	}

}
