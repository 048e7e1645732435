package com.zenlavex.wrapper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Stand-in for the maker's CreativeWrapper library, written from its callers: it keeps the app's
 * activity, icon and channel, posts push notifications, pauses and resumes the game's view and
 * saves the file that the game left in cpPath to shared storage.
 */
public class CreativeWrapper {
	/** Set by the game: the file to save and the name it is saved under. */
	public static String cpPath, cpName;
	static Activity activity;
	static int appIcon;
	static String channelId;
	static final Bundle notificationExtras = new Bundle();

	public static void initWrapper(Activity act, String name, String appId, String packageName, String developerName, boolean live) {
		activity = act;
	}

	public static void setAppIcon(int icon) { appIcon = icon; }

	/** Keeps the channel id and creates the notification channel of that name. */
	public static void setChannelId(String id) {
		channelId = id;
		activity.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT));
	}

	public static void addNotificationExtra(String key, String value) { notificationExtras.putString(key, value); }

	/** Posts a notification whose tap opens className with the extras added since the last one. */
	public static void createNotification(Context context, String className, String iconName, String title, String body) {
		Intent intent = new Intent().setClassName(context, className).putExtras(notificationExtras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationExtras.clear();
		PendingIntent tap = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, channelId).setSmallIcon(appIcon)
				.setContentTitle(title).setContentText(body).setContentIntent(tap).setAutoCancel(true).build();
		context.getSystemService(NotificationManager.class).notify((int) System.currentTimeMillis(), notification);
	}

	public static void onAppPaused() { Cocos2dxGLSurfaceView.getInstance().onPause(); }

	public static void onAppResumed() { Cocos2dxGLSurfaceView.getInstance().onResume(); }

	/** Copies the file at path to the shared Pictures folder under name. */
	public static void copyFileToSDGranted(String path, String name) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		Files.copy(new File(path).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
