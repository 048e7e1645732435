/*
 * Drives AppActivity under Robolectric and checks what its launch, lifecycle, push, update,
 * privacy and permission paths leave behind: views, window flags, the notification channel, the
 * purchases receiver, dialogs, started intents and saved files. Most tests start it through
 * launch(), which runs it to resumed and drains the main looper. Results that a background thread
 * posts back, such as billing answers, are waited for with await(). Static state is shared between
 * tests: AppActivity.activityExist, IAP.purchases, the Cocos2dxGLSurfaceView instance and the
 * default Locale. Tests that depend on one of these set it first.
 */
package com.zenlavex.marbelmewarnaihewanlaut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlavex.library.IAP;
import com.zenlavex.wrapper.CreativeWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * Action of the broadcast whose receiver the tests look for; launch should register one, while
	 * destroy or a start that is not task root should leave none.
	 */
	private static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds AppActivity from the app's launch intent and runs it through create, start and resume
	 * with setup(), then idles so work it posted has run before the caller asserts.
	 */
	private ActivityController<AppActivity> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
		idle();
		return controller;
	}

	/**
	 * Posted tasks run only when the main looper is idled here, so every check after a post calls
	 * this first.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Waits for what a background thread hands to the main looper. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about 10 s), idling the main looper each round so a
		// result posted there can land; the assert after the loop fails the test if it never did.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(100); idle(); }
		assertTrue(done.getAsBoolean());
	}

	/**
	 * True while any registered receiver has a filter that matches the purchases action.
	 */
	private boolean purchasesReceiverRegistered() { return shadowOf(app).hasReceiverForIntent(new Intent(PURCHASES_UPDATED)); }

	@Test public void launchAsRootSetsUpTheGame() throws InterruptedException {
		// Cleared first so the final wait proves that this launch fetched the purchases.
		IAP.purchases = null;
		AppActivity activity = launch().get();
		assertTrue(AppActivity.activityExist);
		// The engine's GL view must be the first child of the content frame.
		assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// A non-zero masked value means the keep-screen-on bit is set in the window flags.
		assertNotEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
		// The channel id is the app name plus " Notification"; the push test expects the same id
		// on posted notifications.
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(activity.getString(R.string.app_name) + " Notification"));
		assertTrue(purchasesReceiverRegistered());
		// Billing answers on another thread, so the test waits instead of asserting at once.
		await(() -> IAP.purchases != null);
	}

	@Test public void secondInstanceDoesNothing() {
		// Reset because earlier launches leave the static true; the assert below then shows that
		// this start did not set it.
		AppActivity.activityExist = false;
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
		// Set before setup() so the activity already counts as not task root when it is created.
		shadowOf(controller.get()).setIsTaskRoot(false);
		controller.setup();
		assertFalse(AppActivity.activityExist);
		assertFalse(purchasesReceiverRegistered());
		// Back must still finish an instance that skipped the game setup.
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		// Runs the rest of the lifecycle to check that teardown does not fail on this instance.
		controller.pause().stop().destroy();
	}

	@Test public void purchasesBroadcastRefreshesTheInventory() throws InterruptedException {
		launch();
		// Cleared after launch so only the refresh triggered by the broadcast can set it again.
		IAP.purchases = null;
		app.sendBroadcast(new Intent(PURCHASES_UPDATED));
		await(() -> IAP.purchases != null);
		// With no store to answer, the query gives an empty list, not null.
		assertEquals(Collections.emptyList(), IAP.purchases);
	}

	@Test public void lifecycleRefocusesTheGameAndClosesBilling() {
		ActivityController<AppActivity> controller = launch();
		// An extra focusable view takes focus so the game's view has lost it before the pause.
		View other = new View(controller.get());
		other.setFocusableInTouchMode(true);
		controller.get().addContentView(other, new ViewGroup.LayoutParams(1, 1));
		other.requestFocus();
		Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
		assertFalse(view.hasFocus());
		// A pause and resume cycle alone must hand focus back to the GL view.
		controller.pause().resume();
		assertTrue(view.hasFocus());
		// Destroy must close the billing connection and unregister the purchases receiver.
		controller.pause().stop().destroy();
		assertEquals(BillingClient.ConnectionState.CLOSED, IAP.mBillingClient.getConnectionState());
		assertFalse(purchasesReceiverRegistered());
	}

	@Test public void backPressFinishesWhenNoAdConsumesIt() {
		// The ad code answers false to the back press, so AppActivity itself must finish.
		AppActivity activity = launch().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Always carries the data keys level=3 and theme=sea; with withNotification, the gcm.n keys
	 * (gcm.n.e=1 plus a title and body) also give the RemoteMessage a notification part.
	 */
	private static RemoteMessage message(boolean withNotification) {
		Bundle bundle = new Bundle();
		bundle.putString("level", "3");
		bundle.putString("theme", "sea");
		if (withNotification) {
			bundle.putString("gcm.n.e", "1");
			bundle.putString("gcm.n.title", "New animals");
			bundle.putString("gcm.n.body", "Colour the whale");
		}
		return new RemoteMessage(bundle);
	}

	@Test public void pushMessagePostsNotificationOnlyAfterLaunchAndWithNotificationPart() {
		AppActivity.FirebaseNotificationReceiver receiver = Robolectric.setupService(AppActivity.FirebaseNotificationReceiver.class);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		AppActivity.activityExist = false;
		// Sent while activityExist is false, so it must be dropped; the zero count below includes
		// it.
		receiver.onMessageReceived(message(true));
		launch();
		// A data-only message posts nothing, even after launch.
		receiver.onMessageReceived(message(false));
		assertEquals(0, shadowOf(manager).size());
		receiver.onMessageReceived(message(true));
		// Only the third message, sent after launch and with a notification part, posts one.
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name) + " Notification", notification.getChannelId());
		assertEquals("New animals", shadowOf(notification).getContentTitle());
		assertEquals("Colour the whale", shadowOf(notification).getContentText());
		// Tapping must reopen AppActivity with the data keys as string extras.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("3", tap.getStringExtra("level"));
		assertEquals("sea", tap.getStringExtra("theme"));
	}

	/** The library's fake Play Store, recording each started update flow's availability. */
	static class RecordingAppUpdateManager extends FakeAppUpdateManager {
		/**
		 * Availability of each AppUpdateInfo passed to startUpdateFlowForResult, in call order.
		 */
		final List<Integer> flowsStartedFor = new ArrayList<>();
		RecordingAppUpdateManager(Context context) { super(context); }
		@Override public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
			flowsStartedFor.add(info.updateAvailability());
			// Delegates after recording so that the fake still shows its confirmation dialog.
			return super.startUpdateFlowForResult(info, type, activity, requestCode);
		}
	}

	/**
	 * Robolectric shadow that makes AppUpdateManagerFactory.create return the static fake; a test
	 * must assign fake before launch, or create returns null.
	 */
	@Implements(AppUpdateManagerFactory.class)
	public static class ShadowAppUpdateManagerFactory {
		static RecordingAppUpdateManager fake;
		@Implementation public static AppUpdateManager create(Context context) { return fake; }
	}

	@Test @Config(shadows = ShadowAppUpdateManagerFactory.class)
	public void flexibleUpdateDownloadsThenInstallsFromTheDialog() throws InterruptedException {
		// Shared with the shadow before launch so that the activity's create receives this fake.
		RecordingAppUpdateManager fake = ShadowAppUpdateManagerFactory.fake = new RecordingAppUpdateManager(app);
		// Offers version code 509 as a flexible update.
		fake.setUpdateAvailable(509, AppUpdateType.FLEXIBLE);
		ActivityController<AppActivity> controller = launch();
		// The update check answers asynchronously, so wait until the fake shows its confirmation
		// dialog.
		await(fake::isConfirmationDialogVisible);
		fake.userAcceptsUpdate();
		fake.downloadStarts();
		// A stop and resume cycle during the download is expected to start the flow again for the
		// update in progress.
		controller.pause().stop().restart().resume();
		idle();
		// Two flows: one at launch for UPDATE_AVAILABLE and one on resume for
		// DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS.
		assertEquals(List.of(UpdateAvailability.UPDATE_AVAILABLE, UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS), fake.flowsStartedFor);
		// A finished download must bring up the "Info Update" dialog and pause the game.
		fake.downloadCompletes();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info Update", shadowOf(dialog).getTitle());
		assertTrue(Cocos2dxGLSurfaceView.getInstance().paused);
		// The positive button starts the fake's install, and the dialog stays open after the
		// click.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(fake.isInstallSplashScreenVisible());
		assertTrue(dialog.isShowing());
	}

	@Test public void privacyPolicyDialogReadsThePolicyThenAsksForStorage() {
		// Dialog texts follow the default locale, so it is pinned here; the test changes it again
		// below.
		Locale.setDefault(Locale.US);
		AppActivity activity = launch().get();
		activity.showPrivacyPolicy();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Requires a number of permissions", shadowOf(dialog).getTitle());
		assertTrue(Cocos2dxGLSurfaceView.getInstance().paused);
		Button read = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Read Privacy Policy", read.getText());
		// Reading the policy starts a VIEW intent for the policy address and leaves the dialog
		// open.
		read.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.appmaker.example/privacypolicies.html", browser.getDataString());
		assertTrue(dialog.isShowing());
		// The negative button closes the dialog, resumes the game and asks for write storage with
		// request code 1899.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(Cocos2dxGLSurfaceView.getInstance().paused);
		assertEquals(1899, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertFalse(dialog.isShowing());
		// With the Indonesian locale, the same dialog takes its title from the in-ID strings.
		Locale.setDefault(new Locale("in", "ID"));
		activity.showPrivacyPolicy();
		idle();
		assertEquals("Memerlukan sejumlah izin", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test public void permissionIsAskedFirstThenOnlyWhileDenied() {
		AppActivity activity = launch().get();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The first call after launch answers true even though the permission is granted; after
		// that, only a denial makes it true again.
		assertTrue(activity.shouldRequestPermission());
		assertFalse(activity.shouldRequestPermission());
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(activity.shouldRequestPermission());
	}

	@Test public void grantedPermissionSavesTheDrawingElseAToast() throws IOException {
		Locale.setDefault(Locale.US);
		AppActivity activity = launch().get();
		// A three-byte temp file acts as the drawing, and the game's static cpPath and cpName
		// point at it.
		File drawing = File.createTempFile("drawing", ".png");
		Files.write(drawing.toPath(), new byte[]{7, 8, 9});
		CreativeWrapper.cpPath = drawing.getPath();
		CreativeWrapper.cpName = "sea.png";
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// A grant for request 1899 copies cpPath into the shared Pictures folder under cpName,
		// with no toast.
		activity.onRequestPermissionsResult(1899, storage, new int[]{PackageManager.PERMISSION_GRANTED});
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sea.png");
		assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(saved.toPath()));
		assertNull(ShadowToast.getLatestToast());
		// A denial shows the localized toast instead of saving.
		activity.onRequestPermissionsResult(1899, storage, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("The application requires permission to save the image", ShadowToast.getTextOfLatestToast());
		Locale.setDefault(new Locale("in", "ID"));
		// An empty results array also counts as not granted; here the toast text is Indonesian.
		activity.onRequestPermissionsResult(1899, storage, new int[0]);
		assertEquals("Aplikasi memerlukan izin untuk menyimpan gambar", ShadowToast.getTextOfLatestToast());
	}
}
