/*
 * Keeps an in-memory map of cached audio downloads for one selected cache file and coordinates the
 * loader, saver, updater and downloader services that this class starts and hears back from
 * through local broadcasts. Commands arrive through onStartCommand or the CacheServiceHolder
 * methods, and each worker's reply reaches one of four inner receivers. Those receivers update
 * shared fields such as currentFileName, loadingFileName, savingFileName, queuedFileName, the
 * pending-download set and the active-download counter, then rebroadcast results under AudioCache
 * actions. A static registry maps cache file names to maps so that loaded or saved maps can be
 * found by name. A load asked for while a save runs waits in queuedFileName until the saver
 * reports, and the foreground notification is dropped when the active-download count falls to
 * zero, after a save if anything changed.
 */
package com.mirono.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a LocalBinder around this instance and call the holder methods directly;
 * the same instance also accepts started-service commands.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {

	/**
	 * Shared by every instance and created lazily by registerMap, so it stays null until the first
	 * registration; the concurrent map lets lookups run outside the main thread.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty name is ignored, and a null map unregisters the name, so registerMap("a",
	 * null) removes any map held for "a".
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() == 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

		if (cacheMaps != null) {
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}
	
	/**
	 * Returns null for a null or empty name and before anything is registered; selectFile treats
	 * null as "no map for this file yet".
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Reads the flag stored under "notfound_" plus the name in the private preferences file named
	 * after this class; the name must not be null because length() is called on it directly, and
	 * an empty name gives false.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		boolean found = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null)
				found = prefs.getBoolean("notfound_"+filename, false);
		}
		return found;
	}

	/**
	 * Sets the same "notfound_" flag to true; apply() makes the new value visible in memory at
	 * once while the disk write happens in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() == 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putBoolean("notfound_"+filename, true);
			editor.apply();
		}
	}

	/**
	 * Outside listener that statusListener forwards each status change to after broadcasting it.
	 */
	private CacheServiceHolder.StatusListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the cache file whose map is cacheMap; empty until selectFile runs. It is the default
	 * target for save and load commands and is sent with each download so replies can be matched.
	 */
	String currentFileName = "";
	/**
	 * Non-empty only while a save is in flight; loadFile queues instead of loading while it is
	 * set, and the saver receiver clears it on any outcome for that name.
	 */
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the load in flight; loadFile will not start a second load for the same name while it
	 * is set.
	 */
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Millisecond timestamps compared by hasChangedSinceSave: a change at 5000 after a save at
	 * 4000 means a save is due.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads started by startDownload and not yet finished; each finish lowers it, it is
	 * clamped at zero, and zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads in flight; set back to null whenever it becomes empty, so every read goes
	 * through a null check or isPendingDownload.
	 */
	private Set<String> pendingDownloads;
	/**
	 * A load deferred because a save was running; empty means nothing waits.
	 */
	private String queuedFileName = "";

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Given to each map that becomes current, turning the map's own delete results into DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String cachePath, boolean success) {
			if (success)
				broadcastDeleted(key, cachePath);
			else
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, cachePath));
		}
	};

	/**
	 * Starting map for a fresh instance; onCreate replaces it only when it is null or the EMPTY
	 * map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Handles loader replies in two modes: a normal load of the current file, and a
	 * merge-and-delete load where another file's map takes over the current entries and that file
	 * is removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mirono.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
				boolean merge = false;
				if (filename != null && filename.length() > 0) {
					// Merge mode: the map loaded for filename absorbs the current map, becomes
					// current and is registered under currentFileName, after which the old file is
					// deleted and forgotten.
					if (intent.getBooleanExtra("com.mirono.newalbum.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded map into the current one, then drop the old cache file
						if (filename != null && filename.length() > 0) {
							// Skipped when the loaded file is the current one, since the steps
							// below would delete the current cache file.
							if (!filename.equals(currentFileName)) {
								// If no map is registered under the loaded name, nothing is
								// merged, merge stays false and no LOADED broadcast is sent.
								AudioCacheMap map = getCacheMap(filename);
								if (map != null) {
									if (map != null) {
										map.deleteListener = deleteListener;
										map.statusListener = statusListener;
										// Entries flow from the current map into the loaded one;
										// when both are the same object no merge is done.
										if (map != cacheMap && cacheMap != null)
											map.mergeFrom(cacheMap);
										cacheMap = map;
										// From here getCacheMap(currentFileName) returns the
										// merged map.
										AudioCacheService.registerMap(currentFileName, cacheMap);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory; the delete runs asynchronously and its
									// outcome is not used.
									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										(new DeleteFileTask((success) -> {
											// nothing to do once the old file is deleted
                                        })).execute(path);
									}
									// Flagging the old name and dropping it from the registry
									// means getCacheMap no longer returns the merged map under
									// that name.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0 && cacheMaps != null)
										cacheMaps.remove(filename);
									merge = true;
								}
							}
						}
						// Stamping lastChangeTime makes the next saveIfChanged write the merged
						// map; the return keeps merge replies out of the normal-load handling
						// below.
						if (merge) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}
					// only apply the result if it is for the current file
					if (filename.equals(currentFileName)) {
						// With merge set, the registered map for filename becomes current and
						// absorbs whatever was put in the previous map while the load ran; without
						// a registered map, a fresh one is registered and a new load is asked for.
						selectFile(filename, true);
						// The queued request for this name has been served by this load.
						if (filename.equals(queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.mirono.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.mirono.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
				// In merge mode a missing file is only flagged in preferences and nothing is
				// broadcast.
				if (intent.getBooleanExtra("com.mirono.newalbum.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.mirono.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
				// Errors of merge-mode loads are not reported.
				if (intent.getBooleanExtra("com.mirono.newalbum.extra.MERGE_AND_DELETE", false))
					return;
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Each outcome for the save in flight clears savingFileName and then starts any load that was
	 * queued while it ran; reports for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mirono.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save stamps lastSaveTime, so after a cancelled or failed
					// save hasChangedSinceSave stays true and a later saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastFileOperationComplete("com.mirono.newalbum.AudioCache.broadcast.SAVED", filename);
					savingFileName = "";
					// loadFile runs after savingFileName is cleared; called earlier it would only
					// queue the name again.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mirono.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mirono.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which records a finished download in a cache file
	 * that was not current when the download ended.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mirono.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mirono.newalbum.extra.PATH");
					// The autoplay pending intent travels in the extras; one that has been
					// cancelled is skipped silently.
					if (intent.getBooleanExtra("com.mirono.newalbum.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
                            }
						}
					}
					// The counter is lowered only for keys this instance still tracks as pending,
					// so replies for untracked downloads only rebroadcast.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// The last finished download saves the map if it changed and removes the
						// foreground notification (true removes it).
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mirono.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancelled updates count as finished for the pending set and the counter,
					// with no broadcast.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mirono.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					// Failed updates are handled like cancellations: the key leaves the pending
					// set and the counter drops, with no broadcast.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events; an event is applied to cacheMap when its AUDIO_CACHE_FILENAME
	 * matches currentFileName or when the current map already has an entry for the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isCurrentFile = false;
			// This extra carries currentFileName as it was when startDownload ran, so a download
			// started for another file no longer matches after selectFile switches files.
			String filename = intent.getStringExtra("com.mirono.newalbum.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentFileName))
				isCurrentFile = true;

			if ("com.mirono.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// handle it if the download belongs to the current file or the current map knows the key
					if (isCurrentFile || cacheMap.hasEntry(key)) {
						String path = intent.getStringExtra("com.mirono.newalbum.extra.TO_PATH");
						// Marks the entry and records the key as pending so later DOWNLOADED,
						// CANCELLED or ERROR events lower the counter.
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}
			// Starts the chain of else-if branches for the remaining actions; DOWNLOADING is
			// checked by its own if above.
			if ("com.mirono.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || cacheMap.hasEntry(key)) {
						String path = intent.getStringExtra("com.mirono.newalbum.extra.TO_PATH");
						cacheMap.setKeepFlag(key, true);
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						// for autoplayed files, autoplay them
						if (intent.getBooleanExtra("com.mirono.newalbum.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
                                }
							}
						}
						// if it's an active download, reduce download count
						boolean active = isCurrentFile;
						// A download counts as active when it belongs to the current file or is
						// still in the pending set; only active ones lower the counter.
						if (active || isPendingDownload(key)) {
							active = true;
						}
						// The key leaves the pending set even when the download is not counted as
						// active.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						if (active) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is forwarded to AudioCacheUpdater as
					// SET_DOWNLOADED so that file's record is updated; this runs even when the
					// current map also had the key.
					if (!isCurrentFile) {
						// the downloaded file isn't the current file; update the record for the file that it is
						String path = intent.getStringExtra("com.mirono.newalbum.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.mirono.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All original extras are copied first, including any autoplay extras,
							// then the file, key and path are set explicitly.
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.mirono.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.mirono.newalbum.extra.KEY", key);
							updateIntent.putExtra("com.mirono.newalbum.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}

			} else if ("com.mirono.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || cacheMap.hasEntry(key)) {
						long downloaded = intent.getLongExtra("com.mirono.newalbum.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.mirono.newalbum.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("com.mirono.newalbum.extra.TO_PATH");
						// show only the file name part of the path
						String display = "";
						if (path != null) {
							int slash = path.lastIndexOf('/');
							if (slash < 0)
								slash = path.lastIndexOf('\\');
							if (slash >= 0)
								display = path.substring(slash + 1);
							else
								display = path;
						}
						// The shared builder is reused, so each progress event rewrites the same
						// notification; missing byte extras default to 0.
						Notification notification = createNotificationBuilder()
							.setContentText(display)
							.setProgress((int)total, (int)downloaded, false)
							.build();
						// Posted under the id used by startForeground, so it updates the
						// foreground notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}

			} else if ("com.mirono.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || cacheMap.hasEntry(key)) {
						// Cancelled downloads are marked and, when active, leave the pending set
						// and lower the counter like completions.
						cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
						// update activeDownloads/pendingDownloads if the job is active
						boolean active = isCurrentFile;
						if (active || isPendingDownload(key)) {
							active = true;
						}
						if (active) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}

			} else if ("com.mirono.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentFile || cacheMap.hasEntry(key)) {
						cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
						// broadcast the error, then update activeDownloads/pendingDownloads if the job is active
						String text = intent.getStringExtra("com.mirono.newalbum.extra.ERROR_MESSAGE");
						if (text != null && text.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mirono.newalbum.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mirono.newalbum.extra.FILE", text);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else
							broadcastError();
						boolean active = isCurrentFile;
						if (active || isPendingDownload(key)) {
							active = true;
						}
						// Failed downloads update the pending set and counter the same way as
						// cancelled ones.
						if (active) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new LocalBinder around this instance is returned on every bind.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The channel id "audio_cache" matches the one used by createNotificationBuilder; on
		// Android O and later the channel is quiet, hidden on the lock screen, and has no badge,
		// lights or vibration.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY is replaced so that status changes have a real map to land in.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		// Wiring statusListener makes every status change stamp lastChangeTime and broadcast
		// STATUS_CHANGE.
		cacheMap.statusListener = statusListener;

		// register file download receiver
		if (downloaderReceiver == null) {
			// Each receiver is registered at most once, guarded by its null field, with
			// CATEGORY_DEFAULT matching the category the senders add.
			IntentFilter filter = new IntentFilter("com.mirono.newalbum.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mirono.newalbum.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mirono.newalbum.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mirono.newalbum.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mirono.newalbum.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// register save-thru receiver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mirono.newalbum.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mirono.newalbum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mirono.newalbum.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Nothing is saving when the receiver is first registered.
				savingFileName = "";
			}
		}

		// register loader receiver
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mirono.newalbum.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mirono.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mirono.newalbum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mirono.newalbum.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Nothing is loading when the receiver is first registered.
				loadingFileName = "";
			}
		}

		// register cache updater receiver
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mirono.newalbum.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mirono.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mirono.newalbum.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so worker replies that arrive during or after shutdown
		// are not handled by this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // make sure that we've saved the cache before we go
		saveIfChanged();

		// The map may still live in the static registry, so its listeners are detached to stop it
		// calling back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true; // we want our service to always receive onRebind()
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null here; every command returns START_NOT_STICKY,
		// so the system does not restart the service after killing it.
		String action = intent.getAction();

		if (action.equals("com.mirono.newalbum.AudioCache.action.START")) {
			// nothing to do; just start
		} else if (action.equals("com.mirono.newalbum.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
			// A save with no file name falls back to the current file; if that is also empty,
			// startSaving does nothing.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// successful save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mirono.newalbum.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		} else if (action.equals("com.mirono.newalbum.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mirono.newalbum.extra.FILENAME");
			// A load with no file name reloads the current file, unless a load of that name is
			// already in flight.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			loadFile(filename);
		} else if (action.equals("com.mirono.newalbum.AudioCache.action.SET_ITEM")) {
			// SET_ITEM is accepted but does no work.
			return START_NOT_STICKY;
		} else if (action.equals("com.mirono.newalbum.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mirono.newalbum.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mirono.newalbum.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT");
			// The autoplay pending intent is passed on so the downloader can hand it back when the
			// file arrives.
			startDownload(from, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.mirono.newalbum.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.mirono.newalbum.extra.FROM_URI");
			deleteCache(key);
		}

		return START_NOT_STICKY;
	}

	/**
	 * The set is created on first use; adding a key twice leaves one copy.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}
	
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

    /**
     * Always saves the current map under the given name; a second request for the name already
     * being saved is ignored by startSaving.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    final void loadFile(String fileName) {
		// A load asked for during a save is deferred: with "a" saving, loadFile("b") stores "b"
		// and returns, and the saver's reply for "a" then calls loadFile("b"). A later request
		// replaces an earlier queued one.
		if (fileName != null && savingFileName != null && savingFileName.length() > 0) {
			queuedFileName = fileName; // a load asked while a save runs waits for the saver's report
			return;
		}
		// A null or empty name, or the name already loading, starts nothing.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mirono.newalbum.extra.FILENAME", fileName);
            // Set before the loader starts so its replies can be matched by name.
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
	}

	/**
	 * Makes fileName current: an unknown name gets a fresh registered map and a load, while a
	 * known name reuses its map and, when merge is set, first folds the old current map into it.
	 */
	final void selectFile(String fileName, boolean merge) {
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			registerMap(fileName, cacheMap);
			// This load may itself be queued if a save is running.
			loadFile(fileName);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (merge && cacheMap != null && map != cacheMap)
				map.mergeFrom(cacheMap);
			cacheMap = map;
		}
		// Set in both branches, so download events and default commands target the new file at
		// once.
		currentFileName = fileName;
	}

	private void startSaving(String fileName, AudioCacheMap map) {
		// Skips null or empty names, a null map, and a name already being saved.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registered before the saver starts, so the name resolves to this map through
			// getCacheMap.
			registerMap(fileName, map);
			intent.putExtra("com.mirono.newalbum.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Built once per instance with fixed title, icon and ongoing flag; callers only change content
	 * text and progress before build().
	 */
	private NotificationCompat.Builder createNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
                .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * With an empty currentFileName nothing is saved, because startSaving rejects empty names.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	///////////////////////////////// broadcasts  ////////////////////////////////////////////////////

	final void broadcastError() {
		// A generic error with an empty FILE extra, used when there is no file or message to
		// report.
		Intent intent = new Intent();
		intent.setAction("com.mirono.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this carries the message under ERROR_MESSAGE and the item under FILE.
	 */
	final void broadcastErrorFor(String filename, String text) {
		Intent intent = new Intent();
		intent.setAction("com.mirono.newalbum.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.ERROR_MESSAGE", text);
		intent.putExtra("com.mirono.newalbum.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mirono.newalbum.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the given action with the file name, used for the SAVED report.
	 */
	final void broadcastFileOperationComplete(String which, String filename) {
		Intent intent = new Intent();
		intent.setAction(which);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mirono.newalbum.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * False when nothing is pending or the key is null.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mirono.newalbum.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.FROM_URI", key);
		intent.putExtra("com.mirono.newalbum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mirono.newalbum.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.FROM_URI", key);
		intent.putExtra("com.mirono.newalbum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mirono.newalbum.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirono.newalbum.extra.FROM_URI", key);
		intent.putExtra("com.mirono.newalbum.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receives every status change from the current map; stamping lastChangeTime here is what
	 * makes a later saveIfChanged write the map.
	 */
	private CacheServiceHolder.StatusListener statusListener = new CacheServiceHolder.StatusListener() {
		@Override
		public void setStatus(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mirono.newalbum.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as its enum name and the key under FILE.
			intent.putExtra("com.mirono.newalbum.extra.STATUS", state.name());
			intent.putExtra("com.mirono.newalbum.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.setStatus(key, state);
		}
	};

	public boolean hasEntry(String filename) {
		// False when there is no current map, as after onDestroy.
		return cacheMap != null ? cacheMap.hasEntry(filename) : false ;
	}

	///////////////////////////// CacheServiceHolder overrides ///////////////////////////////////

	@Override
	public boolean isCached(String filename) {
		return cacheMap != null ? cacheMap.isCached(filename) : false ;
	}

	@Override
	public boolean download(String filename) {
		// A plain download: no overwrite, no autoplay.
		return startDownload(filename, false, false, null);
	}

	@Override
	public boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A key already in flight returns true without starting a second download or raising the
		// counter.
		if (isPendingDownload(filename))
			return true;
		boolean result = false;
		// Built before any checks so startForeground can post it when a download starts.
		Notification notification = createNotificationBuilder()
			.setContentText("")
			.build();
        if (cacheMap != null && filename != null && filename.length() > 0) {
            boolean start = true;
            if (!overwrite) {
                // Without overwrite, an entry whose cached file still exists is reported as
                // ALREADY_IN_CACHE, set READY, and gives true with no download.
                if (cacheMap.isCached(filename)) {
                    String path = cacheMap.getPath(filename);
                    File file = new File(path);
                    if (file.exists()) {
                        start = false;
                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mirono.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mirono.newalbum.extra.FROM_URI", filename);
                        intent.putExtra("com.mirono.newalbum.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
            }
            if (start) {
                // With no network the status is left as it was and false is returned.
                if (NetworkUtils.isAvailable()) {
                    cacheMap.setStatus(filename, CacheItem.CacheState.QUEUED);
                    File file = new File(cacheMap.getDirectory());
                    // Creates the cache directory before the downloader writes into it.
                    file.mkdirs();
                    String path = cacheMap.createPath(filename);
                    // The new path is stored on the entry, and the downloader is told to write to
                    // that stored path.
                    cacheMap.setPath(filename, path);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mirono.newalbum.extra.FROM_URI", filename);
                    downloaderIntent.putExtra("com.mirono.newalbum.extra.TO_PATH", cacheMap.getPath(filename));
                    downloaderIntent.putExtra("com.mirono.newalbum.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.mirono.newalbum.extra.AUTOPLAY", autoplay);
                    // Records which cache file the download belongs to, so the receiver can tell
                    // current-file events from others after a file switch.
                    downloaderIntent.putExtra("com.mirono.newalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderIntent.putExtra("com.mirono.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null)
                        downloaderIntent.putExtra("com.mirono.newalbum.extra.AUTOPLAY_INTENT", pendingIntent);
                    downloaderIntent.putExtra("com.mirono.newalbum.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    // Passed to the downloader as content types it should not accept.
                    downloaderIntent.putStringArrayListExtra("com.mirono.newalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // The counter and the foreground notification are raised only when a
                    // download really starts; DOWNLOADED, CANCELLED and ERROR lower them again.
                    activeDownloads++;
                    // Each started download re-posts the foreground notification under the id that
                    // progress updates reuse.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloaderIntent);
                    addPendingDownload(filename);
                    result = true;
                }
            }
        }
		return result;
	}

	@Override
	public boolean deleteCache(String key) {
		boolean result = false;
		// Deletion happens only for a cached key while the network is available; otherwise false
		// and nothing changes.
		if (cacheMap != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() && cacheMap.isCached(key)) {
			// True means deletion was started or the entry was reset, not that the file is gone;
			// the outcome arrives later as DELETED or ERROR.
			result = true;
			final String path = cacheMap.getPath(key);
			if (path != null && path.length() > 0) {
				final String filename = key;
				File file = new File(path);
				if (file.exists()) {
					// just do the deletion
					DeleteFileTask.Listener resultListener = new DeleteFileTask.Listener() {
						@Override
						public void onComplete(boolean success) {
							// On success the entry is set back to READY with its keep flag cleared
							// before DELETED is broadcast; on failure the entry is left unchanged.
							if (success) {
								cacheMap.setKeepFlag(filename, false);
								cacheMap.setStatus(filename, CacheItem.CacheState.READY);
								broadcastDeleted(filename, path);
							} else {
								broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
							}
						}
					};

					DeleteFileTask task = new DeleteFileTask(resultListener);
					task.execute(path);
				} else {
					// just update the cache entry
					cacheMap.setKeepFlag(filename, false);
					cacheMap.setStatus(filename, CacheItem.CacheState.READY);
				}
			}
		}
		return result;
	}

	@Override
	public void setKeepFlag(String filename, boolean keep) {
		if (cacheMap != null)
			cacheMap.setKeepFlag(filename, keep);
	}

	// get the cache path for this item
	@Override
	public String getCachePath(String filename) {
		// Gives an empty string instead of null when there is no current map.
		return cacheMap != null ? cacheMap.getPath(filename) : "" ;
	}

	@Override
	public CacheItem getCacheItem(String filename) {
		// Gives CacheItem.empty() instead of null when there is no current map.
		return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty() ;
	}

	@Override
	public void updateProgress(String filename, int pos) {
		// Progress updates are dropped when there is no current map.
		if (cacheMap != null)
			cacheMap.setProgress(filename, pos);
	}

	@Override
	public void setStatus(String filename, CacheItem.CacheState stat) {
		// Goes through the map, whose status listener stamps the change time and broadcasts
		// STATUS_CHANGE.
		if (cacheMap != null)
			cacheMap.setStatus(filename, stat);
	}

}
