package com.weibo.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.weibo.messenger.handler.runnable.ReceiveMessage;
import com.weibo.messenger.net.connect.ConnectionController;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.SplashView;
import com.weibo.messenger.view.TabMainFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StandInServer;

/**
 * Runs the app under Robolectric as a phone would: from SplashView's launcher intent, its
 * settings pointed at the stand-in server on 127.0.0.1 (started here unless one runs), the
 * services and activities it starts started here, the app's log and a screenshot of each screen
 * it reaches in the given folder. Used with the shadows ShadowReceiverContext and
 * ShadowLocalActivityManager.
 */
public class AppRun {

	/**
	 * The one application object Robolectric gives each test.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The folder for app.log and the screenshots.
	 */
	private final File mOut;
	private StandInServer mServer;
	/**
	 * Null until pump sees the app start its service; afterwards every start intent goes to this
	 * same instance.
	 */
	private ServiceController<WeiyouService> mService;
	/**
	 * The screen in front, as set by show; pump takes new activity starts from it.
	 */
	private Activity mTop;
	/**
	 * Counts screenshots, to number the file names.
	 */
	private int mShots;
	/**
	 * Set by the receiver for the contact-sync broadcast and cleared by signIn before it clicks.
	 */
	private volatile boolean mSynced;

	public AppRun(File out) {
		mOut = out;
	}

	/** Starts the app from its launcher until the main frame shows. */
	public TabMainFrame start() throws Exception {
		// The output folder is created before app.log is opened in it.
		mOut.mkdirs();
		// The app starts anew, as in a process of its own: what a test before left in its statics goes.
		ReflectionHelpers.setStaticField(ConnectionController.class, "mOnLine", false);
		((Map<?, ?>) ReflectionHelpers.getStaticField(ReceiveMessage.class, "msgDuplicateRemovalMap")).clear();
		// The app's log goes to app.log, flushed on every line.
		ShadowLog.stream = new PrintStream(new FileOutputStream(new File(mOut, "app.log")), true);
		// Each activity its own base context, so that receivers get their screen (ShadowReceiverContext).
		System.setProperty("robolectric.createActivityContexts", "true");
		// If a connection to 8081 succeeds, a server already runs and mServer stays null.
		try (Socket running = new Socket("127.0.0.1", 8081)) {
			ShadowLog.stream.println("stand-in server already running");
		} catch (Exception notRunning) {
			mServer = StandInServer.start(8080, 8081);
		}
		// The sign-in's contact sync sets who is a friend and which chats are whose: signIn waits
		// for it, so that what a Peer does comes after it.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mSynced = true;
			}
		}, new IntentFilter("weiyouFavoritesPullDownRefresh"));
		// Written before the launch, so the splash screen reads these addresses.
		pointSettingsAt("127.0.0.1", "127.0.0.1:8080");
		device(mApp);
		// the phone has its memory card in, where recordings and received files go
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same intent the launcher sends, aimed at SplashView.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(mApp, SplashView.class);
		// setup takes the splash screen through create, start and resume before it is put in
		// front.
		show(Robolectric.buildActivity(SplashView.class, launcher).setup().get());
		// The splash screen starts the main frame, which pump builds and puts in front.
		pump(() -> mTop instanceof TabMainFrame);
		return (TabMainFrame) mTop;
	}

	/**
	 * Signs in with the main frame's form and waits until the service is online and what the
	 * sign-in opens (the first sign-in's suggestions, opened before the sync ends) is in front.
	 */
	public void signIn(TabMainFrame frame, String account, String password) throws Exception {
		// With the form hidden (already signed in), nothing is typed and the call only waits.
		if (frame.findViewById(R.id.rl_login).getVisibility() == View.VISIBLE) {
			((EditText) frame.findViewById(R.id.et_account)).setText(account);
			((EditText) frame.findViewById(R.id.et_password)).setText(password);
			// Cleared before the click, so only the broadcast of this sign-in counts.
			mSynced = false;
			frame.findViewById(R.id.bt_login).performClick();
			shot();
		}
		// No activity start may still be pending, so what the sign-in opens is already in front
		// when this returns.
		pump(() -> WeiyouService.isOnline() && mSynced && shadowOf(mApp).peekNextStartedActivity() == null);
	}

	public void stop() {
		try {
			// The service may never have started if the app did not get that far.
			if (mService != null) {
				mService.destroy();
			}
		} finally {
			// Stops only a server this run started itself.
			if (mServer != null) {
				mServer.stop();
			}
		}
	}

	public Activity top() {
		return mTop;
	}

	/** The running service, once the app has started it. */
	public WeiyouService service() {
		// Throws until pump has built the service, so call it after start.
		return mService.get();
	}

	/** The hosts the code names, pointed at this machine; the entrance sets the rest. */
	private void pointSettingsAt(String host, String web) {
		// commit writes at once, before the app reads these keys.
		mApp.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE).edit()
				.putString("HostAddr", host)
				.putString("HostDefaultAddr", host)
				.putString("EntranceUrl", "http://" + web + "/entrance")
				.putString("HostApiAddr", "http://" + web)
				.putString("HostDefaultApiAddr", "http://" + web)
				.putString("HostWebAddr", web)
				.putString("HostOpenApiAddr", web)
				.putString("HostActivationAddr", web)
				.commit();
	}

	/** A phone on Wi-Fi with an IMEI, as the context's managers tell it. */
	private static void device(Context context) {
		// A connected Wi-Fi network reported as the active one.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name for this network as well, to "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		// The device id, the same one a Peer uses to count as this phone.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("356938035643809");
	}

	/**
	 * Runs the app until the condition holds (60 s at most): services and activities it starts
	 * start here, the activity in front being the last started.
	 */
	public void pump(Callable<Boolean> condition) throws Exception {
		// At most 1200 rounds with a 50 ms sleep each, about 60 seconds of real time; the
		// condition is checked before each round, so a condition that already holds costs nothing.
		for (int i = 0; i < 1200 && !condition.call(); i++) {
			Intent started;
			// Takes every service start since the last round, in order.
			while ((started = shadowOf(mApp).getNextStartedService()) != null) {
				if (mService == null) {
					// Built from the first start intent; create runs only once its context is in
					// place.
					mService = Robolectric.buildService(WeiyouService.class, started);
					// A service registers its receivers on its own context, as on a device.
					Context own = mApp.createPackageContext(mApp.getPackageName(), 0);
					// and, as on a phone, that context knows the application
					ReflectionHelpers.setField(ReflectionHelpers.getField(own, "mPackageInfo"), "mApplication", mApp);
					// The service becomes that context's outer context, so what is registered
					// through it refers to the service.
					ReflectionHelpers.callInstanceMethod(own, "setOuterContext",
							ClassParameter.from(Context.class, mService.get()));
					ReflectionHelpers.setField(ContextWrapper.class, mService.get(), "mBase", own);
					// The new context has managers of its own, which need the same network and
					// device id.
					device(mService.get());
					mService.create();
				}
				// The loop index serves as the start id.
				mService.withIntent(started).startCommand(0, i);
			}
			// Only one new activity is built per round; any more come in the next rounds.
			Intent next = shadowOf(mTop).getNextStartedActivity();
			if (next != null) {
				// The class named in the intent is built and set up with that intent, then put in
				// front by show.
				show(Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
						next).setup().get());
			}
			// The app's clock goes on with the real one, so that its delayed posts run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/**
	 * The back key on the screen in front: the screen under it, paused while it was covered,
	 * comes in front again, resumes and is drawn as it stands then.
	 */
	public void back(Activity under) throws Exception {
		// The screen in front handles back first; the one under it is then paused and resumed by
		// hand, which brings it in front again.
		mTop.onBackPressed();
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(under);
		system.callActivityOnResume(under);
		// Drawing the decor view puts it on screen as it stands after the resume.
		View v = under.getWindow().getDecorView();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		// The screen under becomes mTop, the task list's top, and is shot.
		show(under);
	}

	/** The activity in front, as the task list tells the app. */
	private void show(Activity activity) throws Exception {
		mTop = activity;
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Top and base are both this activity, as the only task the app sees.
		task.topActivity = mTop.getComponentName();
		task.baseActivity = mTop.getComponentName();
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// Each screen put in front gets a screenshot.
		shot();
	}

	/** A PNG of the screen in front, numbered in the order taken. */
	public void shot() throws Exception {
		// Runs what is due on the main looper first, so the picture shows the state after pending
		// posts.
		shadowOf(Looper.getMainLooper()).idle();
		View v = mTop.getWindow().getDecorView();
		// At least 1 by 1, since Bitmap.createBitmap rejects a width or height of zero, which a
		// view not yet laid out has.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// For example, the third shot, taken of SettingView, is named 3-SettingView.png.
		String name = ++mShots + "-" + mTop.getClass().getSimpleName() + ".png";
		try (FileOutputStream o = new FileOutputStream(new File(mOut, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
