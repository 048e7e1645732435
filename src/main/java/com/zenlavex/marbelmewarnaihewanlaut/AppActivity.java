/*
 * Hosts a Cocos2d-x game screen and connects it to platform services across the activity
 * lifecycle: Firebase notifications, in-app billing refresh, AdMob ads, a storage-permission flow,
 * and Google Play flexible in-app updates. All setup happens in onCreate, and only on the
 * task-root instance, which is also the only place activity is set. Every lifecycle override
 * checks activity first, so a non-root instance does none of this work. The update manager is
 * created five seconds after onCreate on a timer thread, and showCompletedUpdate prompts the user
 * once a download finishes. The privacy dialog leads to requestPermission, whose answer comes back
 * in onRequestPermissionsResult under the shared request code 1899.
 */
package com.zenlavex.marbelmewarnaihewanlaut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlavex.library.AdMobInterstitialAdsWrapper;
import com.zenlavex.library.AdMobWrapper;
import com.zenlavex.library.FirebaseWrapper;
import com.zenlavex.library.IAP;
import com.zenlavex.library.OfflineAdsActivity;
import com.zenlavex.wrapper.CreativeWrapper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Static because FirebaseNotificationReceiver is a separate service with no reference to this
	 * activity. While it is false, incoming notification messages are dropped.
	 */
	static boolean activityExist = false;
	/**
	 * Set only on the task-root path of onCreate. A null value marks an instance that skipped
	 * setup, and every override below returns early on it.
	 */
	Activity activity = null;
	private AppUpdateManager mAppUpdateManager;
	private Timer updateTimer;
	/**
	 * Request code passed to each flexible update flow this class launches.
	 */
	private static final int RC_APP_UPDATE = 100;
	
	/**
	 * Refreshes the billing inventory when a purchases-updated broadcast arrives. The refresh is
	 * posted to the UI thread, and broadcasts received on a non-root instance are ignored.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override public void run() {
						IAP.refreshInventory();
					}
				});
			}
		}
	};
	
	public static class FirebaseNotificationReceiver extends FirebaseMessagingService {
		@Override
		public void onMessageReceived(RemoteMessage remoteMessage) {
			if(activityExist){
				if (remoteMessage.getNotification() != null) {
					Map<String, String> data = remoteMessage.getData();
					// Copies every data pair into the notification extras before the notification
					// is built, so the extras go out with it.
					for(String kunci : data.keySet()){ CreativeWrapper.addNotificationExtra(kunci, data.get(kunci)); }
					// Targets the app's launch activity by class name, using the title and body
					// from the message's notification part.
					CreativeWrapper.createNotification(this, Objects.requireNonNull(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent()).getClassName(), "ic_launcher", remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
				}
			}
		}
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before the root check, so even a non-root instance keeps the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// A non-root instance leaves activity null here, so it creates no receiver, timer or ad
		// setup.
		if (!isTaskRoot()) {
			return;
		}
		
		// From API 28, short-edges mode lets the window extend into display cutouts along the
		// short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
		activity = this;
		FirebaseWrapper.init(this);
		CreativeWrapper.initWrapper(this, getResources().getString(R.string.app_name), "", getPackageName(), "Sample+Developer", true);
		CreativeWrapper.setAppIcon(R.mipmap.ic_launcher);
		CreativeWrapper.setChannelId(getResources().getString(R.string.app_name) + " Notification");
		IAP.init(this);
		IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(broadcastReceiver, intentFilter);
		
		///ADS
		OfflineAdsActivity.initTimer(this, 3 * 60);
		getResources().getString(R.string.screen_type).equals("phone");
		
		// With BuildConfig.DEBUG declared false, the third argument passed is true.
		AdMobWrapper.initWithAppID(this, getResources().getString(R.string.ADMOB_APP_ID), !BuildConfig.DEBUG, "");
		AdMobInterstitialAdsWrapper.init(this, getResources().getString(R.string.ADMOB_INTERSTITIAL_ID), R.drawable.android_free_download595, "com.zenlavex.marbelmewarnaihewanudara", true);
		
		// Set last, after the notification wrapper is configured, so the receiver only builds
		// notifications once that setup is done.
		activityExist = true;
		
		// Runs once on a Timer background thread after 5000 ms. Until then mAppUpdateManager is
		// null, which is why onStart, onResume and onStop test it.
		(updateTimer = new Timer()).schedule(new TimerTask() {
			@Override
			public void run() {
				mAppUpdateManager = AppUpdateManagerFactory.create(activity);
				
				mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
						if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
							try {
								mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, RC_APP_UPDATE);
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
							}
						}
					}
				});
				// Registered here, after the check is started, and in onStart. onStop unregisters it.
				mAppUpdateManager.registerListener(installStateUpdatedListener);
			}
		}, 5000);
	}
	
	/**
	 * An instance field is initialized at construction, before onCreate, so it is already non-null
	 * when the timer task and onStart register it.
	 */
	private InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
		@Override
		public void onStateUpdate(InstallState state) {
			// Only a finished download triggers the prompt; any other install status is ignored.
			if (state.installStatus() == InstallStatus.DOWNLOADED) {
				showCompletedUpdate();
			}
		}
	};
	
	/**
	 * May be reached from the install listener or from onResume's update check, so the dialog work
	 * is posted to the UI thread.
	 */
	private void showCompletedUpdate() {
		if(activity == null){ return; }
		runOnUiThread(new Runnable() { @Override public void run() {
			CreativeWrapper.onAppPaused();
			String msg = getResources().getString(R.string.app_name) + " versi terbaru sudah siap digunakan. Ayo segera install untuk menikmati update fitur dan konten terbaru!";
			// Non-cancelable, so the user can only leave by tapping Install. The button's listener
			// is set in onShow; overriding it replaces the default dismiss, so the dialog stays
			// open while completeUpdate runs.
			AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(msg).setTitle("Info Update").setPositiveButton("Install", null).setCancelable(false).create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface dialogInterface) {
				((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
					mAppUpdateManager.completeUpdate();
				}});
			} });
			dialog.show();
		} });
	}
	
	public void showPrivacyPolicy() {
		if(activity == null){ return; }
		runOnUiThread(new Runnable() { @Override public void run() {
			CreativeWrapper.onAppPaused();
			String msg, title, option_positive, option_negative;
			
			// Compares the display name of the default locale's country with "Indonesia"; any
			// other country gets the English text.
			if(Locale.getDefault().getDisplayCountry().equals("Indonesia")){
				msg = getResources().getString(R.string.app_name) + " memerlukan akses ke izin agar berfungsi dengan baik. Kami menangani privasi dengan sangat serius. Untuk mempelajari lebih lanjut tentang cara kami menangani hal ini, baca kebijakan privasi kami : https://www.appmaker.example/privacypolicies.html";
				title = "Memerlukan sejumlah izin";
				option_positive = "Berikutnya";
				option_negative = "Baca Kebijakan Privasi";
			}
			else {
				msg = getResources().getString(R.string.app_name) + " requires access to permissions to function properly. We take privacy very seriously. To learn more about how we handle this, please read our privacy policy : https://www.appmaker.example/privacypolicies.html";
				title = "Requires a number of permissions";
				option_positive = "Next";
				option_negative = "Read Privacy Policy";
			}
			// The button roles are swapped: the positive button carries the read-policy label and
			// the negative button carries the next label.
			AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(msg).setTitle(title).setPositiveButton(option_negative, null).setNegativeButton(option_positive, null).setCancelable(false).create();
			
			dialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface dialogInterface) {
				AlertDialog dlg = (AlertDialog) dialogInterface;
				// Opening the policy leaves the dialog showing, because this listener replaces the
				// button's default dismiss.
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/privacypolicies.html")));
				} });
				dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
					CreativeWrapper.onAppResumed();
					// Resumes the app and requests the permission before dismissing the dialog,
					// which closes only through this button.
					requestPermission();
					dialogInterface.dismiss();
				} });
			} });
			dialog.show();
		} });
	}
	
	/**
	 * The first call in an install returns true and stores ft=false. Every later call returns true
	 * only on API 23+ when write-storage is still denied, and false otherwise.
	 */
	public boolean shouldRequestPermission(){
		if(activity == null){ return false; }
		SharedPreferences sharedPreferences = getSharedPreferences("PermissionPrefs", Context.MODE_PRIVATE);
		if(sharedPreferences.getBoolean("ft", true)) {
			sharedPreferences.edit().putBoolean("ft", false).apply();
			return true;
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED;
			}
		}
		return false;
	}
	
	public void requestPermission(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// 1899 must match the check in onRequestPermissionsResult. Below API 23 nothing is
			// requested.
			ActivityCompat.requestPermissions(this,  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"} ,1899);
		}
	}
	
	@Override public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(activity == null){ return; }
		if(requestCode == 1899) {
			// An empty result array is handled like a denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					// Copies the file whose path and name are held in CreativeWrapper's static
					// fields. On IOException, the user sees a localized failure toast.
					CreativeWrapper.copyFileToSDGranted(CreativeWrapper.cpPath, CreativeWrapper.cpName);
				} catch (IOException e) { e.printStackTrace(); Toast.makeText(this, Locale.getDefault().getDisplayCountry().equals("Indonesia") ? "Gambar gagal disimpan" : "The image could not be saved", Toast.LENGTH_SHORT).show(); }
			} else {
				Toast.makeText(this,  Locale.getDefault().getDisplayCountry().equals("Indonesia") ? "Aplikasi memerlukan izin untuk menyimpan gambar" : "The application requires permission to save the image", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override public void onStart() {
		super.onStart();
		if(activity == null){ return; }
		AdMobWrapper.onStart(activity);
		if(mAppUpdateManager != null){ mAppUpdateManager.registerListener(installStateUpdatedListener); }
	}
	
	@Override public void onResume() {
		super.onResume();
		if(activity == null){ return; }
		// 1 is full app volume for ads; onPause and onStop set it to 0.
		MobileAds.setAppVolume(1);
		AdMobWrapper.onResume(activity);
		// Puts input focus back on the game's GL view if something else holds it.
		if(activity.getCurrentFocus() != Cocos2dxGLSurfaceView.getInstance()){
			Cocos2dxGLSurfaceView.getInstance().requestFocus();
		}
		// onResume already runs on the UI thread, so this executes immediately.
		activity.runOnUiThread(new Runnable() { @Override public void run() { IAP.onResume(); } });
		if(mAppUpdateManager != null) {
			mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
				// Re-shows the install prompt for a download that finished while the app was away.
				if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) { showCompletedUpdate(); }
				// Resumes a flexible update flow that was started earlier and is still in
				// progress.
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
					try {
						mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activity, RC_APP_UPDATE);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override public void onPause() {
		super.onPause();
		if(activity == null){ return; }
		MobileAds.setAppVolume(0);
		AdMobWrapper.onPause(activity);
	}
	
	@Override public void onStop() {
		super.onStop();
		if(activity == null){ return; }
		MobileAds.setAppVolume(0);
		AdMobWrapper.onStop(activity);
		if(mAppUpdateManager != null){ mAppUpdateManager.unregisterListener(installStateUpdatedListener); }
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		if(activity == null){ return; }
		AdMobWrapper.onDestroy(activity);
		// Cancels the delayed update check if the activity is destroyed within five seconds. The
		// timer is created on the same root path that sets activity.
		updateTimer.cancel();
		if(IAP.mBillingClient != null){ IAP.mBillingClient.endConnection(); }
		// the receiver is only registered when onCreate ran to completion
		unregisterReceiver(broadcastReceiver);
	}
	
	@Override public void onBackPressed() {
		// The ad wrapper may consume the back press by returning true; otherwise, or on a non-root
		// instance, the default back behaviour runs.
		if(activity == null || !AdMobWrapper.onBackPressed()) { super.onBackPressed(); }
	}
}
