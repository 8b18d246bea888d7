/*
 * Runs an Android service that keeps an in-memory audio cache map, saves it to named cache files
 * and drives downloads, deletions, loads and saves by starting helper services and listening for
 * their local broadcasts. Clients bound through onBind, or sending action intents to
 * onStartCommand, ask for this work; the service records item state in the current AudioCacheMap
 * and reports each outcome as a local broadcast. Four inner receivers registered in onCreate
 * handle replies from the downloader, saver, loader and updater, and clear the savingFile and
 * loadingFile markers and the pendingDownloads set. foregroundCount goes up once for each download
 * started and down as each one ends; when it reaches zero, unsaved changes are saved and the
 * service leaves the foreground. A static registry maps cache file names to their AudioCacheMap,
 * so switching caches can reuse a map already in memory.
 */
package com.ElreRio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends android.app.Service implements
    AdHandle
{
	/**
	 * Actions read by onStartCommand; START and SET_ITEM are accepted but return at once without
	 * changing any state.
	 */
	public static final String INTENTACTION_START = "com.ElreRio.AudioCache.action.START";
	public static final String INTENTACTION_SAVE_CACHE = "com.ElreRio.AudioCache.action.SAVE_CACHE";
	public static final String INTENTACTION_LOAD_CACHE = "com.ElreRio.AudioCache.action.LOAD_CACHE";
	public static final String INTENTACTION_SET_ITEM ="com.ElreRio.AudioCache.action.SET_ITEM";
	public static final String INTENTACTION_DOWNLOAD = "com.ElreRio.AudioCache.action.DOWNLOAD";
	public static final String INTENTACTION_DELETE = "com.ElreRio.AudioCache.action.DELETE";

	/**
	 * Broadcast actions this service sends through the LocalBroadcastManager, all with
	 * CATEGORY_DEFAULT, so only receivers in the same process get them.
	 */
	public static final String INTENTBROADCAST_STATUSCHANGE =
	    "com.ElreRio.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Sent by download when the URI is marked downloaded, its file still exists and overwrite was
	 * not requested; it carries FROM_URI and TO_PATH.
	 */
	public static final String INTENTBROADCAST_ALREADYINCACHE =
	    "com.ElreRio.AudioCache.broadcast.ALREADY_IN_CACHE";

	// Sent when a download finished
	public static final String INTENTBROADCAST_DOWNLOADED =
	    "com.ElreRio.AudioCache.broadcast.DOWNLOADED";

	// Sent when a downloaded file is deleted
	public static final String INTENTBROADCAST_DELETED =
	    "com.ElreRio.AudioCache.broadcast.DELETED";

	// Sent when downloading started
	public static final String INTENTBROADCAST_DOWNLOADING =
	    "com.ElreRio.AudioCache.broadcast.DOWNLOADING";

	// Sent when saving of the cache is successful
	public static final String INTENTBROADCAST_SAVED =
	    "com.ElreRio.AudioCache.broadcast.SAVED";
	/**
	 * Sent when a save or load reply reports cancellation for the file currently in progress, with
	 * that name in the FILENAME extra.
	 */
	public static final String INTENTBROADCAST_CANCELLED =
		    "com.ElreRio.AudioCache.broadcast.CANCELLED";
	/**
	 * Sent after a loader reply has been applied, either by installing the current file's map or
	 * by merging in another cache file and deleting it.
	 */
	public static final String INTENTBROADCAST_LOADED =
	    "com.ElreRio.AudioCache.broadcast.LOADED";
	/**
	 * Handles AudioCacheSaver replies to startSaver. A reply for any name other than savingFile is
	 * ignored, so a late reply from an earlier save cannot clear the marker of the save that is
	 * running now.
	 */
	public class AudioCacheSaverReceiver
	    extends android.content.BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

        	// On success lastSavedTime takes the time the save started, not the current time.
        	// Changes made while the saver was running therefore stay newer than lastSavedTime,
        	// and hasUnsavedChanges still reports them.
        	if ("com.ElreRio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        	    String filename =
        	        intent.getStringExtra("com.ElreRio.extra.FILENAME");
        	    if (filename != null && filename.equals(savingFile)) {
        	    	lastSavedTime = savingTime;

            	    // Broadcast
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(INTENTBROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ElreRio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing savingFile lets startSaver accept this name again. A load waiting
                    // in pendingFile starts only after the save has ended, so a file is not read
                    // back while it is being written.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                	    startLoader(pendingFile);
                	    pendingFile = "";
                    }
        	    }
            }
        	else if ("com.ElreRio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	    String filename =
        	        intent.getStringExtra("com.ElreRio.extra.FILENAME");
        	    if (filename != null && filename.equals(savingFile)) {
            	    broadcastCancelled(filename);
        	    	
            	    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                	    startLoader(pendingFile);
                	    pendingFile = "";
                    }
        	    }
            }
        	else if ("com.ElreRio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	    String filename =
        	        intent.getStringExtra("com.ElreRio.extra.FILENAME");
        	    if (filename != null && filename.equals(savingFile)) {
            	    broadcastError();
            	    
            	    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                	    startLoader(pendingFile);
                	    pendingFile = "";
                    }
        	    }
            }
	    }
	}

	
	/**
	 * URIs of downloads this service is tracking. The set is null whenever it is empty, never an
	 * empty set, and isPending and removePendingDownload both allow for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of foreground holds still open. Each release clamps it at zero, and stopForeground
	 * runs only when it reaches zero.
	 */
	private int foregroundCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Millisecond timestamps compared by hasUnsavedChanges. lastChangedTime moves on every status
	 * change and on each applied load or merge; lastSavedTime moves only when a save succeeds.
	 */
	private long lastChangedTime;
	private long lastSavedTime;

	/**
	 * Name of the cache file being saved, or empty when no save runs. startSaver refuses a second
	 * save for the same name while it is set.
	 */
	private String savingFile;
	// Time at which the save in progress was started.
	private long savingTime;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Cache file that cacheMap belongs to. It stays empty until selectCache picks one, and save or
	 * load requests without a FILENAME use it when it is not empty.
	 */
	private String currentFile = "";
	/**
	 * File being loaded by a plain load. startLoader skips a repeat request for it, and loader
	 * cancel and error replies count only when they name this file.
	 */
	private String loadingFile;
	private String pendingFile = "";
    
	/**
	 * Handles AudioCacheLoader replies. With MERGE_AND_DELETE, which startMergeAndDelete sets, the
	 * map of another cache file is combined with the current one and that file is deleted. Without
	 * it, a load of currentFile is installed through switchCache.
	 */
	public class AudioCacheLoaderReceiver
	    extends android.content.BroadcastReceiver
	{
		public AudioCacheLoaderReceiver() {
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

        	if ("com.ElreRio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		    	String filename = intent.getStringExtra(
        	                "com.ElreRio.extra.FILENAME");
        	    boolean merge = intent.getBooleanExtra(
        	                "com.ElreRio.extra.MERGE_AND_DELETE", false);
        	    
        	    // A reply without a file name has nothing to apply, so it is dropped before any
        	    // state changes.
        	    if (filename == null || filename.length() <= 0)
        	    	return;
        	    
        	    if (merge) {
	        	    // Sterge cache-ul
        	    	
        	    	boolean deleted = false;
        	    	// A merge reply for currentFile itself is skipped, so the active cache file is
        	    	// never deleted. Only a map already in the static registry under that name is
        	    	// used; when none is registered nothing happens and LOADED is not sent.
        	    	if (filename.length() > 0 &&
        	    			!filename.equals(currentFile)) {
        	    		AudioCacheMap map = getCacheMap(filename);
        	    		if (map != null) {
        					// mergem cache-ul cu cache-ul curent

            		    	if (map != null) {
                 	    		map.deleteListener = deleteListener;
                 	    		map.statusListener = changeListener;

                 				// The registered map takes in the current map through merge and
                 				// then replaces it as cacheMap. It is registered under
                 				// currentFile, so the next save writes the combined data to the
                 				// current cache file.
                 				if (map != cacheMap) {
                 					if (cacheMap != null) {
                 						// mergem
                 						map.merge(cacheMap);
                 					}
                 				}
                 	    		
                 	    		cacheMap = map;
                 	    		
                 	    		registerCacheMap(currentFile, cacheMap);
            		    	}
            		    		
                	        // The merged file is deleted in the background with an empty callback.
                	        // It is also flagged not found, so startMergeAndDelete will not ask
                	        // for it again, and its registry entry is removed.
                	        File f = getFileStreamPath(filename);
            	            String path = f.getAbsolutePath();
            	            if (f.exists()) {
                      	    	FileDeleter del = new FileDeleter(
                      	    			new FileDeleter.Callback() {
											@Override
											public void onFinished(boolean success) {
							            	    
											}
	                      	    		});
                      	    	String[] data = {path};
                	            del.execute(data);
            	            }
            	            
    	        	    	markNotFound(AudioCacheService.this, filename);

            	            // Trebuie sa stergem si din lista de cache-uri
            	            if (cacheMaps != null) {
            	            	cacheMaps.remove(filename);
            	            }

            	            deleted = true;
        	    		}
        	    	}

                    // Only a completed merge marks the cache as changed, so the next saveIfChanged
                    // writes the merged items to currentFile.
                    if (deleted) {
                        lastChangedTime = System.currentTimeMillis();
                	    broadcastLoaded(filename);
                    }
        	    }
        	    else {
	        	    // A plain load is applied only if its file is still current; a reply for a
	        	    // file the user has since left just clears loadingFile below. switchCache with
	        	    // load true merges the in-memory map into the loaded one before it becomes
	        	    // cacheMap.
	        	    if (filename.equals(currentFile)) {
	    				switchCache(filename, true);
	        	        
	            	    if (filename.equals(pendingFile))
	            	    	pendingFile = "";

	            		lastChangedTime = System.currentTimeMillis();
	            	    broadcastLoaded(filename);
	        	    }
	        	    loadingFile = "";
        	    }
            }
        	else if ("com.ElreRio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		    	String filename = intent.getStringExtra(
        	                "com.ElreRio.extra.FILENAME");
        	    if (filename != null && filename.equals(loadingFile)) {
            	    broadcastCancelled(filename);
            	    
            	    loadingFile = "";
        	    }
            }
        	else if ("com.ElreRio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
		    	String filename = intent.getStringExtra(
        	                "com.ElreRio.extra.FILENAME");
        	    boolean merge = intent.getBooleanExtra(
        	                "com.ElreRio.extra.MERGE_AND_DELETE", false);
        	    if (merge) {
    	        	markNotFound(AudioCacheService.this, filename);
        	    }
        	    else {
            	    if (filename != null && filename.equals(loadingFile)) {
                	    broadcastError();

                	    loadingFile = "";
            	    }
        	    }
            }
        	else if ("com.ElreRio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		    	String filename = intent.getStringExtra(
        	                "com.ElreRio.extra.FILENAME");
        	    boolean merge = intent.getBooleanExtra(
        	                "com.ElreRio.extra.MERGE_AND_DELETE", false);
        	    if (!merge) {
            	    if (filename != null && filename.equals(loadingFile)) {
                	    broadcastError();

                	    loadingFile = "";
            	    }
        	    }
            }
	    }
	}


	/**
	 * Size argument passed to every AudioCacheMap this service creates: in the field initializer,
	 * in onCreate and in switchCache.
	 */
	static int defaultCacheSize() {
		return 1024;
	}


	private AudioCacheLoaderReceiver loaderReceiver;


	/**
	 * Handles AudioCacheUpdater replies to setDownloadedInCacheFile, which records a finished
	 * download in a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver
		extends android.content.BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver() {
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

        	if ("com.ElreRio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
			    String key = intent.getStringExtra(
				    "com.ElreRio.extra.KEY");

			    if (key == null || key.length() <= 0)
				    return;
		    	
		    	String path = intent.getStringExtra(
	                   "com.ElreRio.extra.PATH"
		        );
		    	
			    // Autoplay fires here only if AUTOPLAY survived in the copied extras, which
			    // happens when the current map did not hold the key and so had not already played
			    // the file.
			    boolean autoplay = intent.getBooleanExtra(
				    "com.ElreRio.extra.AUTOPLAY", false);

        	    if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.ElreRio.extra.AUTOPLAY_INTENT");
    	        	if (pendingIntent != null) {
    	        		try {
        	        		pendingIntent.send();
        	        	}
        	        	catch (PendingIntent.CanceledException ee) {
        	        		
        	        	}
    	        	}
    	        }

                String key2 = key;
        	    // Only a download this service still tracks releases a foreground hold; for any
        	    // other key the DOWNLOADED broadcast is sent and nothing else changes.
        	    if (isPending(key)) {

        		    if (pendingDownloads != null) {
    			        pendingDownloads.remove(key);
    			        if (pendingDownloads.isEmpty())
    				        pendingDownloads = null;
        		    }

        		    broadcastDownloaded(key2, path);

        	        // Same steps as releaseForeground: the count drops and is clamped at zero, and
        	        // the last hold saves unsaved changes and then calls stopForeground(true),
        	        // which also removes the notification.
        	        foregroundCount--;
                    if (foregroundCount <= 0) {
                    	foregroundCount = 0;
                    	
                    	saveIfChanged();

                    	stopForeground(true);
                    }
    		    }
    		    else {
            	    broadcastDownloaded(key2, path);
    		    }
            }
        	else if ("com.ElreRio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
			    String key = intent.getStringExtra(
				    "com.ElreRio.extra.KEY");
			    if (key == null || key.length() <= 0)
				    return;

        	    if (isPending(key)) {
        		    if (pendingDownloads != null) {
    			        pendingDownloads.remove(key);
    			        if (pendingDownloads.isEmpty())
    				        pendingDownloads = null;
        		    }
        		    
        	        foregroundCount--;
                    if (foregroundCount <= 0) {
                    	foregroundCount = 0;

                    	saveIfChanged();

                    	stopForeground(true);
                    }
    		    }
            }
        	else if ("com.ElreRio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
			    String key = intent.getStringExtra(
				    "com.ElreRio.extra.KEY");
			    if (key == null || key.length() <= 0)
				    return;

        	    if (isPending(key)) {
        		    if (pendingDownloads != null) {
    			        pendingDownloads.remove(key);
    			        if (pendingDownloads.isEmpty())
    				        pendingDownloads = null;
        		    }
        		    
        	        foregroundCount--;
                    if (foregroundCount <= 0) {
                    	foregroundCount = 0;

                    	saveIfChanged();

                    	stopForeground(true);
                    }
    		    }
            }
	    }
	}

	/**
	 * Follows FileDownloader broadcasts. A download belongs to this cache when its
	 * AUDIO_CACHE_FILENAME equals currentFile or the current map already holds the URI. Other
	 * downloads are ignored, except DOWNLOADED, which is passed to the updater so their own cache
	 * file records it.
	 */
	public class FileDownloaderReceiver
		extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    String cacheFilename = intent.getStringExtra(
		    		"com.ElreRio.extra.AUDIO_CACHE_FILENAME");

		    // Descarcarea apartine cache-ului curent
		    boolean isCurrent = cacheFilename != null
		    		&& cacheFilename.equals(currentFile);

		    if ("com.ElreRio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		    	String key = intent.getStringExtra("com.ElreRio.extra.FROM_URI");
		    	// Setting DOWNLOADING fires changeListener. Tracking the key lets the end of the
		    	// download release the foreground hold; adding a key that download already added
		    	// changes nothing, since pendingDownloads is a set.
		    	if (key != null && key.length() > 0
		    			&& (isCurrent || cacheMap.contains(key))) {
		    		String path = intent.getStringExtra("com.ElreRio.extra.TO_PATH");
		    		cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
		    		addPendingDownload(key);

		    		// Broadcast
		    		Intent downloadingIntent = new Intent();
		    		downloadingIntent.setAction(INTENTBROADCAST_DOWNLOADING);
		    		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		downloadingIntent.putExtra("com.ElreRio.extra.FROM_URI", key);
		    		downloadingIntent.putExtra("com.ElreRio.extra.TO_PATH", path);
		    		broadcastManager.sendBroadcast(downloadingIntent);
		    	}
		    }
		    else if ("com.ElreRio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		    	String key = intent.getStringExtra("com.ElreRio.extra.FROM_URI");
		    	if (key == null || key.length() <= 0)
		    		return;

		    	// Both the downloaded flag and the status are set. Clients see the status change
		    	// through changeListener and also get the DOWNLOADED broadcast below.
		    	if (isCurrent || cacheMap.contains(key)) {
		    		String path = intent.getStringExtra("com.ElreRio.extra.TO_PATH");
		    		cacheMap.setDownloaded(key, true);
		    		cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

		    		boolean autoplay = intent.getBooleanExtra(
		    				"com.ElreRio.extra.AUTOPLAY", false);
		    		if (autoplay) {
		    			PendingIntent pendingIntent = intent.getParcelableExtra(
		    					"com.ElreRio.extra.AUTOPLAY_INTENT");
		    			if (pendingIntent != null) {
		    				try {
		    					pendingIntent.send();
		    				}
		    				catch (PendingIntent.CanceledException ee) {

		    				}
		    			}
		    		}

		    		// isPending has to be read before removePendingDownload removes the key,
		    		// because after that it would return false and the foreground hold would never
		    		// be released.
		    		boolean wasPending = isCurrent || isPending(key);
		    		removePendingDownload(key);
		    		broadcastDownloaded(key, path);
		    		if (wasPending)
		    			releaseForeground();
		    	}

		    	// Descarcarea apartine altui cache, il actualizam in fisierul lui
		    	if (!isCurrent) {
		    		String path = intent.getStringExtra("com.ElreRio.extra.TO_PATH");
		    		// Played above already when the current map has the key.
		    		Intent extras = new Intent(intent);
		    		if (cacheMap.contains(key))
		    			extras.removeExtra("com.ElreRio.extra.AUTOPLAY");
		    		setDownloadedInCacheFile(cacheFilename, key, path, extras);
		    	}
		    }
		    else if ("com.ElreRio.FileDownloader.broadcast.PROGRESS".equals(action)) {
		    	String key = intent.getStringExtra("com.ElreRio.extra.FROM_URI");
		    	if (key != null && key.length() > 0
		    			&& (isCurrent || cacheMap.contains(key))) {
		    		long progressBytes = intent.getLongExtra(
		    				"com.ElreRio.extra.PROGRESS_BYTES", 0L);
		    		long totalBytes = intent.getLongExtra(
		    				"com.ElreRio.extra.TOTAL_BYTES", 0L);
		    		String path = intent.getStringExtra("com.ElreRio.extra.TO_PATH");
		    		// getFileName reduces the path to its last segment, for example
		    		// ".../audio_cache/a.mp3" gives "a.mp3". The shared builder is reused, so each
		    		// update changes only the text and progress of the single notification whose
		    		// id is the same one startForeground uses.
		    		String name = (path != null) ? getFileName(path) : "";

		    		Notification notification = getNotificationBuilder()
		    				.setContentText(name)
		    				.setProgress((int) totalBytes, (int) progressBytes, false)
		    				.build();
		    		notificationManager.notify(R.id.audio_download_notification,
		    				notification);
		    	}
		    }
		    else if ("com.ElreRio.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    	String key = intent.getStringExtra("com.ElreRio.extra.FROM_URI");
		    	if (key != null && key.length() > 0
		    			&& (isCurrent || cacheMap.contains(key))) {
		    		// A cancellation sets CANCELLED, which changeListener broadcasts. For a
		    		// current or tracked download it also removes the key and releases one
		    		// foreground hold.
		    		cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

		    		if (isCurrent || isPending(key)) {
		    			removePendingDownload(key);
		    			releaseForeground();
		    		}
		    	}
		    }
		    else if ("com.ElreRio.FileDownloader.broadcast.ERROR".equals(action)) {
		    	String key = intent.getStringExtra("com.ElreRio.extra.FROM_URI");
		    	if (key != null && key.length() > 0
		    			&& (isCurrent || cacheMap.contains(key))) {
		    		// An error that carries a message is broadcast with that message and the URI.
		    		// Without a message, broadcastError sends a generic error with an empty FILE
		    		// extra.
		    		cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

		    		String msg = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
		    		if (msg != null && msg.length() > 0) {
		    			Intent errorIntent = new Intent();
		    			errorIntent.setAction("com.ElreRio.AudioCache.broadcast.ERROR");
		    			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			errorIntent.putExtra("com.ElreRio.extra.ERROR_MESSAGE", msg);
		    			errorIntent.putExtra("com.ElreRio.extra.FILE", key);
		    			broadcastManager.sendBroadcast(errorIntent);
		    		}
		    		else {
		    			broadcastError();
		    		}

		    		if (isCurrent || isPending(key)) {
		    			removePendingDownload(key);
		    			releaseForeground();
		    		}
		    	}
		    }
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Each call adds one hold. Because startForeground always uses the same id, several downloads
	 * share one notification, and the newest call replaces its content.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification,
		   notification);
    }

	/**
	 * Sets the field back to null after the last key is removed, keeping the rule that
	 * pendingDownloads is null rather than empty.
	 */
	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * The count is clamped so an extra release cannot make it negative. The last release calls
	 * saveIfChanged, so the cache is written once all downloads have ended.
	 */
	private void releaseForeground() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;

			saveIfChanged();

			stopForeground(true);
		}
	}

	// Marcheaza fisierul ca descarcat in cache-ul salvat in fisierul dat
	private void setDownloadedInCacheFile(String cacheFilename, String key,
			String path, Intent extras) {
		// Does nothing if any argument is null or empty, so a download without a cache file name
		// is not recorded in any other cache file.
		if (cacheFilename == null || cacheFilename.isEmpty()
				|| key == null || key.isEmpty()
				|| path == null || path.isEmpty())
			return;

		Intent updaterIntent = new Intent(
				"com.ElreRio.AudioCacheUpdater.action.SET_DOWNLOADED",
				null,
				getApplicationContext(),
				AudioCacheUpdater.class
		);
		// The copied downloader extras are added first and the three explicit extras after them,
		// so the explicit file name, key and path replace any copied values with the same names.
		if (extras != null)
			updaterIntent.putExtras(extras.getExtras());

		updaterIntent.putExtra("com.ElreRio.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updaterIntent.putExtra("com.ElreRio.extra.KEY", key);
		updaterIntent.putExtra("com.ElreRio.extra.PATH", path);

		// ContextCompat calls startForegroundService on API 26 and later and startService on older
		// versions.
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * Returns the text after the last slash, or after the last backslash when there is no slash.
	 * For example "dir\a.mp3" gives "a.mp3", a path with neither separator is returned unchanged,
	 * and null gives "".
	 */
	private static String getFileName(String path) {
		if (path == null)
			return "";

		int index = path.lastIndexOf('/');
		if (index < 0)
			index = path.lastIndexOf('\\');
		if (index >= 0)
			path = path.substring(index + 1);

		return path;
	}
    
	
	/**
	 * Registry shared by every instance in the process and created on first use. It is static, so
	 * it outlives a destroyed service and a later instance can find maps registered earlier.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null map removes the name, and an empty or null name is ignored. ConcurrentHashMap rejects
	 * null keys and values, which is why both are checked before put.
	 */
	public static void registerCacheMap(String filename,
            AudioCacheMap cacheMap)
	{
		// notifica ca acesta e cache-ul de fisierul tal
		if (filename == null || filename.length() <= 0)
			return;
		
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		
		if (cacheMaps != null) {
			if (cacheMap != null)
				cacheMaps.put(filename, cacheMap);
			else
				cacheMaps.remove(filename);
		}
	}
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;
		
		return cacheMaps.get(filename);
	}
    
    
    /**
     * Sets a "notfound_" flag for the file in the private AudioCacheService preferences, the same
     * key startMergeAndDelete reads. apply writes asynchronously, so the call returns before the
     * flag reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
    	if (filename == null || filename.length() <= 0)
    		return;
    	
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null)
        	return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
    	    return;

    	String key = "notfound_" + String.valueOf(filename);
    	editor.putBoolean(key, true);
    	
        editor.apply();
    }
    
    /**
     * AudioCacheSaver gets only the FILENAME extra; the map itself is put into the static registry
     * under that name before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
    	if (filename == null || filename.length() <= 0 || cacheMap == null)
    		return;
    	
    	// A second request for the file already being saved returns at once. At most one save per
    	// name runs, and savingTime keeps the time the first request started.
    	if (filename.equals(savingFile)) {
    		return;
    	}
    	
    	Intent i = new Intent(this, AudioCacheSaver.class);
    	
    	registerCacheMap(filename, cacheMap);
    	
    	i.putExtra("com.ElreRio.extra.FILENAME", filename);

    	// savingTime is copied to lastSavedTime only when the matching SAVED reply arrives.
    	savingFile = filename;
    	savingTime = System.currentTimeMillis();
    	
    	ContextCompat.startForegroundService(this, i);
    }
    
    /**
     * Attached to each map this service makes active. Deletions done inside AudioCacheMap are
     * reported as DELETED, or as an error message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success)
	            broadcastDeleted(key, path);
			else {
				String msg = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, msg);
			}
		}
	};

	/**
	 * Map for currentFile. The initializer creates a map before any file is selected; onDestroy
	 * sets it to null, and every accessor below checks for that.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(
			defaultCacheSize(),
			deleteListener);
	
	/**
	 * Attached as statusListener to the active map. Every status change marks the cache as
	 * changed, broadcasts STATUS_CHANGE with the state name and key, and is passed on to
	 * externalListener when it is set.
	 */
	private AdHandle.StatusListener changeListener = new AdHandle.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();

    	    // Broadcast
            Intent statusIntent = new Intent();
            statusIntent.setAction(INTENTBROADCAST_STATUSCHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.ElreRio.extra.STATUS", state.name());
            statusIntent.putExtra("com.ElreRio.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);

            if (externalListener != null)
                externalListener.onStatusChanged(key, state);
		}
	};
	
	/**
	 * Makes filename the current cache. If no map is registered, a new one is created, seeded from
	 * the old map when load is true, registered and filled by starting the loader. If a map is
	 * registered, listeners are attached and, when load is true, the old map is merged into it
	 * before it takes over.
	 */
	private void switchCache(String filename, boolean load) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			AudioCacheMap old = cacheMap;
			cacheMap = new AudioCacheMap(
					defaultCacheSize(),
					deleteListener);
			// With load false the old map's items are not carried over; selectCache has already
			// registered and saved that map under its own file name.
			if (load && old != null)
				cacheMap.merge(old);
			cacheMap.statusListener = changeListener;
			
			registerCacheMap(filename, cacheMap);

        	startLoader(filename);
		}
		else {
			map.deleteListener = deleteListener;
			map.statusListener = changeListener;

			if (load) {
				// mergem cache-ul cu cache-ul curent

				if (map != cacheMap) {
					if (cacheMap != null) {
						// mergem
						map.merge(cacheMap);
					}
				}
			}
			
			cacheMap = map;
		}
		
		// currentFile changes only after cacheMap has been replaced, so the two always match once
		// this method returns.
		currentFile = filename;
	}
    
    /**
     * Saves to currentFile only when lastChangedTime is newer than lastSavedTime. With no current
     * file, startSaver rejects the empty name.
     */
    private void saveIfChanged() {
    	if (hasUnsavedChanges()) {
        	long t = System.currentTimeMillis();
        	saveCache(currentFile);
    	}
    }

    /**
     * Returning true tells the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	// all clients have unbound with unbindService()
        return true;
    }
    
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		
    	intent.setAction(INTENTBROADCAST_CANCELLED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.ElreRio.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
    	
    	intent.setAction(INTENTBROADCAST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.ElreRio.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Generic error with an empty FILE extra and no message; used when a reply reports failure
     * without any text.
     */
    final void broadcastError() {
		Intent errorIntent = new Intent();
    	errorIntent.setAction("com.ElreRio.AudioCache.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra("com.ElreRio.extra.FILE", "");
	    broadcastManager.sendBroadcast(errorIntent);
    }
    
    private void saveCache(String filename) {
    	startSaver(filename, cacheMap);
    }
	
	/**
	 * Creates the ArraySet on first use; adding a key that is already present leaves the set
	 * unchanged.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}

		pendingDownloads.add(key);
	}

	/**
	 * Skips empty names and a file that is already loading. The loader's reply reaches
	 * AudioCacheLoaderReceiver, which clears loadingFile.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0
				|| filename.equals(loadingFile))
			return;

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.ElreRio.extra.FILENAME", filename);

		loadingFile = filename;

		startService(loaderIntent);

		if (filename.equals(pendingFile))
			pendingFile = "";
	}
	
	
    private boolean hasUnsavedChanges() {
    	return (lastChangedTime > lastSavedTime);
    }
    
    /**
     * Built once on the audio_cache channel created in onCreate. Callers change only the content
     * text and progress, so one builder serves both the foreground notification and the progress
     * updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                	getApplicationContext(),
                    "audio_cache")
                .setContentTitle(
                    getString(
                        R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    
    final void broadcastErrorMessage(String key, String msg) {
	    Intent errorIntent = new Intent();
    	errorIntent.setAction("com.ElreRio.AudioCache.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra("com.ElreRio.extra.ERROR_MESSAGE", msg);
    	errorIntent.putExtra("com.ElreRio.extra.FILE", key);
	    broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastDeleted(String key, String path) {
    	Intent deleteIntent = new Intent();
    	deleteIntent.setAction(INTENTBROADCAST_DELETED);
    	deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	deleteIntent.putExtra("com.ElreRio.extra.FROM_URI", key);
    	deleteIntent.putExtra("com.ElreRio.extra.TO_PATH", path);
	    broadcastManager.sendBroadcast(deleteIntent);
	}
	
	final void broadcastDownloaded(String key, String filename) {
    	Intent downloadedIntent = new Intent();
    	downloadedIntent.setAction(INTENTBROADCAST_DOWNLOADED);
    	downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	downloadedIntent.putExtra("com.ElreRio.extra.FROM_URI", key);
    	downloadedIntent.putExtra("com.ElreRio.extra.TO_PATH", filename);
	    broadcastManager.sendBroadcast(downloadedIntent);
    }
    
    /**
     * Handles each action in turn. Every branch returns START_NOT_STICKY, so the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        // Handle the intent that started this service

        String action = intent.getAction();

        if (action.equals(INTENTACTION_START)) {
        	return START_NOT_STICKY;
        }
        
        if (action.equals(INTENTACTION_SAVE_CACHE)) {
    	    String filename =
    	        intent.getStringExtra("com.ElreRio.extra.FILENAME");
    	    // Without a FILENAME, currentFile is used when it is not empty; otherwise the empty or
    	    // null name reaches startSaver, which ignores it.
    	    if (filename == null || filename.length() == 0) {
    			if (currentFile != null)
    				if (currentFile.length() > 0)
    			filename = currentFile;
    	    }

    	    boolean onlyIfChanged = intent.getBooleanExtra(
    	        "com.ElreRio.extra.ONLY_IF_CHANGED", false);

	    	// With ONLY_IF_CHANGED false, a save runs even when nothing has changed since the last
	    	// successful save.
	    	if (!onlyIfChanged || hasUnsavedChanges()) {
	    		saveCache(filename);
	    	}

    	    return START_NOT_STICKY;
        }

        if (action.equals(INTENTACTION_LOAD_CACHE)) {
    	    String filename =
    	        intent.getStringExtra("com.ElreRio.extra.FILENAME");
    	    if (filename == null || filename.length() == 0) {
    			if (currentFile != null)
    				if (currentFile.length() > 0)
    			filename = currentFile;
    	    }

    	    startLoader(filename);
    	    
    	    return START_NOT_STICKY;
        }
        
        if (action.equals(INTENTACTION_SET_ITEM)) {
        	// Nimic aici
    	    return START_NOT_STICKY;
        }
        
        if (action.equals(INTENTACTION_DOWNLOAD)) {
            // Aici facem download

			String key = intent.getStringExtra("com.ElreRio.extra.FROM_URI");
            
			boolean overwrite = intent.getBooleanExtra(
					"com.ElreRio.extra.OVERWRITE",
					false
            );
			        
			boolean autoplay = intent.getBooleanExtra(
    			"com.ElreRio.extra.AUTOPLAY",
    			false);
		            
			// The autoplay PendingIntent is passed through download to FileDownloader, which
			// returns it in its DOWNLOADED broadcast; the receivers send it from there.
			PendingIntent pendingIntent =
				intent.getParcelableExtra(
		            	"com.ElreRio.extra.AUTOPLAY_INTENT");
			
            download(key, overwrite, autoplay, pendingIntent);
			
        	return START_NOT_STICKY;
        }
        
        if (action.equals(INTENTACTION_DELETE)) {
            // Aici stergem

			String key = intent.getStringExtra("com.ElreRio.extra.FROM_URI");
            
            deleteCachedFile(key);
           
       	    return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public android.os.IBinder onBind(Intent intent) {
    	// Each bind returns a new ServiceBinder that wraps this instance.
    	return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

    	// Hold a reference to the broadcast local manager for the application context
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Downloaded files are kept in this folder of the app's files.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
        
		notificationManager = (NotificationManager)getSystemService(
		        Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The id must match the builder's
		// audio_cache channel. The channel has low importance and shows no lights, vibration,
		// badge or lock-screen content.
		if (android.os.Build.VERSION.SDK_INT >=
			android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
        // Replaces a missing map or the shared EMPTY instance, so listeners are never attached to
        // EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
		    cacheMap = new AudioCacheMap(
			    defaultCacheSize(),
			    deleteListener
		    );
        }
	    
	    cacheMap.statusListener = changeListener;

		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters it and sets the field back to null.
		if (downloaderReceiver == null) {
	        IntentFilter filter = new IntentFilter();
	    	filter.addAction("com.ElreRio.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.ElreRio.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("com.ElreRio.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("com.ElreRio.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.ElreRio.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	            broadcastManager.registerReceiver(downloaderReceiver, filter);
	        }
		}

	    if (saverReceiver == null) {
	        IntentFilter filter = new IntentFilter();
	    	filter.addAction("com.ElreRio.AudioCacheSaver.broadcast.SAVED");
	    	filter.addAction("com.ElreRio.AudioCacheSaver.broadcast.CANCELLED");
	    	filter.addAction("com.ElreRio.AudioCacheSaver.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	            broadcastManager.registerReceiver(saverReceiver, filter);

	        	// Clearing savingFile and loadingFile when the receivers are registered means no
	        	// leftover in-progress marker blocks the first save or load.
	        	savingFile = "";
	        }
	    }
	    
	    if (loaderReceiver == null) {
	        IntentFilter filter = new IntentFilter();
	    	filter.addAction("com.ElreRio.AudioCacheLoader.broadcast.LOADED");
	    	filter.addAction("com.ElreRio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	    	filter.addAction("com.ElreRio.AudioCacheLoader.broadcast.CANCELLED");
	    	filter.addAction("com.ElreRio.AudioCacheLoader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	            broadcastManager.registerReceiver(loaderReceiver, filter);

	        	loadingFile = "";
	        }
	    }
	    
	    if (updaterReceiver == null) {
	        IntentFilter filter = new IntentFilter();
	    	filter.addAction("com.ElreRio.AudioCacheUpdater.broadcast.SAVED");
	    	filter.addAction("com.ElreRio.AudioCacheUpdater.broadcast.CANCELLED");
	    	filter.addAction("com.ElreRio.AudioCacheUpdater.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	updaterReceiver = new AudioCacheUpdaterReceiver();
	        if (updaterReceiver != null) {
	            broadcastManager.registerReceiver(updaterReceiver, filter);
	        }
	    }
    }
    
    @Override
    public void onDestroy() {
    	// Receivers are removed first. The unsaved changes are then saved, and the map's listeners
    	// are detached, because the map can stay in the static registry after this instance is
    	// gone.
    	if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
    	}

    	if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
    	}
    	
    	if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
    	}
    	
    	if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
    	}

    	// Salveaza cache-ul inainte de a inchide
    	saveIfChanged();
    	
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
    public void onTaskRemoved(Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
    }

	/**
	 * The AdHandle setters do nothing once cacheMap is null. Their status changes reach clients
	 * through changeListener.
	 */
	@Override
	public final void setStatus(String filename, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setStatus(filename, status);
	}


	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (cacheMap != null)
	        cacheMap.setDownloaded(key, flag);
	}


	@Override
	public final void setItemStatus(String key, int flags, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setItemStatus(key, flags, status);
	}


	@Override
	public final void setItemValue(String key, int value) {
		if (cacheMap != null)
	        cacheMap.setValue(key, value);
	}


	/**
	 * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE. Files flagged not
	 * found and the current file are skipped; AudioCacheLoaderReceiver merges the reply.
	 */
	@Override
	public final void startMergeAndDelete(String filename) {
	    if (filename.length() <= 0)
        	return;

	    boolean notfound = false;

    	if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
            	String key = "notfound_" + String.valueOf(filename);
            	
                notfound = prefs.getBoolean(key, false);
            }
    	}
	    	
	    if (notfound)
	    	return;

	    if (filename.equals(currentFile))
	    	return;
	    

    	Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
    	loaderIntent.putExtra("com.ElreRio.extra.FILENAME", filename);
    	loaderIntent.putExtra("com.ElreRio.extra.MERGE_AND_DELETE", true);

    	startService(loaderIntent);
	}


	@Override
	public final void selectCache(String filename) {
	    // When leaving a named cache, the old map is registered and saved under its own file. With
	    // no current file, the in-memory map holds items that belong to no file, so merge is set
	    // and they are folded into the selected cache. If cacheMap is null, merge stays false.
	    if (filename.length() > 0) {
	    	boolean merge = false;

	    	if (cacheMap != null) {
			    if (filename.equals(currentFile)) {
			    	// Already loaded
			    	return;
			    }

			    if (currentFile != null && currentFile.length() > 0) {
			    	// Inainte de a pierde referinta catre cacheMap,
			    	// trebuie sa ne asiguram ca o stocam pe ea
			    	// impreuna cu fisierul ei
			    	registerCacheMap(currentFile, cacheMap);

			    	// Salveaza cache-ul curent
			    	saveCache(currentFile);
			    }
			    else {
			    	// Nu exista cache curent, mergem cache-ul din memorie
			    	merge = true;
			    }
	    	}

	    	switchCache(filename, merge);
	    }
	}


	/**
	 * Verifica daca este in tratare un URI
	 * 
	 * @param key
	 *            URI-ul
	 * @return Daca este in tratare
	 */
	final boolean isPending(String key) {
		// A null key returns false, and so does a null set, which is how an empty set is stored.
		return pendingDownloads != null
				&& key != null
				&& pendingDownloads.contains(key);
	}


	/**
	 * Cere descarcarea unui fisier
	 * 
	 * @param uri
	 *            URI-ul de la care se descarca
	 * @return Daca a putut fi adaugat in coada de descarcari
	 */
	public final boolean requestDownload(String uri) {
		// Downloads without overwrite and without autoplay.
		return download(uri, false, false, null);
	}


	@Override
	public final void cancelDownload(String key) {
		// Only a QUEUED or DOWNLOADING item is cancelled; any other state is ignored. The request
		// names currentFile so the downloader's broadcasts can be matched to this cache.
		if (cacheMap == null || key == null || key.length() <= 0)
	        return;

	    CacheItem.CacheState status = cacheMap.getStatus(key);

	    if (status == CacheItem.CacheState.QUEUED
	    		|| status == CacheItem.CacheState.DOWNLOADING) {
	            Intent intent = new Intent(
				    "com.ElreRio.FileDownloader.action.CANCEL",
	    			null,
	    			getApplicationContext(),
	    			FileDownloader.class
		        );

			    intent.putExtra(
                    "com.ElreRio.extra.FROM_URI", key);
        	    intent.putExtra(
        		    "com.ElreRio.extra.TIMESTAMP",
        		    System.currentTimeMillis()
        	    );
        	    intent.putExtra("com.ElreRio.extra.AUDIO_CACHE_FILENAME", currentFile);

        	    startService(intent);
	    }
	}
	
	
	/**
	 * Porneste descarcarea unui fisier
	 * 
	 * @param key
	 *            URI-ul de la care se descarca
	 * @param overwrite
	 *            daca face overwrite la fisier, chiar daca exta in cache
	 * @param autoplay
	 *            daca porneste fisierul dupa download
	 * @param autoplayIntent
	 *            - PendingIntent care se trimite daca se cere autoplay dupa download
	 *            
	 * @return Daca a putut fi adaugat in coada de descarcari
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
	    // A key that is already tracked returns true at once without taking a second hold.
	    // Otherwise one foreground hold is taken first; later paths either keep it for the queued
	    // download or release it before returning.
	    if (this.isPending(key))
		    return true;

		// Descarcarea a inceput
        showForegroundNotification(getNotificationBuilder()
			.setContentText("")
			.build());

		if (cacheMap != null && key != null && key.length() > 0) {
			// An item marked downloaded whose file is missing from disk falls through and is
			// downloaded again.
			if (!overwrite && cacheMap.isDownloaded(key)) {
				// Daca avem deja fisierul, nu mai facem downloading
				String filename = cacheMap.getFilePath(key);
				File f = new File(filename);
				if (f.exists()) {
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
					
					broadcastAlreadyInCache(key, filename);

					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException ee) {

						}
					}

					releaseForeground();
					return true;
				}
			}
				
			// With caching disabled, or with a null or empty key, nothing is queued, the hold is
			// released and false is returned.
			if (CacheSettings.isCacheEnabled()) {
			    cacheMap.setStatus(key,
					CacheItem.CacheState.QUEUED);

			    java.io.File f =
		    	    new java.io.File(cacheMap.getDirectory());
			    f.mkdirs();
			    
			    // The target path is created and stored in the map before FileDownloader starts,
			    // and TO_PATH is read back from the map.
			    String path = cacheMap.createFilePath(key);
			    cacheMap.setFilePath(key, path);

			    // Do download
	            Intent intent = new Intent(this, FileDownloader.class);
			    intent.putExtra("com.ElreRio.extra.FROM_URI", key);
        	    intent.putExtra("com.ElreRio.extra.TO_PATH", cacheMap.getFilePath(key));
        	    intent.putExtra("com.ElreRio.extra.ACCEPT_HEADER", "audio/*");
        	    intent.putExtra("com.ElreRio.extra.AUTOPLAY", autoplay);
        	    intent.putExtra("com.ElreRio.extra.AUDIO_CACHE_FILENAME", currentFile);
        	    intent.putExtra("com.ElreRio.extra.TIMESTAMP", System.currentTimeMillis());
        	    
        	    if (autoplayIntent != null)
        	        intent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", autoplayIntent);
        	    
        	    intent.putExtra("com.ElreRio.extra.OVERWRITE", overwrite);
                java.util.ArrayList<String> mimeTypes =
                    new java.util.ArrayList<String>();
                mimeTypes.add("text/html");
        	    intent.putStringArrayListExtra(
                    "com.ElreRio.extra.UNACCEPTABLE_MIME_TYPES",
                    mimeTypes
                );

        	    startService(intent);

			    // The key is tracked right after the downloader starts; the later DOWNLOADING
			    // broadcast adds it again without effect.
			    addPendingDownload(key);

                return true;
			}
		}

		releaseForeground();
		return false;
	}


	@Override
	public final String getCacheDirPath() {
		if (cacheMap != null)
		    return cacheMap.getDirectory();
		else
			return "";
	}


	/**
	 * Anunta prin broadcast ca un URI e deja in cache
	 * 
	 * @param key
	 *            URI-ul care a fost deja in cache
	 * @param filename
	 *            Calea generica a fisierului
	 */
	private void broadcastAlreadyInCache(String key, String filename) {
		Intent intent = new Intent();
    	intent.setAction(INTENTBROADCAST_ALREADYINCACHE);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.ElreRio.extra.FROM_URI", key);
    	intent.putExtra("com.ElreRio.extra.TO_PATH", filename);
	    broadcastManager.sendBroadcast(intent);
    }


	/**
	 * Sterge un fisier din cache
	 * 
	 * @param key
	 *            URI-ul de la care a fost downloaded
	 * @return Daca a putut fi adaugata in coada de stergeri
	 */
	public final boolean deleteCachedFile(String key) {
    	// Returns true whenever the item is marked downloaded, even if it has no path and nothing
    	// is done. An existing file is deleted in the background, and the callback updates the
    	// flags and broadcasts. A file already missing is only marked not downloaded and READY,
    	// with no DELETED broadcast.
    	if (cacheMap == null || key == null || key.length() <= 0)
    	    return false;

	    if (CacheSettings.isCacheEnabled()) {
    	    if (cacheMap.isDownloaded(key)) {
    		    String path = cacheMap.getFilePath(key);
    		    if (path != null && path.length() > 0) {
    		    	File f = new File(path);
    		    	if (f.exists()) {
						final String path2 = path;

	              	    FileDeleter del =
	              	    	new FileDeleter(
							      new FileDeleter.Callback() {
							    	  @Override
								      public void onFinished(boolean success) {
								    	  if (success) {
									        cacheMap.setDownloaded(key, false);
							    		    cacheMap.setStatus(
		                                        key,
		                            		    CacheItem.CacheState.READY
		                            	    );

	                                        broadcastDeleted(key, path2);
								        }
								        else {
								        	String msg = getString(R.string.unable_to_delete_file, path2);
							    		    broadcastErrorMessage(key, msg);
								        }
								      }
	              	    		   }
	              	    );
	              	    String[] vals = {path};
	              	    del.execute(vals);
	    		    }
	    		    else {
						cacheMap.setDownloaded(key, false);

			    		cacheMap.setStatus(
                            key,
                		    CacheItem.CacheState.READY
                	    );
	    		    }
    		    }

    		    return true;
    	    }
	    }
	    
	    return false;
    }
    
	@Override
	public final CacheItem getItem(String key) {
		// Once cacheMap is null, the accessors return neutral values: CacheItem.empty(), false or
		// an empty string.
		return (cacheMap != null)
	            ? cacheMap.getItem(key)
	            : CacheItem.empty();
	}
    
	@Override
	public final boolean containsItem(String key) {
		return (cacheMap != null)
	            ? cacheMap.contains(key)
	            : false;
	}

	@Override
	public final boolean isDownloaded(String key) {
		return (cacheMap != null)
	            ? cacheMap.isDownloaded(key)
	            : false;
	}

	@Override
	public final String getFilePath(String key) {
		return (cacheMap != null)
	            ? cacheMap.getFilePath(key)
	            : "";
	}

	@Override
	public final String getItemName(String key) {
		return (cacheMap != null)
	            ? cacheMap.getName(key)
	            : "";
	}

    /**
     * Set in onCreate. Every broadcast in this class goes through it, so it must exist before any
     * receiver runs or any public method sends.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * changeListener calls it after the STATUS_CHANGE broadcast whenever it is not null.
     */
    private AdHandle.StatusListener externalListener;
}
