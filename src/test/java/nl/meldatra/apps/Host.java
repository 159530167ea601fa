package nl.meldatra.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for the app under Robolectric, and no more: the stand-in content server
 * on this machine, one real AudioService and AudioCacheService for the app to bind, each intent
 * the app starts handed to a real instance of its service, and the app's AsyncTasks run in turn.
 */
final class Host {
	static ContentServer server;
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player;
	final AudioCacheService cache;
	final List<Runnable> tasks = new ArrayList<>();
	private int startId;

	Host() throws Exception {
		if (server == null) {
			server = ContentServer.start(8765, new File("stubs/content"));
		}
		for (String file : new String[]{"audio_cache.dat", "Audio433527_cache.dat", "other_cache.dat"}) {
			AudioCacheService.registerCacheMap(file, null);
		}
		Audio433527_PlaylistManager.setLoadedPlaylist(null);
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Media files last three seconds; bundled files are told apart by their place in the APK.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset:" + offset);
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent("nl.meldatra.apps.audio.action.START", null, app, AudioService.class), player);
		bind(new Intent("nl.meldatra.apps.AudioCache.action.START", null, app, AudioCacheService.class), cache);
	}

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
		Class<? extends Audio433527> activityClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Audio433527.class);
		Audio433527 activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		pump();
		return activity;
	}

	/** Runs what the app has posted, started and queued until nothing is left. */
	void pump() throws Exception {
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				deliver(next);
			} else if (!tasks.isEmpty()) {
				tasks.remove(0).run();
			} else {
				return;
			}
		}
		throw new AssertionError("the app did not settle");
	}

	/** Lets time pass on the main thread, e.g. to the end of a track. */
	void advance(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	void deliver(Intent intent) throws Exception {
		Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
		if (serviceClass == AudioService.class) {
			player.onStartCommand(intent, 0, ++startId);
		} else if (serviceClass == AudioCacheService.class) {
			cache.onStartCommand(intent, 0, ++startId);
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

	static String text(View root, int id) {
		return String.valueOf(((TextView) root.findViewById(id)).getText());
	}

	/** What the screen shows: title, rows (">" marks the current one) and the controls. */
	static String describe(Audio433527 activity) {
		StringBuilder screen = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			screen.append(row.findViewById(R.id.now_playing).getVisibility() == View.VISIBLE ? "> " : "  ")
					.append(text(row, R.id.title)).append(" | ").append(text(row, R.id.description)).append('\n');
		}
		View window = activity.getWindow().getDecorView();
		return screen.append('[').append(text(window, R.id.track_title)).append("] ")
				.append(text(window, R.id.time_current)).append(" / ").append(text(window, R.id.time_total)).toString();
	}

	static void screenshot(Audio433527 activity, File png) throws Exception {
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
