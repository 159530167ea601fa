/*
 * Runs on IntentService's worker thread, one intent at a time. It maps the ringtone type to a
 * public folder and inserts a MediaStore audio row flagged for that type. It then copies the
 * track's bytes from assets or a URL into the new row and sets that row as the system default. The
 * outcome goes out as a local broadcast carrying the same item.
 */
package nl.meldatra.apps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Adds AUDIO_ITEM to MediaStore in the shared ringtones, notifications or alarms folder
 * (RINGTONE_TYPE 1, 2 or 4), copies the track there and makes it the system default of that
 * type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra name and action name shares this prefix.
	 */
	private static final String PREFIX = "nl.meldatra.apps.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type defaults to the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// Any type other than ringtone or notification, such as alarm (4), uses the alarms
			// folder.
			String folderName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			// The file name is the URI's last path segment, so "sounds/bell.mp3" gives "bell.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the name's extension and may be null for an unknown
			// one.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From Android 10, MediaStore places the file by RELATIVE_PATH. Earlier versions take
			// an absolute DATA path, so the folder is created first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
			} else {
				File folderFile = Environment.getExternalStoragePublicDirectory(folderName);
				folderFile.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(folderFile, name).getAbsolutePath());
			}
			ContentResolver resolver = getContentResolver();
			Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound == null) {
				// A failed insert is thrown so the catch below sends ERROR.
				throw new IOException(name);
			}
			// Assets are opened under the optional folder, so folder "tones" and uri "bell.mp3"
			// open "tones/bell.mp3". Other tracks are read from their URL.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			OutputStream out = resolver.openOutputStream(sound);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy fails, the output first.
				out.close();
				in.close();
			}
			// This writes a system setting, which the platform refuses with a SecurityException
			// unless the app may write settings; that exception is caught below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "AUDIO_ITEM", item);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "AUDIO_ITEM", item);
		}
		// CATEGORY_DEFAULT is added so receivers that filter on that category match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
