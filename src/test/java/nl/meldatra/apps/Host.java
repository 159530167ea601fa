/*
 * Test harness that each test builds afresh. The constructor resets static state left by earlier
 * tests, builds one AudioService and one AudioCacheService and binds the app to them, and counts
 * FileDownloader runs through their ended broadcasts. launch starts the launcher activity; pump
 * and waitFor then loop over the main looper, the services the app started, the queued AsyncTasks
 * and the running downloads, so a test only looks at the app after it has settled. The static
 * helpers find rows and context menus and read the screen back as text.
 */
package nl.meldatra.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for the app under Robolectric, and no more: the stand-in content server
 * on this machine, one real AudioService and AudioCacheService for the app to bind, each intent
 * the app starts handed to a real instance of its service, and the app's AsyncTasks run in turn.
 */
final class Host {
	/**
	 * Static so that one server on port 8765 serves stubs/content to every test in the JVM; only
	 * the first Host starts it.
	 */
	static ContentServer server;
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player;
	final AudioCacheService cache;
	/**
	 * Holds AsyncTask work handed over by the executor override; waitFor runs these one at a time
	 * in submission order instead of on a thread pool.
	 */
	final List<Runnable> tasks = new ArrayList<>();
	/** The activity launched last. */
	ActivityController<? extends Audio433527> controller;
	/** The actions of the intents the app started, in order. */
	final List<String> started = new ArrayList<>();
	// FileDownloader runs on its own worker thread, as on a device; downloads not yet ended.
	private FileDownloader downloader;
	/**
	 * Raised by deliver for each FileDownloader intent without an action and lowered by the ended
	 * receiver; while it is positive, waitFor sleeps instead of returning.
	 */
	private int downloads;
	/**
	 * Shared by all three services, so every onStartCommand gets a new, increasing start id.
	 */
	private int startId;

	Host() throws Exception {
		if (server == null) {
			server = ContentServer.start(8765, new File("stubs/content"));
		}
		// Clearing the static registered cache maps starts each Host with no map in memory, so
		// cached state carries over only through files.
		for (String file : new String[]{"audio_cache.dat", "Audio433527_cache.dat", "other_cache.dat"}) {
			AudioCacheService.registerCacheMap(file, null);
		}
		// Likewise drops the playlist manager's static loaded playlist.
		Audio433527_PlaylistManager.setLoadedPlaylist(null);
		// a new process: no receivers left over from an earlier test's application
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// Must be in place before any activity or service runs an AsyncTask, or that task would
		// bypass the tasks list.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Media files last three seconds; bundled files are told apart by their place in the APK.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Turns a descriptor source into a key of "offset:" plus its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset:" + offset);
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The app binds with these intents, and bind answers with the same instances that deliver
		// starts, so bound calls and started commands reach one service.
		bind(new Intent("nl.meldatra.apps.audio.action.START", null, app, AudioService.class), player);
		bind(new Intent("nl.meldatra.apps.AudioCache.action.START", null, app, AudioCacheService.class), cache);
		IntentFilter ended = new IntentFilter();
		// Any of the three results ends a download, so each lowers downloads once.
		for (String result : new String[]{"DOWNLOADED", "CANCELLED", "ERROR"}) {
			ended.addAction("nl.meldatra.apps.FileDownloader.broadcast." + result);
		}
		ended.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				downloads--;
			}
		}, ended);
	}

	/**
	 * Registers this instance's binder for the exact intent, so the app's bindService with it
	 * connects here instead of to a newly built service.
	 */
	private void bind(Intent intent, android.app.Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** Starts the launcher activity as the system does, and lets the app settle. */
	Audio433527 launch(Intent extras) throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		// The component comes from the manifest's launcher entry, so launch follows whichever
		// Audio433527 subclass the app declares there.
		Class<? extends Audio433527> activityClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Audio433527.class);
		// setup runs create, start, postCreate, resume and visible; the following pump then lets
		// the posted work finish.
		controller = Robolectric.buildActivity(activityClass, intent).setup();
		pump();
		return controller.get();
	}

	/** Runs what the app has posted, started and queued until nothing is left. */
	void pump() throws Exception {
		// A condition that never holds makes waitFor return only once nothing is left to run.
		waitFor(() -> false);
	}

	/** Pumps until done holds, or until nothing is left to run. */
	void waitFor(BooleanSupplier done) throws Exception {
		// The 20 second limit turns an app that never settles, such as one with an endless
		// download, into a failure instead of a hang.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each pass idles the main looper, then checks done, then takes one unit of work in
			// the order started service, AsyncTask, running download. Taking one unit per pass
			// lets its results be idled before the next.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (done.getAsBoolean()) {
				return;
			} else if (next != null) {
				deliver(next);
			} else if (!tasks.isEmpty()) {
				tasks.remove(0).run();
			} else if (downloads > 0) {
				// Downloads run on the downloader's own thread, so sleeping is the only way to
				// wait until their ended broadcasts lower the count.
				Thread.sleep(5);
			} else {
				return;
			}
		}
		throw new AssertionError("the app did not settle");
	}

	/** Lets time pass on the main thread, e.g. to the end of a track. */
	void advance(long millis) throws Exception {
		// idleFor moves the main looper's clock so timed callbacks such as a track's end fire, and
		// pump then runs whatever they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	void deliver(Intent intent) throws Exception {
		started.add(intent.getAction());
		// The target is chosen by the intent's component, so only explicit intents can be
		// delivered.
		Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
		if (serviceClass == AudioService.class) {
			player.onStartCommand(intent, 0, ++startId);
		} else if (serviceClass == AudioCacheService.class) {
			cache.onStartCommand(intent, 0, ++startId);
		} else if (serviceClass == FileDownloader.class) {
			// One downloader is kept for the Host's whole life, so queued downloads share its
			// worker.
			if (downloader == null) {
				downloader = Robolectric.buildService(FileDownloader.class).create().get();
			}
			// Only intents without an action raise the count; the ended receiver lowers it once
			// per DOWNLOADED, CANCELLED or ERROR broadcast.
			if (intent.getAction() == null) {
				downloads++;
			}
			downloader.onStartCommand(intent, 0, ++startId);
		} else {
			// an IntentService: its work runs here, in order
			@SuppressWarnings({"unchecked", "rawtypes"})
			ServiceController<?> controller = Robolectric.buildService((Class) serviceClass, intent).create();
			Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(controller.get(), intent);
			controller.destroy();
		}
	}

	/** Long-presses a row, as the user does, and picks the action of that menu group; pump() runs it. */
	void chooseRowAction(Audio433527 activity, int row, int group) throws Exception {
		ListView menu = rowMenu(activity, row);
		// Matches by group id, not by position, so the menu may list its items in any order.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getGroupId() == group) {
				menu.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("row " + row + " offers no action " + group);
	}

	/** The row's context menu, shown by a long press. */
	static ListView rowMenu(Audio433527 activity, int row) {
		row(activity, row).performLongClick();
		// Searches the newest dialog's view tree breadth-first from its decor view, appending
		// children as it goes, and stops at the first ListView.
		List<View> views = new ArrayList<>(Collections.singletonList(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof ListView) {
				return (ListView) view;
			}
			for (int child = 0; view instanceof ViewGroup && child < ((ViewGroup) view).getChildCount(); child++) {
				views.add(((ViewGroup) view).getChildAt(child));
			}
		}
		throw new AssertionError("no menu");
	}

	/** The row on screen, scrolled to. */
	static View row(Audio433527 activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Scrolling followed by an exact measure and layout at the current size binds the row;
		// without it findViewHolderForAdapterPosition returns null for a row not laid out.
		list.scrollToPosition(row);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(row).itemView;
	}

	/** The user allows or refuses the app to change system settings. */
	static void allowWriteSettings(Context context, boolean allowed) {
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	static String text(View root, int id) {
		return String.valueOf(((TextView) root.findViewById(id)).getText());
	}

	/** What the screen shows: title, rows (">" marks the current one) and the controls. */
	static String describe(Audio433527 activity) {
		// Lists the title first, then one line per adapter item, each scrolled to in turn, and the
		// player bar last.
		StringBuilder screen = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = row(activity, i);
			screen.append(row.findViewById(R.id.now_playing).getVisibility() == View.VISIBLE ? "> " : "  ")
					.append(text(row, R.id.title)).append(" | ").append(text(row, R.id.description)).append('\n');
		}
		View window = activity.getWindow().getDecorView();
		return screen.append('[').append(text(window, R.id.track_title)).append("] ")
				.append(text(window, R.id.time_current)).append(" / ").append(text(window, R.id.time_total)).toString();
	}

	static void screenshot(Audio433527 activity, File png) throws Exception {
		View window = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; createBitmap throws on a zero width or height, so
		// the window must have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
