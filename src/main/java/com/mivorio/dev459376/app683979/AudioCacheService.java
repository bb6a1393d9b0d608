package com.mivorio.dev459376.app683979;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the audio cache map in memory and hands saving, loading and downloading to the
 * AudioCacheSaver, AudioCacheLoader and FileDownloader services, relaying their broadcasts to
 * clients. Only one save and one load are tracked at a time, through savingFile and loadingFile.
 */
public class AudioCacheService extends Service implements AudioCache
{
	// Constants
	public static final String ACTION_START = "com.mivorio.dev459376.app683979.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev459376.app683979.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev459376.app683979.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev459376.app683979.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev459376.app683979.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev459376.app683979.AudioCache.action.DELETE";
	public static final String EXTRA_FILE = "com.mivorio.dev459376.app683979.extra.FILE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev459376.app683979.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev459376.app683979.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev459376.app683979.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app683979.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app683979.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev459376.app683979.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app683979.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev459376.app683979.extra.AUDIO_CACHE";
	public static final String EXTRA_STATUS = "com.mivorio.dev459376.app683979.extra.STATUS";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app683979.extra.UNACCEPTABLE_MIME_TYPES";
	
	// Attributes
	private boolean saving;
	private String savingFile;
	private boolean loading;
	private String loadingFile;
	/**
	 * Stays empty until the loader reports LOADED. onDestroy saves the map under this name, so if
	 * no load ever completed, startSave returns early and nothing is written.
	 */
	private String loadedFile;
	/**
	 * Names a map file asked for by request() while the current map is still being saved. It is
	 * loaded once the saver reports SAVED, CANCELLED or ERROR for savingFile. An empty string
	 * means nothing is pending.
	 */
	private String pendingFile;
	private AudioCache.Listener listener;
	private AudioCache cache;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * Broadcast Receiver for the AudioCacheSaver service
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
     		if ("com.mivorio.dev459376.app683979.AudioCacheSaver.broadcast.SAVED".equals(action))
     		{
     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
     			if (filename != null)
     			{
     				// Saver broadcasts for any other filename are ignored. Only the save started
     				// by startSave clears the saving state and releases the pending load.
     				if (filename.equals(savingFile))
     				{
     					// Our saved file? Broadcast a save event and kick off a pending load
     					broadcastSaved(filename);
     					saving = false;
     					// startSave skips a filename equal to savingFile, so clearing it here
     					// allows the same file to be saved again.
     					savingFile = "";
     					if (pendingFile != null && pendingFile.length() > 0)
     					{
     						// The pending name is passed on before it is cleared. If startLoad
     						// returns early, for example because cache is null, the request is
     						// lost.
     						startLoad(pendingFile);
     						pendingFile = "";
     					}
     				}
     			}
     		}
     		else if ("com.mivorio.dev459376.app683979.AudioCacheSaver.broadcast.CANCELLED".equals(action))
     		{
     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
     			if (filename != null)
     			{
     				if (filename.equals(savingFile))
     				{
     					// Our saved file? Broadcast a cancel event
     					broadcastCancelled(filename);
     					saving = false;
     					savingFile = "";
     					
     					// Pending file?
         	    		if (pendingFile != null && pendingFile.length() > 0)
         	    		{
         	    			// Load next file
         	    			startLoad(pendingFile);
         	    			pendingFile = "";
         	    		}
     				}
     			}
     		}
     		else if ("com.mivorio.dev459376.app683979.AudioCacheSaver.broadcast.ERROR".equals(action))
     		{
     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
     			if (filename != null)
     			{
     				if (filename.equals(savingFile))
     				{
     					// Our saved file? Broadcast an error event
     					broadcastError();
     					saving = false;
     					savingFile = "";
     					
     					// Pending file?
         	    		if (pendingFile != null && pendingFile.length() > 0)
         	    		{
         	    			// Load next file
         	    			startLoad(pendingFile);
         	    			pendingFile = "";
         	    		}
     				}
     			}
     		}
		}
	}

	/**
	 * Broadcast Receiver for the AudioCacheLoader service
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
     		if ("com.mivorio.dev459376.app683979.AudioCacheLoader.broadcast.LOADED".equals(action))
     		{
     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
     			if (filename != null)
     			{
     				if (filename.equals(loadingFile))
     				{
     					// Our loaded file? Update the cache
     					loadedFile = filename;
     					// The whole in-memory map is replaced by the one parcelled by the loader.
     					// The listener set in onCreate stays on the old instance, so it is
     					// attached again below.
     					cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
     					
     					// Pending file?
     	    			if (loadedFile.equals(pendingFile))
     	    			{
     	    				pendingFile = "";
     	    			}
     					
     					// Resume broadcasts of status changes
     	    			cache.setListener(new AudioCache.Listener()
     	    			{
     	    				@Override
     	    				public final void onStatusChanged(String file, CacheItem.Status status)
     	    				{
     	    					broadcastStatus(file, status);
     	    					
     	    					//Propagate this event up to allow a listening Activity to update itself if need be
     	    					if (listener != null)
     	    					{
     	    						listener.onStatusChanged(file, status);
     	    					}
     	    				}
     	    			});
     	    			
     	    			// Broadcast a load event
     					broadcastLoaded(filename);
     					loading = false;
     					loadingFile = "";
     				}
     			}
     		}
     		else if ("com.mivorio.dev459376.app683979.AudioCacheLoader.broadcast.CANCELLED".equals(action))
     		{
     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
     			if (filename != null)
     			{
     				if (filename.equals(loadingFile))
     				{
     					// Our loaded file? Broadcast a cancel event
     					broadcastCancelled(filename);
     					loading = false;
     					loadingFile = "";
     				}
     			}
     		}
     		else if ("com.mivorio.dev459376.app683979.AudioCacheLoader.broadcast.ERROR".equals(action))
     		{
     			final String filename = intent.getStringExtra(EXTRA_FILENAME);
     			if (filename != null)
     			{
     				if (filename.equals(loadingFile))
     				{
     					// Our loaded file? Broadcast an error event
     					broadcastError();
     					loading = false;
     					loadingFile = "";
     				}
     			}
     		}
		}
	}
	
	/**
	 * Broadcast Receiver for the FileDownloader service
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev459376.app683979.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Get the "from" uri
	     		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	     		if (fromUri != null && fromUri.length() > 0)
	     		{
	     			// Downloader broadcasts for URIs that are not in the map are ignored.
	     			if (cache.hasItem(fromUri))
	     			{
	     				// Get the target path
		 				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		     		
		 				// Update the audio cache map
		 				cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
		 	    		
		 				// Broadcast a "download has started" message to our clients
		 				broadcastDownloading(fromUri, toPath);
	     			}
	     		}
	     	}
			if ("com.mivorio.dev459376.app683979.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Get the "from" uri
	     		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	     		if (fromUri != null && fromUri.length() > 0)
	     		{
	     			if (cache.hasItem(fromUri))
	     			{
	     				// Get the target path
		 				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

	     				// Update the audio cache map
		 				cache.setDownloaded(fromUri, true);
	     				cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
	     				
		 				// Echoes the autoplay value the downloader was started with, defaulting to
		 				// false if it is missing.
		 				final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		 				broadcastDownloaded(fromUri, toPath, autoplay);
	     			}
	     		}
			}
     		else if ("com.mivorio.dev459376.app683979.FileDownloader.broadcast.CANCELLED".equals(action))
     		{
	     		// Get the "from" uri
     			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	     		if (fromUri != null && fromUri.length() > 0)
	     		{
	     			if (cache.hasItem(fromUri))
	     			{
		     			// Update the audio cache map
	     				cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
	     			}
	     		}
     		}
     		else if ("com.mivorio.dev459376.app683979.FileDownloader.broadcast.ERROR".equals(action))
     		{
	     		// Get the "from" uri
     			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	     		if (fromUri != null && fromUri.length() > 0)
	     		{
	     			if (cache.hasItem(fromUri))
	     			{
	     				// Update the audio cache map
	     				cache.setStatus(fromUri, CacheItem.Status.ERROR);
	     				
	 		    		// Something went wrong
	 		    		// If an error message was provided, pass it along
	 		    		String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
	 		    		// Without a non-empty message, only the generic error is sent, and it
	 		    		// carries an empty file extra instead of the URI.
	 		    		if (errorMessage != null && errorMessage.length() > 0)
	 		    		{
	 		    			broadcastError(errorMessage, fromUri);
	 		    		}
	 		    		else
	 		    		{
	 		    			broadcastError();
	 		    		}
	     			}
	     		}
     		}
		}		
	}
	
	/**
	 * Creates a new AudioCacheService object instance
	 */
	public AudioCacheService()
	{
		// Creating the map here lets the AudioCache methods work before onCreate runs. onCreate
		// replaces it only if it is null or the AudioCacheMap.EMPTY instance.
		cache = new AudioCacheMap();
		loadedFile = "";
		pendingFile = "";
	}

	/**
	 * Called when an activity binds for IPC to the service 
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// In-process clients get a direct reference to this service through the binder.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	/**
	 * Called when a client unbinds
	 * @return True if onRebind() should be called on next bind 
	 */
	@Override
    public boolean onUnbind(Intent intent)
	{
	    // Allow rebinding
        return true;
    }	
	
	/**
	 * Called on service creation
	 */
	@Override
	public void onCreate()
	{
		//Always initialize our cache
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

	    // Set the cache change listener
    	cache.setListener(new AudioCache.Listener()
    	{
    		// Every status change in the map is broadcast and also passed to the attached
    		// listener, if there is one.
    		@Override
    		public final void onStatusChanged(String file, CacheItem.Status status)
    		{
    			broadcastStatus(file, status);
    			
    			//Propagate this event up to allow a listening Activity to update itself if need be
    			if (listener != null)
    			{
    				listener.onStatusChanged(file, status);
    			}
    		}
    	});
	    
	    // Initialize the receiver for messages from the downloader
	    if (downloaderReceiver == null)
	    {
		    final IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev459376.app683979.FileDownloader.broadcast.DOWNLOADED");
		    downloaderFilter.addAction("com.mivorio.dev459376.app683979.FileDownloader.broadcast.DOWNLOADING");	    
		    downloaderFilter.addAction("com.mivorio.dev459376.app683979.FileDownloader.broadcast.CANCELLED");
		    downloaderFilter.addAction("com.mivorio.dev459376.app683979.FileDownloader.broadcast.ERROR");
		    downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
    	    downloaderReceiver = new FileDownloaderReceiver();
    	    if (downloaderReceiver != null)
    	    {
    	    	registerAppReceiver(downloaderReceiver, downloaderFilter);
    	    }
	    }

	    // Initialize the receiver for messages from the saver
	    if (saverReceiver == null)
	    {
		    final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev459376.app683979.AudioCacheSaver.broadcast.SAVED");
		    saverFilter.addAction("com.mivorio.dev459376.app683979.AudioCacheSaver.broadcast.CANCELLED");	    
		    saverFilter.addAction("com.mivorio.dev459376.app683979.AudioCacheSaver.broadcast.ERROR");
		    saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
    	    saverReceiver = new AudioCacheSaverReceiver();
    	    if (saverReceiver != null)
    	    {
    	    	registerAppReceiver(saverReceiver, saverFilter);
    	    	// The saving state is reset together with the registration, so the flags only
    	    	// reflect saves whose replies this receiver can see.
    	    	saving = false;
    	    	savingFile = "";
    	    }
	    }

	    // Initialize the receiver for messages from the loader
	    if (loaderReceiver == null)
	    {
		    final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev459376.app683979.AudioCacheLoader.broadcast.LOADED");
		    loaderFilter.addAction("com.mivorio.dev459376.app683979.AudioCacheLoader.broadcast.CANCELLED");	    
		    loaderFilter.addAction("com.mivorio.dev459376.app683979.AudioCacheLoader.broadcast.ERROR");
		    loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
    	    loaderReceiver = new AudioCacheLoaderReceiver();
    	    if (loaderReceiver != null)
    	    {
    	    	registerAppReceiver(loaderReceiver, loaderFilter);
    	    	loading = false;
    	    	loadingFile = "";
    	    }
	    }
	}
	
	/**
	 * Registers a receiver for broadcasts sent from within this app
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Android 13 a registration can state whether other apps may send to the receiver.
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and apps targeting Android
		// 14 must pass one of these flags. Older versions have no such parameter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Called on service destruction
	 */
	@Override
	public void onDestroy()
	{
	    // Deregister for messages from the downloader
	    if (downloaderReceiver != null)
	    {
    	    // Receivers are unregistered before cache is set to null, so their handlers, which use
    	    // cache directly, stop running first.
    	    unregisterReceiver(downloaderReceiver);
    	    downloaderReceiver = null;
	    }

	    // Deregister for messages from the saver
	    if (saverReceiver != null)
	    {
    	    unregisterReceiver(saverReceiver);
    	    saverReceiver = null;
    	    // savingFile is cleared before the final startSave below, so that save is not skipped
    	    // even if a save of the same file was still in progress.
    	    saving = false;
    	    savingFile = "";
	    }

	    // Deregister for messages from the loader
	    if (loaderReceiver != null)
	    {
    	    unregisterReceiver(loaderReceiver);
    	    loaderReceiver = null;
    	    loading = false;
    	    loadingFile = "";
	    }

	    // Save the cache to disk
	    startSave(loadedFile);
	    
	    // Detaches the listener so this cache instance no longer calls back into the destroyed
	    // service.
	    if (cache != null)
	    	cache.setListener(null);

    	//Set our internal cache variable to null so we know that we should reload it from disk		
    	cache = null;
	}
	
	/**
	 * Called when the service starts
	 * @param intent The intent used to start the service
	 * @param flags Service start constants
	 * @param startId Integer that specifies the particular request
	 * @return Constants to inform the system about what to do in the case where the system terminates the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // Get the command to execute
	    final String cmd = intent.getAction();
	    // Every start intent must carry an action, since cmd is used without a null check.
	    if (cmd.equals(ACTION_START))
	    {
	    	// Service started
	    }
	    else if (cmd.equals(ACTION_SAVE_CACHE))
	    {
		    // Save the cache back to disk
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // The default map file is used when the extra is missing or empty.
		    if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev459376.app683979_cache.dat";
		    startSave(filename);
	    }
	    else if (cmd.equals(ACTION_LOAD_CACHE))
	    {
		    // Load the cache from disk
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev459376.app683979_cache.dat";
		    startLoad(filename);
	    }
	    else if (cmd.equals(ACTION_SET_ITEM))
	    {
	    	// Nothing to do
	    }
	    else if (cmd.equals(ACTION_DOWNLOAD))
	    {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// A missing overwrite or autoplay extra defaults to false.
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fromUri, overwrite, autoplay);
	    }
	    else if (cmd.equals(ACTION_DELETE))
	    {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteDownload(fromUri);
	    }
	    
	    // If we get killed we won't be restarted
	    return Service.START_NOT_STICKY;
	}

	/**
	 * Starts a save operation
	 */
	void startSave(String filename)
	{
		// Does nothing after onDestroy has set cache to null, or when no filename is given.
		if (filename == null || filename.length() == 0 || cache == null)
			return;
		
		// If we're not already saving this file, let's go ahead and save it
		if (!filename.equals(savingFile))
		{
			// Start the audio cache saver
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// cache must be an AudioCacheMap here, or the cast throws ClassCastException. The
			// constructor and onCreate create an AudioCacheMap, and the loader replaces it with
			// its parcelled map.
			saverIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			// State is set before the saver starts because its reply is matched against
			// savingFile.
			saving = true;
			savingFile = filename;
			startService(saverIntent);
		}
	}
	
	/**
	 * Starts a load operation
	 */
	void startLoad(String filename)
	{
		if (filename == null || filename.length() == 0 || cache == null)
			return;
		
		// If we're not already loading this file, let's go ahead and load it
		if (!filename.equals(loadingFile))
		{
			// Start the audio cache loader
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			// A repeated startLoad for the same file is ignored until the loader replies and
			// loadingFile is cleared.
			loading = true;
			loadingFile = filename;
			startService(loaderIntent);
			
			// Pending file?
			if (filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}		
	}

	// Public methods
	
	/**
	 * Returns the cache item of a file
	 * @param file The file name
	 * @return The cache item
	 */
	@Override
	public final CacheItem getItem(String file)
	{
		// After onDestroy cache is null, and these accessors return neutral values: an empty item,
		// "", -1, NONE or false.
		return cache != null ? cache.getItem(file) : CacheItem.empty();
	}
	
	/**
	 * Returns the cache directory path
	 * @return The cache directory path
	 */
	@Override
	public final String getCacheFolder()
	{
		return cache != null ? cache.getCacheFolder() : "";
	}

	/**
	 * Attaches a listener implementing the Listener interface
	 * @param listener The listener to attach
	 */
	@Override
	public final void setListener(AudioCache.Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Sets the position of a file in the cache map
	 * @param file The file name
	 * @param position The new position
	 */
	@Override
	public final void setPosition(String file, int position)
	{
		if (cache != null)
			cache.setPosition(file, position);
	}
	
	/**
	 * Sets the position and status of a file 
	 * @param file The file name
	 * @param position The new position
	 * @param status The new status
	 */
	@Override
	public final void setStatusAt(String file, int position, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatusAt(file, position, status);
	}
	
	/**
	 * Sets the status of a file 
	 * @param file The file name
	 * @param status The new status
	 */
	@Override
	public final void setStatus(String file, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(file, status);
	}
	
	/**
	 * Sets the path of a file
	 * @param file The file name
	 * @param path The new path
	 */
	@Override
	public final void setPath(String file, String path)
	{
		if (cache != null)
			cache.setPath(file, path);
	}
	
	/**
	 * Sets the downloaded status of a file
	 * @param file The file name
	 * @param downloaded True if the file is marked as downloaded
	 */
	@Override
	public final void setDownloaded(String file, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(file, downloaded);
	}
	
	/**
	 * Returns true if a file exists in the cache map
	 * @param file The file name
	 * @return True if the file is in the cache map
	 */
	@Override
	public final boolean hasItem(String file)
	{
		return cache != null && cache.hasItem(file);
	}

	/**
	 * Returns whether a file has been downloaded
	 * @param file The file name
	 * @return True if item has been downloaded
	 */
	@Override
	public final boolean isDownloaded(String file)
	{
		return cache != null && cache.isDownloaded(file);
	}
	
	/**
	 * Returns the file position in the cache map
	 * @param file The file name
	 * @return The file position
	 */
	@Override
	public final int getPosition(String file)
	{
		return cache != null ? cache.getPosition(file) : -1;
	}
	
	/**
	 * Returns the file status in the cache map
	 * @param file The file name
	 * @return The file status
	 */
	@Override
	public final CacheItem.Status getStatus(String file)
	{
		return cache != null ? cache.getStatus(file) : CacheItem.Status.NONE;
	}
	
	/**
	 * Returns the file path in the cache map
	 * @param file The file name
	 * @return The file path
	 */
	@Override
	public final String getPath(String file)
	{
		return cache != null ? cache.getPath(file) : "";
	}	

	/**
	 * Returns the temporary path of a file
	 * @param file The file name
	 * @return The temporary path
	 */
	@Override
	public final String getTempPath(String file)
	{
		return cache != null ? cache.getTempPath(file) : "";
	}	

	/**
	 * Creates a path for a file in the cache folder
	 * @param file The file name
	 * @return The path
	 */
	@Override
	public final String createPath(String file)
	{
		return cache != null ? cache.createPath(file) : "";
	}
	
	/**
	 * Request that an item be accessed in the cache,
	 * causing its position in the cache to be updated
	 * @param file The file name
	 */
	public final void request(String file)
	{
		// file must not be null. An empty name is ignored, and with no map loaded yet the load
		// starts at once without touching pendingFile.
		if (file.length() > 0)
		{
			//Handle saving of the previously loaded file
			if (loadedFile != null && loadedFile.length() != 0)
			{
				// Switching maps saves the current one first and defers the load. For example,
				// with loadedFile "a.dat", request("b.dat") sets pendingFile to "b.dat" and saves
				// "a.dat". The saver's SAVED broadcast for "a.dat" then starts the load of
				// "b.dat".
				if (!file.equals(loadedFile))
				{
					pendingFile = file;
					startSave(loadedFile);
				}
				else
				{
					// A request for the map already loaded drops any switch still waiting on a
					// save.
					pendingFile = "";
				}
			}
			else
			{
				//Begin loading of the map from disk
				startLoad(file);
			}
		}
	}

	/**
	 * Asks the downloader to download a file.
	 * @param fromUri Where the file should be downloaded from
	 * @param overwrite Whether to overwrite an existing file
	 * @param autoplay Whether to automatically start playing when the download is complete
	 * @return True if the file is already in the cache or the download was started
	 */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		// Validate input and service objects
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;
		
		// Already downloaded? Check if override set and the file actually exists
    	if (!overwrite && cache.isDownloaded(fromUri))
		{
			String existingFile = cache.getPath(fromUri);
			// The downloaded flag counts only while the file is still on disk. Otherwise the
			// method falls through and downloads it again.
			if ((new File(existingFile)).exists())
			{
				// Mark file as a ready (already downloaded)
				cache.setStatus(fromUri, CacheItem.Status.READY);
				
				// Broadcast that the file did actually exist and return to caller
				Intent alreadyDownloadedIntent = new Intent();
		    	alreadyDownloadedIntent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ALREADY_IN_CACHE");
		    	alreadyDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	alreadyDownloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
		    	alreadyDownloadedIntent.putExtra(EXTRA_TO_PATH, existingFile);
		    	alreadyDownloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		    	sendBroadcast(alreadyDownloadedIntent);
				// Returns true without starting FileDownloader. Callers learn the path from the
				// ALREADY_IN_CACHE broadcast.
				return true;
			}
		}
		
		// Check external storage
		if (!StorageUtils.isExternalStorageAvailable())
			return false;

		// Mark item as queued
		cache.setStatus(fromUri, CacheItem.Status.QUEUED);
		
    	// Generate a filename for the downloaded file
		final File cacheFolder = new File(cache.getCacheFolder());
		// The result is not checked. mkdirs also returns false when the folder already exists.
		cacheFolder.mkdirs();
		// The path is stored in the map before the download starts, and the intent reads it back
		// from the map.
		final String toFilePath = cache.createPath(fromUri);
		cache.setPath(fromUri, toFilePath);
		
		// Asynchronously download the file
		final Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
		downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
		
		// We only accept mime type "audio/*"
		downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    	downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
    	// The downloader is always told not to overwrite. The overwrite parameter only bypasses
    	// the already-downloaded check above.
    	downloadIntent.putExtra(EXTRA_OVERWRITE, false);

    	// We outright reject any mime types of "text/html"
    	ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
    	unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
		
		startService(downloadIntent);
		return true;
	}

	/**
	 * Cancels the downloading of an item
	 * @param file The file name
	 */
    public final void cancelDownload(String file)
	{
		if (cache == null || file == null || file.length() == 0)
			return;
		
		final CacheItem.Status status = cache.getStatus(file);
		// A queued item is neither cancelled nor changed in status here.
		if (status == CacheItem.Status.QUEUED)
		{
			// Nothing to do for a queued item
		}
		else if (status == CacheItem.Status.DOWNLOADING)
		{
		    // Ask the downloader to cancel
		    final Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
		    intent.putExtra(EXTRA_FROM_URI, file);
		    startService(intent);
		}
	}
	
	/**
	 * Deletes a file from external storage, updates its status in the cache map,
	 * and broadcasts a deleted event to callers
	 * @param file The file name
	 * @return False if the file could not be looked up for deletion
	 */
    public final boolean deleteDownload(String file)
	{
		if (cache == null || file == null || file.length() == 0)
			return false;
		
		// Check external storage
		if (!StorageUtils.isExternalStorageAvailable())
			return false;

		// Anything to delete?
    	if (!cache.isDownloaded(file))
    		return false;
		
		// Get the full path of the file
    	final String path = cache.getPath(file);
		// An item with no stored path counts as handled: true is returned and nothing changes.
		if (path == null || path.length() == 0)
			return true;
		
		// Does the file exist?
		if (!new File(path).exists())
		{
			// The file is already gone, so the flag is cleared without a delete task and no
			// DELETED broadcast is sent.
			cache.setDownloaded(file, false);
			cache.setStatus(file, CacheItem.Status.READY);
			return true;
		}
		
		// Create a callback object to be called upon completion of the delete operation.
		// If successful the file will be marked as deleted in the cache map and the caller
		// will be notified with a deleted broadcast
		DeleteFileTask.Callback callback = new DeleteFileTask.Callback()
		{
			@Override
			public final void onResult(boolean result)
			{
				if (result)
				{
					// The service may have been destroyed before the task finishes, leaving cache
					// null. The DELETED broadcast is still sent.
					if (cache != null)
					{
						cache.setDownloaded(file, false);
						cache.setStatus(file, CacheItem.Status.READY);
					}
					broadcastDeleted(file, path);
				}
				else
				{
					broadcastError(getString(R.string.unable_to_delete_file, path), file);
				}
			}
		};
		
		// Create and run the DeleteFileTask object asynchronously
		DeleteFileTask task = new DeleteFileTask(callback);
		// Returns true once the task has started, before its result is known. Failures arrive
		// later as an ERROR broadcast.
		task.execute(path);
		return true;
	}

	/**
	 * Broadcasts errors including with a specific user-friendly message
	 * @param errorMessage The message to include
	 * @param file The file the error relates to
	 */
	private final void broadcastError(String errorMessage, String file)
	{
		// Notify anyone who cares
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    	intent.putExtra(EXTRA_FILE, file);
    	sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error with the given text in the file extra
	 * @param file The text sent as the file extra
	 */
	final void broadcastError(String file)
	{
		// Notify anyone who cares
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILE, file);
    	sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts errors (generic)
	 */
	final void broadcastError()
	{
		// Notify anyone who cares
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The file extra is always present, so receivers reading EXTRA_FILE get an empty string
    	// rather than null.
    	intent.putExtra(EXTRA_FILE, "");
    	sendBroadcast(intent);
	}

	/**
	 * Broadcasts that status has changed
	 * @param fromUri The url of the file
	 * @param status The new status of the file
	 */
	final void broadcastStatus(String fromUri, CacheItem.Status status)
	{
		// Notify anyone who cares
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.STATUS_CHANGE");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status is sent as its enum name, so receivers rebuild it with
    	// CacheItem.Status.valueOf.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILE, fromUri);
    	sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that saving or loading was cancelled
	 * @param file The file name
	 */
	final void broadcastCancelled(String file)
	{
		// Notify anyone who cares
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The cancel broadcast carries EXTRA_FILENAME, while the error and status broadcasts carry
    	// EXTRA_FILE.
    	intent.putExtra(EXTRA_FILENAME, file);
    	sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the cache was saved
	 * @param filename The path of the file that was saved 
	 */
	final void broadcastSaved(String filename)
	{
		// Notify anyone who cares
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that a file was loaded
	 * @param filename The path of the file that was loaded
	 */
	final void broadcastLoaded(String filename)
	{
		// Notify anyone who cares
		Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that a file has been downloaded
	 * @param fromUri The original url of the downloaded file
	 * @param path The path of the downloaded file
	 * @param autoplay True if the file should be automatically played
	 */
	void broadcastDownloaded(String fromUri, String path, boolean autoplay)
	{
		final Intent intent = new Intent();
	 	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADED");
	 	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, fromUri);
	    intent.putExtra(EXTRA_TO_PATH, path);
	    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
	    sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a file is downloading
	 * @param fromUri The url of the downloading file
	 * @param path The target path of the downloading file
	 */
	void broadcastDownloading(String fromUri, String path)
	{
		final Intent intent = new Intent();
	 	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.DOWNLOADING");
	 	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, fromUri);
	    intent.putExtra(EXTRA_TO_PATH, path);
	    sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that a file was deleted
	 * @param fromUri The url of the downloaded file that was deleted
	 * @param path The path of the downloaded file that was deleted
	 */
	void broadcastDeleted(String fromUri, String path)
	{
		final Intent intent = new Intent();
	 	intent.setAction("com.mivorio.dev459376.app683979.AudioCache.broadcast.DELETED");
	 	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, fromUri);
	    intent.putExtra(EXTRA_TO_PATH, path);
	    sendBroadcast(intent);
	}


}
