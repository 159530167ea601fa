/*
 * An activity that lists the tracks of one playlist and drives playback of it through a bound
 * player service, with a second bound service that downloads and tracks cached copies of tracks.
 * The playlist is either built at once from resource arrays or, when it can be expanded, requested
 * from a playlist manager service that answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist field. Player state comes back two ways:
 * broadcasts to AudioServiceReceiver, and a one-second polling runnable while a track plays.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so all service-dependent code checks for null between those calls. Row taps,
 * row context menus, the control buttons and the options menu all act on the shared playlist field
 * and the player service.
 */
package nl.meldatra.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the row-click and context-menu callbacks of PlaylistAdapter, so refreshList passes
 * this activity to the adapter three times: as context, click listener and menu builder.
 */
public class Audio433527 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one ad setting; isAdEnabled is the only
     * shown reader.
     */
    private static AndromoActivity.AdConfig adConfig = new AndromoActivity.AdConfig();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in one
     * place only would make the restored value come back as null, false or zero.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String NEEDS_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * An intent extra rather than a bundle key: onCreate reads it from the launching intent into
     * autoPlayTrack, and -1 means no track to start.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Prefix for the manager's request actions and its reply actions; the reply actions must match
     * what the manager broadcasts, or PlaylistManagerReceiver's filter in onStart never matches.
     */
    private static final String PLAYLIST_MANAGER = "nl.meldatra.apps.Audio433527.PlaylistManager";
    private static final String SAVE_PLAYLIST_ACTION = PLAYLIST_MANAGER + ".action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION = PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String LOAD_PLAYLIST_ACTION = PLAYLIST_MANAGER + ".action.LOAD";
    /**
     * The five reply actions below are exactly the ones the playlist filter in onStart registers
     * for.
     */
    private static final String SAVE_PLAYLIST_RESULT_ACTION = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String LOAD_PLAYLIST_RESULT_ACTION = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String EXPAND_PLAYLIST_RESULT_ACTION = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String NO_PLAYLIST_RESULT_ACTION = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_RESULT_ACTION = PLAYLIST_MANAGER + ".broadcast.ERROR";

    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; several places compare it with the no_track string to tell a real title
     * from the placeholder.
     */
    private String statusText;
    /**
     * Set only by playerConnection and cleared in onDestroy; onStop unbinds but leaves this
     * reference, so code that checks only for null can still call the service after unbinding.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's connect callback and either onStop or a disconnect; onStart
     * binds again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one reconciliation pass is tracked here; syncCacheStates cancels the old one before
     * starting a new one, and onStop or a cache-service disconnect drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured on save and applied by a posted scrollTo in
     * onPrepareDialog; onTrackInfoReady zeroes it so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The six info strings are filled by setTrackInfo, shown by onPrepareDialog, and survive
     * recreation through the bundle; null or empty hides the matching dialog row, except the
     * title, which falls back to track_has_no_title.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched; it is saved in the bundle so a recreated activity can
     * start the fetch again, and is cleared when the result arrives or the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live item whose uri equals this value gets empty metadata at once in onPrepareDialog
     * instead of a new fetch. Declared volatile, so a write from any thread is seen by the next
     * read.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager service; it decides whether onRestart
     * reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the first track once both the playlist and the player service exist;
     * onServiceConnected and refreshList consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu; null until onCreateOptionsMenu keeps it, and null
     * again when needsRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * True only while a spin has been asked for before the menu existed; onCreateOptionsMenu then
     * starts the spin.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is meant to be visible; both of that dialog's close paths clear
     * it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Views looked up lazily with findViewById and cached; onStop nulls the seek bar and title
     * view so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the default title id has not yet been looked up; onCreate fills it once.
     */
    int defaultTitleId = -1;
    /**
     * Menu code (1, 2 or 3) and row index kept while a permission dialog or the settings screen is
     * open; -1 in both means nothing pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode streamType = StreamMode.STREAM;
    /**
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints are replaced by applyThemeColor from onCreate before any indicator uses them.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Reset only in onStop and onServiceDisconnected; playTrack checks it to decide whether it
     * must bind as well as start the service.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is asked for, so a second onStart or playTrack does not bind again
     * before the connection callback arrives.
     */
    private boolean bindRequested = false;
    /**
     * These permission flags gate the context-menu entries and their handlers; the shown code
     * never clears them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Flipped on each blink tick; it says whether the next tick shows or hides the current time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread, so posted runnables run there; the info
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once the service is bound, taken from the launching intent; -1 means none, and
     * it is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the player service binds: it adopts or hands over the playlist and then performs
     * any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder, so this works only for a service in the same
            // process; the service object comes from its serviceRef.
            Audio433527.this.playerService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio433527.this.serviceBound = true;
            // The UI is refreshed first with whatever the service reports, before the playlists
            // are reconciled below.
            Audio433527.this.refreshPlaybackUi();
            // A service that is already paused on this playlist gets the blinking time straight
            // away, as the Paused broadcast may have been sent before binding.
            if (Audio433527.this.playerService != null && Audio433527.this.isPlayingThisPlaylist()
                    && Audio433527.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio433527.this.startTimeBlink();
            }
            // If the service already holds a non-empty playlist that matches this one, the
            // activity adopts the service's object so both share current index and state; if the
            // service has none or an empty one, it receives this activity's list. A non-matching,
            // non-empty service list is left playing untouched.
            if (Audio433527.this.playlist != null && Audio433527.this.playerService != null) {
                Playlist servicePlaylist = Audio433527.this.playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Example: the activity rebuilt its list after a rotation while the service
                    // still plays the same playlist; the service's copy, with its current index,
                    // replaces the rebuilt one and the adapter is pointed at it.
                    if (Audio433527.this.playlist.matches(servicePlaylist)) {
                        Audio433527.this.playlist = servicePlaylist;
                        Audio433527.this.playerService.trackIndex = 0;
                        Audio433527.this.playerService.setPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio433527.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this activity's list so
                    // a later play action has something to play.
                    Audio433527.this.playerService.setPlaylist(Audio433527.this.playlist);
                    Audio433527.this.playerService.trackIndex = 0;
                    Audio433527.this.playerService.setPending(false);
                }
                // An explicit autoplay row from the intent wins over the plain autoplay request,
                // and both are cleared so the start happens once.
                if (Audio433527.this.autoPlayTrack >= 0) {
                    Audio433527.this.playTrack(Audio433527.this.autoPlayTrack);
                    Audio433527.this.autoPlayTrack = -1;
                    Audio433527.this.autoPlayPending = false;
                } else if (Audio433527.this.autoPlayPending) {
                    Audio433527.this.playTrack(0);
                    Audio433527.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which may differ from the defaults
            // drawn before binding.
            Audio433527.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; playerService keeps pointing at the old service.
            Audio433527.this.serviceBound = false;
        }
    };

    /**
     * Binds to the cache service, selects its data file and then reconciles the rows' cache states
     * with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The same LocalBinder handover as the player connection, so the cache service must
            // run in this process too.
            Audio433527.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio433527.this.cacheBound = true;
            // The shared cache file is made current first; loadIfNotFound then reads this screen's
            // own cache file.
            Audio433527.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio433527.this.cacheService.loadIfNotFound("Audio433527_cache.dat");
            // refreshList syncs cache states only when cacheService is set, so a list shown before
            // binding is synced here.
            Audio433527.this.syncCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio433527.this.cacheBound = false;
            // The task reference is dropped without cancelling; a running task checks
            // activity.cacheService and stops changing states only when it reads null.
            Audio433527.this.cacheSyncTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time and flips blinkOn, so successive ticks alternate
            // between visible and invisible.
            if (Audio433527.this.currentTimeView != null) {
                if (Audio433527.this.blinkOn) {
                    Audio433527.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio433527.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio433527.this.blinkOn = !Audio433527.this.blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once and reposts itself every 1000 ms while the service plays;
     * the chain ends at the first tick that finds playback stopped or paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service or a seek bar the chain ends here and is not reposted;
            // refreshPlaybackUi starts it again.
            if (Audio433527.this.playerService != null) {
                if (Audio433527.this.seekBar != null) {
                    int position = Audio433527.this.playerService.getPosition();
                    // -1 means the service has no position; the time then shows 0:00.
                    if (position != -1) {
                        Audio433527.this.seekBar.setProgress(position);
                        Audio433527.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio433527.this.seekBar.setProgress(position);
                        Audio433527.this.setCurrentTime("0:00");
                    }
                    // Only a playing service keeps the chain going; refreshPlaybackUi posts a new
                    // first tick when playback resumes.
                    if (Audio433527.this.playerService.isPlaying()) {
                        Audio433527.this.seekBar.postDelayed(Audio433527.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing. With a title it adds the non-empty fields among
     * artist, album and year in brackets, comma-separated, and the uri when the item shows it;
     * without a title it uses the uri alone, and a null item gives an empty argument. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only when at least one of the three fields has text, so a bare
                // title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // showsUri adds the uri after a space, so "Song" with uri u becomes "Song u".
                text = item.showsUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the uri is used; if it is empty too, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format string, even when the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAge is passed in milliseconds,
     * and onCreate and onRestart use 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio433527_PlaylistManager.class);
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.FILENAME", "Audio433527_playlist.json");
        // The reply arrives as a load-result or not-loaded broadcast; on the latter
        // PlaylistManagerReceiver falls back to expandPlaylist.
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps, which call neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The dialog is shown at once and not kept, so a recreated activity does not show it
        // again.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the info fields for the dialog. Metadata is used unless it is null or the very object
     * TrackMetadata.empty() returns; then the title becomes the item title, a blank line and the
     * song title, and the stream-status text holds five lines of status, listeners, peak, maximum
     * and bitrate.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // The comparison with TrackMetadata.empty() is by reference, so another empty-looking
        // instance still takes this branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio One" and song "Tune" give "Radio One", an empty line,
            // then "Tune"; an empty song title leaves just "Radio One".
            this.infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // The status line reads online when the status number is non-zero and offline when it
            // is zero.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.infoTitle = item.title;
            shoutcast = "";
        }
        // Without metadata the stream-status text is empty, which hides its row in the dialog.
        this.infoShoutcast = shoutcast;
        // Artist, album and year are always reset to empty here, so values from an earlier track
        // never show; only a restored bundle can bring them back.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Entry point for fetch results, possibly from another thread: the pending request is cleared
     * at once, and the dialog swap is posted to the UI thread.
     */
    void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these before the post means a save in between no longer records a fetch to
        // restart.
        this.pendingTask = null;
        this.pendingItem = null;
        // The post also defers the work when onPrepareDialog calls this directly, so showDialog
        // for the progress dialog has finished before removeDialog runs.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // creates and prepares a new one.
                    Audio433527.this.removeDialog(3);
                    Audio433527.this.setTrackInfo(item, metadata);
                    Audio433527.this.trackInfoScrollY = 0;
                    Audio433527.this.showingTrackInfo = true;
                    Audio433527.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current icon
     * in the active tint; any other value gets the plain icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // A switch over an enum throws NullPointerException for null, so callers must pass a
            // mode.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTint;
                    break;
                case SHUFFLE:
                    color = this.activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, redraws the
     * indicator, stores the mode and optionally toasts the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is reshuffled each time SHUFFLE is chosen, even if it was already
        // shuffled.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list gets the mode too, but is reshuffled only when it is not already
        // shuffled like the activity's list; without an activity list it is always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.isShuffledLike(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The stored name is what getShuffleMode reads back, so the indicator, the options menu
        // and the next screen all follow this value.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before getShuffleMode runs
                // again.
                editor.commit();
            }
        }
        // Options-menu calls pass null so no toast appears; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // As with the shuffle indicator, a null mode throws NullPointerException in this
            // switch.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeTint;
                    break;
                // The primary-colour filter set here is replaced by the active-tint filter applied
                // after the switch.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Every named case ends here; only the default case returns early after its own
            // filter.
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the activity's list; the stored name feeds
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Without a bound service only the activity's list and the stored preference change; the
        // service picks the mode up when it next receives this playlist.
        if (this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Same storage pattern as setShuffleMode, under REPEAT_MODE.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause when both views exist: pause only when the caller says
     * playing and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service on another playlist still shows play here, so the user can start this
        // list.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri counts as not new, so a live item without a uri gets empty metadata and no fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Resolves a cache filename to a path through the cache service and checks the file exists; an
     * empty or null path, or no service, counts as not cached.
     */
    private boolean isCached(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write access is granted; without
     * it the request goes through a rationale dialog or the system prompt and resumes in
     * onRequestPermissionsResult.
     */
    private void requestStorageAccess(int code, int track) {
        // Stored before the check because the dialog listener and onRequestPermissionsResult read
        // them later instead of taking parameters.
        this.pendingPermissionCode = code;
        this.pendingPermissionTrack = track;
        // Without the permission, the permission result finishes the request later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a rationale dialog comes first; OK then asks the
            // system, and Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The request code passed on is the stored menu code, so the
                                // result lands in the matching case of onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio433527.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio433527.this.pendingPermissionCode);
                                        return;
                                    default:
                                        // Cancel clears the pending request so a later
                                        // onActivityResult cannot resume it.
                                        Audio433527.this.pendingPermissionCode = -1;
                                        Audio433527.this.pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio433527.this.pendingPermissionCode = -1;
                                Audio433527.this.pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // The menu code is the request code here too, for the same matching in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }
        // Menu codes 1, 2, 3 map to the ringtone, notification and alarm sound types.
        switch (code) {
            case 1:
                setSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete once setSound has been called, so the pending state is cleared;
        // other codes are dropped here as well.
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then retexted, so rapid messages
            // replace each other.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Hands the playback position over from the service's playlist to a freshly loaded one.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list; the loaded list is then handed to
        // the service even if the service had no playlist.
        if (this.playerService != null && loaded != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSwap();
                // When the service still holds this activity's own list, no index is carried over,
                // only the playback state.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A loaded list that does not match the service's playlist is not handed over
                    // at all, so another playlist keeps playing.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's list index is trusted only if it still points at the item the
                    // service plays; otherwise the item is searched for in the loaded list, first
                    // as the same item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list has index 4 but now plays a track found at 6 in
                    // the loaded list; the search gives 6 and the loaded list's current index
                    // becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), this.playerService.getCurrentItem())) {
                        AudioItem current = this.playerService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValid rejects -1 and indexes past the end, so an item missing from the
                    // loaded list leaves its current index as it was.
                    if (loaded.isValid(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The state is copied so the list redraws the right playing or paused marker.
                loaded.state = this.playerService.getPlaybackState();
            }
            // The loaded list replaces the service's playlist in every case that reaches here,
            // with trackIndex reset to 0.
            this.playerService.setPlaylist(loaded);
            this.playerService.trackIndex = 0;
        }
    }

    /**
     * Explains why the app needs to change system settings and, on OK, opens the system screen for
     * this app; onActivityResult with code 50 continues the request.
     */
    private void requestWriteSettings(int code, int track) {
        this.pendingPermissionCode = code;
        this.pendingPermissionTrack = track;
        // The pending code and track are stored first because onActivityResult needs them after
        // the settings screen returns.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen cannot grant silently, so the result is
                                // checked again with canWriteSettings rather than by result code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:nl.meldatra.apps"));
                                // Request code 50 is what onActivityResult tests for.
                                Audio433527.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Audio433527.this.pendingPermissionCode = -1;
                                Audio433527.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio433527.this.pendingPermissionCode = -1;
                        Audio433527.this.pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Finds the total-time view once and caches it; a missing view makes this a no-op.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the control views. -1 means take
     * the primary text colour of the toolbar theme; any other value is used as given.
     */
    private void applyThemeColor(int color) {
        // With -1 and no toolbar theme attribute, activeTint keeps its current value.
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            this.activeTint = color;
        }
        // The inactive tint starts equal to the active one and is replaced by the theme's
        // secondary text colour only when a toolbar theme exists.
        this.inactiveTint = this.activeTint;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), this.activeTint);
        }
        // Play, pause, prev, next, the title and both times get the active tint, while shuffle and
        // repeat start inactive until updateModeIndicators redraws them.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeTint);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeTint);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeTint);
        }
    }

    /**
     * type must be RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * getSoundTypeName throws IllegalArgumentException for anything else when a toast needs the
     * name.
     */
    private void setSound(int index, int type) {
        // Without writable external storage nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in a fixed order: external storage, playlist, valid row, live stream,
            // ringtone without telephony; the first failure toasts and nothing is started.
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValid(index)) {
                    item = this.playlist.get(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to use as a sound, so they are refused with the
                    // type name in the message.
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isCellular is false only when the phone type is NONE; only the ringtone type
                    // is refused then, and notification and alarm sounds still go ahead.
                    if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work goes to SetRingtoneService with the item, the playlist folder and
                    // the type; its result broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("nl.meldatra.apps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("nl.meldatra.apps.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("nl.meldatra.apps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                // Reached when the index is out of range or the row holds null.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Reached before the playlist has loaded.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Storage not mounted; getSoundTypeName throws for a type outside the three sound types.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the current-time view once and caches it; the blink runnable uses the same cached
     * view.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one row: the current index is set on the activity's list, and the service
     * is told to play only if the adapter has an item at that row and the service exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set even when playback does not start, so the list still marks the
            // chosen row.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter is read from the recycler view, which onCreate must already have set up.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.trackIndex = 0;
            this.playerService.setPending(false);
            // The play intent carries the row as TRACK_INDEX; the service's own action string is
            // used so the intent matches its filter.
            Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("nl.meldatra.apps.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi set the new track title.
            this.trackTitleView = null;
            // If not yet bound, binding with the same intent brings the connection callback, which
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            // While bound, refreshing here picks up the new track without waiting for a broadcast.
            refreshPlaybackUi();
        }
    }

    /**
     * Sets the text under the controls and remembers it in statusText for saving and for the
     * no_track comparisons.
     */
    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so it is saved even when the view is missing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager sound types to user-visible names for toasts.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                // Any other type is a programming error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays, keep the result
     * and save it; the reply is an expand-result broadcast, and the refresh spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(),
                Audio433527_PlaylistManager.class);
        // The builder carries only the id, the stored modes and the owner class; the tracks come
        // from the resource ids put on the intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio433527/playlist_859202_266178_433527";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The template goes to the manager through a static setter, not the intent.
        Audio433527_PlaylistManager.setLoadedPlaylist(builder.build());
        // Files, titles, descriptions and types are passed as resource ids; the same four arrays
        // feed the direct build in onCreate.
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio433527_track_files);
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio433527_track_titles);
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio433527_track_descriptions);
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio433527_track_types);
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.FILENAME", "Audio433527_playlist.json");
        // The manager is asked to save after expanding, so the expand reply handler does not call
        // savePlaylist itself.
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PlaylistManagerReceiver sees an expand reply or an expand error.
        startRefreshSpin();
    }

    /**
     * Empties the info fields; onPrepareDialog then hides all rows except the title, which shows
     * track_has_no_title.
     */
    void clearTrackInfo() {
        this.infoTitle = null;
        this.infoArtist = null;
        this.infoAlbum = null;
        this.infoYear = null;
        this.infoShoutcast = null;
        this.infoDescription = null;
    }

    // The fetch has delivered, so a save no longer keeps the request for a restart.
    void clearPendingTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    // Fresh info opens scrolled to the top.
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    // Starts a new pass of CacheSyncTask over the rows, in place of one still running.
    private void syncCacheStates() {
        // cancel(true) may interrupt the thread, and the loops test isCancelled per item, so a
        // cancelled pass stops between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // A fresh task each time, since an AsyncTask executes only once; the activity reference is
        // set before execute.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Binds the playlist to the recycler view, restores the saved scroll row, and performs any
     * autoplay request once the service is bound.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // Cache states are synced only when the cache service is bound; cacheConnection syncs once
        // it binds.
        if (this.cacheService != null) {
            syncCacheStates();
        }
        // The adapter is created once; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio433527));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll row comes from the activity-private preferences written by savePlaylistState,
        // with 0 if none is stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay waits until both the list and the service exist; otherwise the requests stay
        // for onServiceConnected.
        if (this.playlist != null && this.playerService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.playerService.getPlaylist());
                // Java groups this as stopped, or paused on a different playlist; a service
                // playing anything, or paused on this same list, is left alone.
                if (this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // The intent row is used once whether or not playback actually started.
                this.autoPlayTrack = -1;
            } else {
                // Without any request there is nothing to consume, so the method returns here.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // The plain autoplay request is cleared after its one check.
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by name, unlike getPreferences(MODE_PRIVATE), which is
     * private to this activity and holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("nl.meldatra.apps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException on a stored name that is not a mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // The null fallback below is reached only when the preferences object itself is null.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // Without preferences, the activity's list, then the service, then OFF supply the mode.
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.playerService != null) {
                return this.playerService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Resets the seek bar and the shown time to zero, looking up the seek bar if it is not cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; unknown stored
     * names also throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.playerService != null) {
                return this.playerService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row plus the playlist's state and current index; refreshList
     * reads back listIndex.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as row 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Skipped without a playlist, leaving the older values in place.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the paused-time blink; resetTitleBlink stops it.
     */
    private void startTimeBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever the playback state; a
     * stopped service on this list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.playerService != null && this.playlist != null
                && this.playlist.matches(this.playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime grant for system settings, so writing is assumed
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Used to hide and refuse the ringtone option on devices without telephony.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a progress bar in place of the refresh icon; if the menu does not exist yet, the
     * request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        boolean spinWhenReady;
        // refreshSpinning ends up true only when the spin could not be shown yet.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            spinWhenReady = false;
        } else {
            spinWhenReady = true;
        }
        // After a shown spin the flag is false, so a saved state does not restart it twice.
        this.refreshSpinning = spinWhenReady;
    }

    /**
     * Restores the refresh icon and drops any deferred spin.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Both indicators are drawn from the stored modes, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up anew each call; without it nothing is updated.
     */
    private void refreshPlaybackUi() {
        // Always looked up again, since onStop dropped the cached seek bar and views may have been
        // recreated.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With a service on this playlist the bar is live; in every other case the else path
            // below shows the idle state.
            if (this.playerService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // With a track, the bar's range is the duration and the title is refreshed;
                // without one only the bar is zeroed.
                if (this.playerService.hasTrack()) {
                    this.seekBar.setMax(this.playerService.getDuration());
                    // An existing real title is kept, as the now-playing broadcast may have set a
                    // newer text than the service's track title.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.playerService.getTrackTitle());
                    }
                    int position = this.playerService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.playerService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The polling chain is started only for a playing service; paused playback
                    // keeps the last position.
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time label follows the drag either way.
                        if (fromUser && Audio433527.this.playerService != null) {
                            if (Audio433527.this.isPlayingThisPlaylist()) {
                                Audio433527.this.playerService.seekTo(progress);
                            }
                            Audio433527.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.playerService.isPlaying());
                return;
            }
            // Idle state: disabled bar, zero times, no_track title, blink stopped and the list
            // redrawn so no row looks active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            // recyclerView is dereferenced without a check, so this branch needs onCreate to have
            // found the list view.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to save the activity's playlist to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio433527_PlaylistManager.class);
        intent.putExtra("nl.meldatra.apps.PlaylistManager.extra.FILENAME", "Audio433527_playlist.json");
        // As with expanding, the list goes to the manager through the static setter before the
        // service is started.
        Audio433527_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time visible, since the blink may have stopped on an
     * invisible tick; it does nothing while the time view is not cached.
     */
    private void resetTitleBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Superclass hook for the control colours: -1 as background keeps the current background, and
     * the tint is passed on with the same -1 meaning.
     */
    @Override
    protected final void applyControlColors(int backgroundColor, int tintColor) {
        // The controls bar is found under R.id.music_controls, the id the inflated layout carries.
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        // The tint is applied even when the background is kept.
        this.applyThemeColor(tintColor);
    }

    /**
     * The group id of each entry says which action it is and the item id carries the row index;
     * onContextItemSelected reads both back. An invalid row gives an empty menu.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        // The row check comes first, so out-of-range indexes add no entries at all.
        if (this.playlist != null && this.playlist.isValid(index)) {
            AudioItem item = this.playlist.get(index);
            if (item != null) {
                // A null item gets the generic title and no info entry, but keeps the sound and
                // share entries.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setSound.
            if (this.ringtoneAllowed && isCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Cache actions, handled in onContextItemSelected under groups 11 to 19.
            if (item != null && item.isCacheable() && !item.stream.isLive()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                // Play and delete of a download are offered only when the cache service is bound
                // and already holds a file for the uri.
                if (this.cacheService != null && this.cacheService.hasCachedFile(item.uri)) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play_downloaded);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
            // Plain play is always offered for a valid row.
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            // Pause, stop and rewind appear only for the active row of a playlist the service
            // holds.
            if (isPlayingThisPlaylist() && this.playlist.isActiveAt(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    /**
     * The screen list comes from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio433527_activity_title);
    }

    /**
     * Negative rows are ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onRowClick(int track) {
        if (track < 0) {
            return;
        }
        this.playTrack(track);
    }

    /**
     * The placement name "none" is passed to the shared ad setting.
     */
    @Override
    protected final boolean isAdEnabled() {
        return Audio433527.adConfig.shouldShow(this, "none");
    }

    @Override
    protected final void setActivityContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the in-content ad after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.load(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 is the return from the write-settings screen: with permission granted, the stored
     * sound request continues to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set; a cleared request is not resumed.
                if (this.pendingPermissionCode != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStorageAccess(this.pendingPermissionCode, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's list to the service and plays its current
     * row; prev and next go through the service only when it holds this list, else they move the
     * list's own cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Each branch that uses playerService checks it first, except prev and next, where
            // isPlayingThisPlaylist already implies it.
            if (id == R.id.play) {
                if (this.playerService != null) {
                    // The service always gets the activity's list before play, replacing whatever
                    // it was playing.
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.trackIndex = 0;
                    Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    // Without a playlist row 0 is requested.
                    intent.putExtra("nl.meldatra.apps.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("nl.meldatra.apps.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With another list or no service, prev only moves the highlighted row and does
                // not start playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.playerService.getPrevAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    // The adapter is redrawn so the moved cursor shows.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle follows the stored mode, not the playlist field, so it stays
                // consistent with the indicator.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateRowContextMenu, using the item id as row index;
     * items without an item id and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entries that carry no row are not this activity's and are passed on.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound entries need the write-settings grant first and then storage access; the row
            // and code travel through the pending fields until both are granted.
            case 1:
                if (this.ringtoneAllowed) {
                    // Example: on a device where canWriteSettings is false, choosing ringtone for
                    // row 5 opens the settings screen, and onActivityResult then calls
                    // requestStorageAccess(1, 5).
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Share builds a plain-text send intent from describeTrack, falling back to the
            // default title when that text is empty.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.get(itemId);
                        if (track != null) {
                            String description = this.describeTrack(track);
                            // The fallback also uses listening_to, so a shared text always has the
                            // same framing.
                            String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.defaultTitleId))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // The info entry only records the item and shows the progress dialog; onPrepareDialog
            // for that dialog starts the fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.get(itemId);
                    if (track != null) {
                        this.pendingItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            // Download and play: the cache service is given a PendingIntent that starts the play
            // action, and a second one that reloads the playlist, for when the file is ready.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.get(itemId);
                    if (track != null && track.isCacheable() && !track.stream.isLive()) {
                        // Each PendingIntent gets its own request code; PendingIntents that differ
                        // only in extras would otherwise share one, and the second would carry the
                        // first one's extras.
                        int requestCode = IdGenerator.next();
                        String title = track.title;
                        // The play intent names the row, player type 0, this playlist's id and the
                        // manager prefix, so it can be acted on without this activity.
                        Intent playIntent = new Intent("nl.meldatra.apps.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("nl.meldatra.apps.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("nl.meldatra.apps.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("nl.meldatra.apps.extra.PLAYLIST_ID", this.playlist.playlistId);

                        playIntent.putExtra("nl.meldatra.apps.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio433527_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("nl.meldatra.apps.extra.TITLE", title);
                        }

                        // The load intent reads the same playlist file as loadPlaylist.
                        Intent loadIntent = Audio433527_PlaylistManager.createLoadIntent(this, "Audio433527_playlist.json");
                        playIntent.putExtra("nl.meldatra.apps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 create the PendingIntent or reuse one with the same request
                        // code.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the call is direct; otherwise a DOWNLOAD
                        // intent carrying the same data starts the service.
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("nl.meldatra.apps.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("nl.meldatra.apps.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("nl.meldatra.apps.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("nl.meldatra.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;
            // Download only: no autoplay intent is attached, and the start-intent path sets
            // AUTOPLAY to false.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.get(itemId);
                    if (track != null && track.isCacheable() && !track.stream.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("nl.meldatra.apps.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("nl.meldatra.apps.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("nl.meldatra.apps.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing and the
            // method still returns true.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.get(itemId);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            // Play and play-downloaded both go through playTrack.
            case 14:
            case 15:
                this.playTrack(itemId);
                return true;
            // Pause and stop act only on the active row of a playlist the service holds, and reset
            // trackIndex and the pending flag before sending the action.
            case 16:
                if (this.playerService != null && this.playlist != null
                        && this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isActiveAt(itemId)) {
                    this.playerService.trackIndex = 0;
                    this.playerService.setPending(false);
                    this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.playerService != null && this.playlist != null
                        && this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isActiveAt(itemId)) {
                    this.playerService.trackIndex = 0;
                    this.playerService.setPending(false);
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    return true;
                }
                break;
            // Rewind seeks the service to 0 when the row is active and resets the stored progress
            // of the row's uri in the cache; for an inactive row only the cache progress is reset.
            case 18:
                if (this.playerService != null && this.playlist != null) {
                    boolean stateChanged = false;
                    if (this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isActiveAt(itemId)) {
                        this.playerService.trackIndex = 0;
                        this.playerService.setPending(false);
                        this.playerService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.uriAt(itemId), 0);
                        }
                        stateChanged = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.uriAt(itemId), 0);
                        stateChanged = true;
                    }

                    // The list is redrawn only when something was reset.
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service, or through a DELETE intent when not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.get(itemId);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("nl.meldatra.apps.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("nl.meldatra.apps.extra.FROM_URI", track.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their checks failed and nothing happened.
        return true;
    }

    /**
     * Builds the controls and list, restores saved fields, then obtains the playlist: from the
     * manager when the list is expandable, or built directly from resource arrays, in which case
     * refreshList runs now.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed by onStart to register the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setupToolbar(R.string.Audio433527_activity_title);
        // The controls start as a view stub that is given the music_controls layout and inflated
        // here, before any control lookup.
        ViewStub controlStub = this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            // A stub that inflates nothing is hidden.
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause views are cached here for updatePlayPauseButtons as well as given
        // this activity as click handler.
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, here and in several methods.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The default title id is looked up once per instance.
        if (this.defaultTitleId == -1) {
            this.defaultTitleId = DefaultTitles.getTitleId(this);
        }

        boolean gettingInfo;
        // On recreation the info dialog flag, the last bad uri, the pending item, the info fields,
        // the scroll offset, the status text and the refresh flags come back.
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = gettingInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A restored pending item means an info fetch was running, so it counts as getting
            // info.
            this.pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                gettingInfo = true;
            }
            this.infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The restored status text is shown at once so the title does not flash no_track.
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean(REFRESH_SPINNING);
            this.needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            gettingInfo = false;
        }

        // The autoplay row comes from the intent on every creation, including recreation.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
        }

        // Plain autoplay is always off at creation.
        this.autoPlayPending = false;
        // While the manager is busy, no new load or build starts; the result arrives as a
        // broadcast once onStart has registered the receiver.
        if (!Audio433527_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio433527_track_types, R.array.Audio433527_track_files);
            // An expandable list is loaded from the manager's file; the refresh action appears in
            // the menu.
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // With info showing or being fetched the age limit is 0, otherwise 86400000 ms (24
                // hours).
                this.loadPlaylist(!this.showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays with the
                // stored modes and the same playlist id as expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio433527/playlist_859202_266178_433527";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio433527_track_files,
                        R.array.Audio433527_track_titles, R.array.Audio433527_track_descriptions,
                        R.array.Audio433527_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                // The built playlist replaces any previous one before the list is bound.
                this.playlist = resourceBuilder.build();
                // The service is usually not bound yet, so any autoplay here waits for
                // onServiceConnected.
                this.refreshList();
            }
        } else {
            // On a fresh start during a busy manager the expandable flag is computed here; after
            // recreation the restored value stands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio433527_track_types, R.array.Audio433527_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // An ongoing expand shows the spinner, or defers it until the menu exists.
            if (Audio433527_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, this.findViewById(R.id.contentAdLayout));
        // The default display's rotation is read once at creation.
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the tints from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view; dialog 3 is a cancellable progress dialog
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a later save does not bring the
                        // dialog back.
                        Audio433527.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio433527.this.showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels the fetch and removes the dialog so the next
            // request builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, cancel only dismisses; the dialog stays managed.
                        if (Audio433527.this.pendingTask != null) {
                            Audio433527.this.pendingTask.cancel(true);
                            Audio433527.this.pendingTask = null;
                            Audio433527.this.pendingItem = null;
                            // removeDialog makes the next showDialog(3) call onCreateDialog and
                            // onPrepareDialog again, which starts a new fetch.
                            Audio433527.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, shows share as an action when allowed, and keeps the refresh action only
     * when needsRefresh; a deferred spin starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with a fixed icon.
        if (this.shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshItem so the spin can replace its action view.
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its own items and supplies the return value.
        return super.createBaseOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the pending item was already
     * saved by onSaveInstanceState when a recreation follows.
     */
    @Override
    protected void onDestroy() {
        // Cancelling stops the fetch from reporting into a destroyed activity through
        // onTrackInfoReady.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        // The reference is dropped here, after onStop has unbound.
        this.pendingItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Options that are handled return true; the shuffle items and unknown ids also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // This entry only toasts no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The list position is saved before expanding so refreshList can scroll back after the
            // new list arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                processed = true;
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Share uses the service's track title when it has a real one, adds the uri when the
            // item shows it, else describes the playlist's current row, else the default title.
            case R.id.share:
                String title = "";
                // The no_track placeholder is not treated as a title.
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String current = this.playerService.getTrackTitle();
                    if (current != null && current.length() > 0 && !current.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, current);
                    }

                    AudioItem currentItem = this.playerService.getCurrentItem();
                    // Example: title "Tune" and a uri u that is shown give "listening to Tune"
                    // followed by a space and u, in the listening_to format.
                    if (currentItem != null && currentItem.showsUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }

                        title = title + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.describeTrack(this.playlist.getItemAtCurrent());
                }

                // An empty result falls back to the default title in the same format.
                String shareText = title.length() == 0
                        ? this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.defaultTitleId)) : title;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                processed = true;
                break;
            // processed stays false for both shuffle items, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // Stop is sent only with a service, but the item counts as handled either way.
            case R.id.stop:
                if (this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }

                processed = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the superclass.
        return processed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every trip to the background, so the list position is saved even when the activity
     * is not destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved after the superclass pause.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Called before each showing of a managed dialog: dialog 2 gets its rows filled from the info
     * fields; dialog 3 starts the matching fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Rows are filled only while the flag is set and the view exists.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView infoView = this.trackInfoView.findViewById(R.id.title_text);
                    if (infoView != null) {
                        // An empty or null title shows track_has_no_title instead of a blank.
                        infoView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each row is a heading, a divider and a text; all three show when the value
                    // has text and all three are hidden otherwise. The same pattern repeats for
                    // album, year, stream status and description.
                    if (this.infoArtist != null && this.infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // The three local views are reused for each following row.
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.album_line);
                    text = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.year_line);
                    text = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.infoYear != null && this.infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // The stream-status row shows only when setTrackInfo built that text from live
                    // metadata.
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.infoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // The description row is last and is also where the scroll position is
                    // restored.
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    infoLine = this.trackInfoView.findViewById(R.id.description_line);
                    text = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.infoDescription != null && this.infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.infoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown.
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted because the text has not been laid out yet, so an
                                // immediate scrollTo could be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio433527.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for the pending item; an item restored in onCreate is fetched again
            // when this dialog is prepared.
            case 3:
                final AudioItem infoItem = this.pendingItem;
                if (infoItem != null) {
                    // Live streams get stream metadata from their uri, unless that uri matches
                    // lastBadHtml, when empty metadata is used at once.
                    if (infoItem.stream.isLive()) {
                        // A live uri that is new starts the metadata task; its callback reports
                        // back to this activity.
                        if (this.isNewHtml(infoItem.uri)) {
                            this.pendingItem = infoItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio433527MetadataCallback(this, infoItem));
                            this.pendingTask = metadataTask;
                            metadataTask.execute(new String[]{infoItem.uri});
                            return;
                        }
                        // Empty metadata gives a title-only info dialog with no stream-status row.
                        this.onTrackInfoReady(infoItem, TrackMetadata.empty());
                        return;
                    }
                    // Files go through the info callback, which reports to this activity for this
                    // item.
                    this.pendingItem = infoItem;
                    TrackInfoListener listener = new Audio433527InfoCallback(this, infoItem);
                    // Assets are opened relative to the playlist folder when it is set. For
                    // example, folder "a" and uri "b.mp3" give "a/b.mp3". A list not yet loaded
                    // again after a recreate has no folder.
                    if (infoItem.isAsset()) {
                        // The task is recorded before the file is opened, so the catch below can
                        // clear it.
                        AssetFetchTask assetTask = new AssetFetchTask(listener);
                        this.pendingTask = assetTask;
                        try {
                            String path = infoItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            // openFd throws IOException for a missing or compressed asset, which
                            // the catch handles.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending request is dropped. The
                            // progress dialog is removed and the failure toasted in a posted step,
                            // after showDialog has finished with it.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio433527ToastRunnable(this));
                            }
                            return;
                        }
                    }
                    // Anything that is not an asset is fetched from its uri.
                    UrlFetchTask urlTask = new UrlFetchTask(listener);
                    this.pendingTask = urlTask;
                    urlTask.execute(new String[]{infoItem.uri});
                    return;
                }
                // With no pending item the progress dialog is removed, in a posted step because it
                // is still being shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio433527.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the stored mode.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                // Any mode but SEQUENTIAL checks the on item.
                MenuItem shuffleOn = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOn != null) {
                    shuffleOn.setChecked(true);
                }
            }
        }

        // The repeat entry defaults to off, and ONE_TRACK and ALL_TRACKS pick their own items.
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu2 = repeatMode.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                // OFF and any other mode keep this default.
                int menuId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSelected = subMenu2.findItem(menuId);
                if (repeatSelected != null) {
                    repeatSelected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestStorageAccess; a grant finishes the sound
     * request for the stored row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty array means the request was interrupted, and it counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including ones passed to the superclass.
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On return to a stopped screen with an expandable list, the manager's last status decides:
     * after an expand the list is expanded again, after a save it is reloaded with a 24-hour age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists need no reload and do not resume ads here.
        if (this.playlistExpandable) {
            AdHelper.resume();
            // Other statuses, including errors and loads in progress, leave the list as it is.
            PlaylistStatus status = Audio433527_PlaylistManager.readStatus(this);
            // The expand call also starts the refresh spinner.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            // The load reply goes through PlaylistManagerReceiver like the first load.
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, the info dialog state and fields, the refresh flags and the status
     * text for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A null pending item is simply not stored, and onCreate then reads null.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, this.lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is missing and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so a dialog prepared again without recreation keeps
                // the offset.
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        // All info fields are saved even when no dialog shows, so null values are stored as null.
        savedInstanceState.putString(TRACK_INFO_TITLE, this.infoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, this.infoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, this.infoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, this.infoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, this.infoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, this.infoDescription);
        savedInstanceState.putBoolean(REFRESH_SPINNING, this.refreshSpinning);
        savedInstanceState.putBoolean(NEEDS_REFRESH, this.needsRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, then refreshes
     * the controls with whatever is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stream mode is read each time the screen comes back.
        this.streamType = PodcastPreferences.getStreamMode(this);
        // Both flags prevent a second bind while one is connected or pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and player type 0 are sent with the bind; the bind alone does not
            // start the service.
            Intent intent = new Intent("nl.meldatra.apps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("nl.meldatra.apps.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so a download outlives this screen.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("nl.meldatra.apps.AudioCache.action.START", null, this, AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and nulled in onStop, so starting again re-registers
        // it.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("nl.meldatra.apps.broadcast.STATE_CHANGED");
            audioFilter.addAction("nl.meldatra.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("nl.meldatra.apps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("nl.meldatra.apps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("nl.meldatra.apps.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so only broadcasts that include that
            // category match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("nl.meldatra.apps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("nl.meldatra.apps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist receiver listens for all five manager replies.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(LOAD_PLAYLIST_RESULT_ACTION);
            playlistFilter.addAction(NO_PLAYLIST_RESULT_ACTION);
            playlistFilter.addAction(SAVE_PLAYLIST_RESULT_ACTION);
            playlistFilter.addAction(EXPAND_PLAYLIST_RESULT_ACTION);
            playlistFilter.addAction(ERROR_RESULT_ACTION);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // The service may not be connected yet, so this usually shows the idle state until
        // playerConnection refreshes again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list if the manager is idle, stops the cache pass, unbinds both
     * services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio433527_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache pass is cancelled before unbinding so it stops changing states.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Any spin, shown or deferred, is cleared.
        this.stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts, but its onReceive does
     * nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager replies: a loaded or expanded list becomes the activity's playlist with the
     * stored modes, a missing list starts an expand, and errors stop the spinner when they concern
     * an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The load branch also saves the list again and restarts the paused blink if needed.
            if (LOAD_PLAYLIST_RESULT_ACTION.equals(action)) {
                boolean fromStart = true;
                // fromStart is false without a service or when the service holds another playlist;
                // Java groups the condition as null, or non-null and not matching.
                if (Audio433527.this.playerService == null
                        || Audio433527.this.playerService.getPlaylist() != null
                        && !Audio433527.this.playerService.getPlaylist().matches(Audio433527.this.playlist)) {
                    fromStart = false;
                }

                // Stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeat = Audio433527.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio433527.this.getShuffleMode();
                Playlist loaded = Audio433527_PlaylistManager.getLoadedPlaylist();
                // A null loaded list leaves everything unchanged.
                if (loaded != null) {
                    Audio433527.this.playlist = loaded;
                    Audio433527.this.playlist.repeatMode = repeat;
                    Audio433527.this.playlist.shuffleMode = shuffle;
                    // Handed to the service before the list is rebound, so the adapter shows the
                    // carried-over current row.
                    Audio433527.this.syncServicePlaylist(Audio433527.this.playlist);
                    Audio433527.this.refreshList();
                    Audio433527.this.updateModeIndicators();
                    // Saved right after loading so the file reflects the current modes.
                    Audio433527.this.savePlaylist();
                    // When the service held this playlist or none, it receives the new list again
                    // here, with trackIndex reset.
                    if (fromStart) {
                        Audio433527.this.playerService.setPlaylist(Audio433527.this.playlist);
                        Audio433527.this.playerService.trackIndex = 0;
                    }

                    Audio433527.this.refreshPlaybackUi();
                    if (Audio433527.this.playerService != null && Audio433527.this.isPlayingThisPlaylist()
                            && Audio433527.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio433527.this.startTimeBlink();
                    }
                }
            } else if (NO_PLAYLIST_RESULT_ACTION.equals(action)) {
                // Nothing saved to load, so the list is rebuilt from resources.
                Audio433527.this.expandPlaylist();
            } else if (EXPAND_PLAYLIST_RESULT_ACTION.equals(action)) {
                // Same handover as the load branch, without the save, which the manager does after
                // expanding.
                boolean fromStart = true;
                if (Audio433527.this.playerService == null
                        || Audio433527.this.playerService.getPlaylist() != null
                        && !Audio433527.this.playerService.getPlaylist().matches(Audio433527.this.playlist)) {
                    fromStart = false;
                }

                Playlist.RepeatMode repeat = Audio433527.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio433527.this.getShuffleMode();
                Playlist expanded = Audio433527_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    Audio433527.this.playlist = expanded;
                    Audio433527.this.playlist.repeatMode = repeat;
                    Audio433527.this.playlist.shuffleMode = shuffle;
                    Audio433527.this.syncServicePlaylist(Audio433527.this.playlist);
                    Audio433527.this.refreshList();
                    Audio433527.this.updateModeIndicators();
                    // fromStart was computed against the old playlist, before the expanded one
                    // replaced it.
                    if (fromStart) {
                        Audio433527.this.playerService.setPlaylist(Audio433527.this.playlist);
                        Audio433527.this.playerService.trackIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                Audio433527.this.stopRefreshSpin();
            } else if (ERROR_RESULT_ACTION.equals(action)) {
                // The status name is turned into the enum; Enum.valueOf throws on an unknown name.
                String status = intent.getStringExtra("nl.meldatra.apps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expand error changes the UI here; save and load errors are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio433527.this.stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this list's controls stay idle.
            if (!Audio433527.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("nl.meldatra.apps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("nl.meldatra.apps.extra.STATE");
                // Enum.valueOf throws on a missing or unknown state extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and a zero position with pause visible, before
                    // any duration is known.
                    case Preparing:
                        if (Audio433527.this.playerService != null) {
                            Audio433527.this.setTrackTitle(Audio433527.this.playerService.getTrackTitle());
                        }

                        Audio433527.this.updatePlayPauseButtons(true);
                        Audio433527.this.resetTitleBlink();
                        if (Audio433527.this.seekBar != null) {
                            Audio433527.this.seekBar.setProgress(0);
                        }

                        Audio433527.this.setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        Audio433527.this.resetSeekBar();
                        Audio433527.this.updatePlayPauseButtons(false);
                        Audio433527.this.resetTitleBlink();
                        // The no_track placeholder is kept; any real title becomes empty.
                        if (Audio433527.this.statusText != null && !Audio433527.this.statusText.equals(Audio433527.this.getString(R.string.no_track))) {
                            Audio433527.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole control bar, which also restarts the progress
                    // polling.
                    case Playing:
                        Audio433527.this.refreshPlaybackUi();
                        Audio433527.this.updatePlayPauseButtons(true);
                        Audio433527.this.resetTitleBlink();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        Audio433527.this.updatePlayPauseButtons(false);
                        Audio433527.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row markers follow.
                RecyclerView.Adapter adapter = Audio433527.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("nl.meldatra.apps.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time only when the seek bar is cached.
                if (Audio433527.this.seekBar != null) {
                    int position = intent.getIntExtra("nl.meldatra.apps.extra.SEEK_POSITION", 0);
                    Audio433527.this.seekBar.setProgress(position);
                    Audio433527.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("nl.meldatra.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a non-empty text is dropped while the service is
                // stopped and a real title is shown.
                String nowPlaying = intent.getStringExtra("nl.meldatra.apps.extra.NOW_PLAYING_TEXT");
                // Example: a stream sends "Artist - Song" after stopping while the title reads
                // "Tune"; the title becomes empty instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio433527.this.playerService != null && Audio433527.this.playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio433527.this.statusText != null
                            && !Audio433527.this.statusText.equals(Audio433527.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // Missing now-playing text falls back to the no_track placeholder.
                    nowPlaying = Audio433527.this.getString(R.string.no_track);
                }

                Audio433527.this.setTrackTitle(nowPlaying);
            } else if ("nl.meldatra.apps.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                String errorMessage = intent.getStringExtra("nl.meldatra.apps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio433527.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it.
         */
        Audio433527 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields directly.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service the pass reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isAutoCache();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With a player service the pass also writes the current item's playing, streaming
                // or paused state; without one it only reconciles keep flags and downloads.
                if (activity.playerService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
                    // Outside the current playlist the current item is a placeholder from
                    // AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops between items once cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTheCurrentItem = item.isSameItem(currentItem);
                            // Only items the cache service tracks have their flags and states
                            // reconciled.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A kept item loses its keep flag unless auto-cache is on and its
                                // file exists.
                                if (cacheItem.keep) {
                                    if (!(autoCache && activity.isCached(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item that is not kept becomes kept when
                                    // auto-cache is on and the file exists, and otherwise goes
                                    // back to NONE; example: auto-cache off turns DOWNLOADED into
                                    // NONE.
                                    if (autoCache && activity.isCached(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the item fetched at the top, before the
                                // changes above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With autoDownload set, a queued item's download is started, but
                                // only if the item is cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isTheCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // PAUSED when paused, and is left alone otherwise.
                            if (isCurrentPlaylist && isTheCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current item's state unchanged.
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, playing states are neither set nor cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Kept items whose file is present with auto-cache on are skipped;
                                // all others lose the flag.
                                if (cacheItem.keep) {
                                    if (autoCache && activity.isCached(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Only downloaded items are considered; any other state is
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCached(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the pass.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a completed pass that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
