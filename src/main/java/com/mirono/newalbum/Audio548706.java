/*
 * Drives the album's main screen: on creation it registers for the playlist service's local
 * broadcasts, binds the audio cache service and asks for the saved playlist to load. A missing
 * playlist is expanded from bundled resource arrays and saved, and a loaded or expanded one fills
 * the track list. Tapping a row plays that track through SoundboardService, from the cached copy
 * when the bound service has one. The context menu shows track info or downloads or deletes a
 * cached copy. Track info runs a progress dialog and a countdown until a stream or metadata
 * callback fills the shared info view and shows it in dialog 2.
 */
package com.mirono.newalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the album art, the album's track list and the track info dialog.
 */
public class Audio548706 extends Activity {
    /** The app's private file that holds the saved playlist. */
    static final String PLAYLIST_FILE = "album.playlist";
    /** The audio cache file of the album's playlist. */
    static final String CACHE_FILE = "album.cache";
    /** How long track info may take before the countdown gives up, in milliseconds. */
    static final long BUFFER_COUNTDOWN_MILLIS = 15000L;

    /**
     * Item ids of the track context menu, matched again in onContextItemSelected.
     */
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_DELETE_DOWNLOAD = 3;

    String lastBadHtml;
    /**
     * Values that positionTrackInfo shows in the info view's rows, in this order; an empty value
     * hides its row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is shown until it is dismissed.
     */
    boolean isShowingTrackInfo;

    private ListView trackList;
    private SlidingPanel loadingPanel;
    /**
     * Inflated once in onCreate and reused by dialog 2, so positionTrackInfo changes the dialog's
     * content in place.
     */
    private View trackInfoView;
    /**
     * At most one countdown is kept here; stopBufferCountdownTimer cancels and clears it, and its
     * own onFinish clears it.
     */
    private CountDownTimer bufferCountdownTimer;
    /**
     * Null until the binding connects and after it drops; callers check for null, directly or
     * through isCached, before using it.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Points the bound service at the album's cache file as soon as the binding is ready.
            cacheService.selectFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Receives the playlist service's broadcasts. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String prefix = Audio548706_PlaylistManager.getActionPrefix();
            final String action = intent.getAction();
            // Each action is the playlist service's prefix plus a fixed suffix, matching the
            // filter registered in onCreate.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist: expand the shipped one into an empty playlist, then save it.
                Audio548706_PlaylistManager.setCurrentPlaylist(new Playlist("album", getString(R.string.app_name)));
                final String extra = "com.mirono.newalbum.PlaylistManager.extra.";
                final Intent expand = new Intent(prefix + "action.EXPAND", null, Audio548706.this, Audio548706_PlaylistManager.class);
                // The track files, titles, descriptions and types come from these resource arrays,
                // and the result is saved to PLAYLIST_FILE.
                expand.putExtra(extra + "FILES_RES_ID", R.array.album_files);
                expand.putExtra(extra + "TITLES_RES_ID", R.array.album_titles);
                expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.album_descriptions);
                expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.album_track_types);
                expand.putExtra(extra + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Either outcome lists the current playlist and replaces any adapter set earlier.
                showPlaylist();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                Toast.makeText(Audio548706.this, R.string.main_playlist_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        trackList = findViewById(R.id.track_list);
        loadingPanel = findViewById(R.id.loading_panel);
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        // A row's position is its index in the playlist's tracks, because showPlaylist builds the
        // rows from those tracks in order.
        trackList.setOnItemClickListener((parent, view, position, id) -> play(getTrack(position)));
        registerForContextMenu(trackList);

        final String prefix = Audio548706_PlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request on the last line, so the playlist service's answer
        // cannot be broadcast before a receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The binding connects asynchronously; until then cacheService is null and tracks play
        // from their URLs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audio548706_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending countdown so its timeout cannot run after the activity is gone.
        stopBufferCountdownTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Lists the current playlist's titles and hides the loading panel. */
    private void showPlaylist() {
        final List<String> titles = new ArrayList<>();
        // Reads the playlist that is current when the broadcast arrives; getTrack later indexes
        // the same list.
        for (AudioItem item : Audio548706_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        loadingPanel.hide();
    }

    private AudioItem getTrack(int position) {
        return Audio548706_PlaylistManager.getCurrentPlaylist().tracks.get(position);
    }

    private boolean isCached(AudioItem item) {
        // False while unbound, so play and showTrackInfo fall back to the track's URL.
        return cacheService != null && cacheService.isCached(item.url);
    }

    /** Plays the track through SoundboardService, from its cached file when it has one. */
    private void play(AudioItem item) {
        final Intent intent = new Intent("com.mirono.newalbum.soundboard.action.URL", null, this, SoundboardService.class);
        // For example, a cached track sends the service's local cache path, while an uncached one
        // sends its remote URL.
        intent.putExtra(AudioService.EXTRA_URL, isCached(item) ? cacheService.getCachePath(item.url) : item.url);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The header shows the long-pressed track's title; the list's context menu info gives its
        // position.
        menu.setHeaderTitle(getTrack(((AdapterView.AdapterContextMenuInfo) menuInfo).position).title);
        menu.add(0, MENU_TRACK_INFO, 0, R.string.main_track_info);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.main_download);
        menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.main_delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final AudioItem item = getTrack(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // Download and delete do nothing while the cache service is unbound.
                if (cacheService != null) {
                    cacheService.download(item.url);
                }
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.deleteCache(item.url);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Shows the progress dialog and looks up the track's info: a stream's headers, or a file's
     * tags. The countdown gives up with a toast when no answer comes in time.
     */
    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog;
        // showTrackInfoDialog removes it again.
        showDialog(3);
        // Cancels an earlier countdown first, so only the latest request can time out.
        stopBufferCountdownTimer();
        // The tick interval equals the whole span, so onTick does nothing and only onFinish
        // matters, 15 seconds after start unless cancelled.
        bufferCountdownTimer = new CountDownTimer(BUFFER_COUNTDOWN_MILLIS, BUFFER_COUNTDOWN_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // Cleared first, since a finished timer needs no cancelling.
                bufferCountdownTimer = null;
                new TrackInfoTimeout(Audio548706.this).run();
            }
        }.start();
        // There are three paths: a stream asks its server for status; a track that is offline with
        // no cached copy uses the offline handler; otherwise the tags are read from the cached
        // file or the URL.
        if ("stream".equals(item.trackType)) {
            new StreamResolver(item.url, new TrackInfoStreamCallback(this, item)).start();
        } else if (!NetworkUtils.isAvailable() && !isCached(item)) {
            new OfflineTrackInfo(this, item).run();
        } else {
            TrackMetadata.read(isCached(item) ? cacheService.getCachePath(item.url) : item.url, new TrackInfoMetadataCallback(this, item));
        }
    }

    /** Shows dialog 2 for a stream track, with the stream's own description of itself. */
    void showTrackInfoDialog(AudioItem item, StreamStatus streamStatus) {
        // The progress dialog goes and the countdown stops before the info dialog shows, so the
        // timeout cannot fire over an answer that has already arrived.
        removeDialog(3);
        stopBufferCountdownTimer();
        setScreenOn();
        trackInfoTitle = item.title;
        // A stream has no tags, so artist, album and year are emptied, which hides their rows; the
        // stream status string fills the shoutcast row.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = streamStatus.toString();
        trackInfoDescription = item.description;
        // This must come before showDialog(2), because the dialog displays trackInfoView as it is
        // filled now.
        positionTrackInfo();
        isShowingTrackInfo = true;
        showDialog(2);
    }

    void stopBufferCountdownTimer() {
        if (bufferCountdownTimer != null) {
            bufferCountdownTimer.cancel();
            bufferCountdownTimer = null;
        }
    }

    /** Fills the track info view's rows from the trackInfo fields, hiding the empty ones. */
    void positionTrackInfo() {
        // rows and values are matched by index; each row's second child is the TextView that
        // receives the value.
        final int[] rows = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_shoutcast, R.id.info_description};
        final String[] values = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < rows.length; i++) {
            final ViewGroup row = trackInfoView.findViewById(rows[i]);
            ((TextView) row.getChildAt(1)).setText(values[i]);
            // For example, an empty year hides the year row; TextUtils.isEmpty treats null as
            // empty too.
            row.setVisibility(TextUtils.isEmpty(values[i]) ? View.GONE : View.VISIBLE);
        }
    }

    /** Keeps the screen on while the track info shows. */
    void setScreenOn() {
        // Dialog 2's dismiss listener clears this flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The activity's managed dialogs build this only once and keep it, so later
            // showDialog(2) calls reuse it with the view that positionTrackInfo refreshes.
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.main_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Undoes showTrackInfoDialog on any dismissal: both the showing flag and the
            // keep-screen-on window flag are reset.
            dialog.setOnDismissListener(d -> {
                isShowingTrackInfo = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
            return dialog;
        } else if (id == 3) {
            // Indeterminate, since there is no progress figure; because showTrackInfoDialog
            // removes it, it is rebuilt for the next request.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.main_getting_track_info));
            return dialog;
        }
        // Other ids go to the default handling.
        return super.onCreateDialog(id);
    }
}
