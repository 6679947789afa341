/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a file through a Loader and
 * stores the result in the static currentPlaylist. An expand feeds that current playlist and four
 * string-array resources through an Expander, hands the result to AudioService and makes it
 * current. A save writes currentPlaylist back through a Loader, so expand and save need an earlier
 * load or setCurrentPlaylist. Every status change is also persisted to shared preferences, where
 * the static helpers read it, and cancel requests are acted on in onStartCommand rather than
 * waiting in the queue.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dranelix.LaguGigiMp3Offline.Playlist.Expander;
import com.dranelix.LaguGigiMp3Offline.Playlist.Expander.ExpanderState;
import com.dranelix.LaguGigiMp3Offline.Playlist.Loader;
import com.dranelix.LaguGigiMp3Offline.Playlist.Loader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio619321_PlaylistManager extends IntentService {
	  /**
	   * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
	   * hence volatile; each load or save replaces it with a new Loader.
	   */
	  private volatile Loader fileLoader;
	  private volatile Expander expander;

	  /**
	   * Mirrored into shared preferences by setStatus; broadcasts carry its name in EXTRA_STATUS.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  /**
	   * Set only by a cancel request in onStartCommand and checked after a load and before an
	   * expand; nothing shown clears it.
	   */
	  private volatile boolean cancelled;
	  private LocalBroadcastManager localBroadcastManager;
	  
	  /**
	   * Static, so it outlives a single service instance; other classes reach it through
	   * getCurrentPlaylist and setCurrentPlaylist.
	   */
	  private static Playlist currentPlaylist;
	  
	  private static final String ACTION_PREFIX = "com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager.";
	  private static final String EXTRA_PREFIX = "com.dranelix.LaguGigiMp3Offline.PlaylistManager.";

	  public static final String ACTION_LOAD	 	= ACTION_PREFIX + "action.LOAD";
	  public static final String ACTION_EXPAND 		= ACTION_PREFIX + "action.EXPAND";
	  public static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
	  public static final String ACTION_CANCEL 		= ACTION_PREFIX + "action.CANCEL";

	  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
		
	  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	  /**
	   * The preferences file is named after the action prefix with its trailing dot removed.
	   */
	  private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	  private static final String PREFS_STATUS = "STATUS";

	  public static String getActionPrefix () {
		return ACTION_PREFIX;
	  }
	 
	  public Audio619321_PlaylistManager() {
		super("Audio619321_PlaylistManager");
	  }
	  
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	  }
	
	  @Override
	  public void onDestroy () {
	    // A loader that is loading or not yet started is told to stop, but not while saving, so a
	    // file write already under way is left to finish.
	    if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.state == LoaderState.LOADING
	        || fileLoader.state == LoaderState.NULL)) {
	      fileLoader.state = LoaderState.CANCEL;
	    }
	    if (expander != null && (expander.state == ExpanderState.READY
	        || expander.state == ExpanderState.EXPANDING)) {
	      expander.cancel();
	    }
	    super.onDestroy();
	  }
	
	  @Override
	  protected void onHandleIntent (Intent intent) {
	    String action, filename;
	    Playlist playlist = null;
	    String playlistId;
	    long maxAgeMillisecs;

	    if (intent != null) {
	      action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) {
		    setStatus(PlaylistStatus.LOADING);
		    filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Without the extra the maximum age is 24 hours; a value of zero or less turns off the
		    // age check in loadPlaylist.
		    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* 24 hours */);

	        if (filename == null || "".equals(filename)) {
			  setStatus(PlaylistStatus.ERROR_LOADING);
		      broadcastError(filename, null);
		    }
	        else {
	          playlist = loadPlaylist(filename, maxAgeMillisecs);

              // Cancellation is tested before the result, so a cancelled load is reported as
              // CANCELLED_LOADING even if a playlist came back.
              if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	          }
              else if (playlist == null) {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        localBroadcastManager.sendBroadcast(broadcastIntent);
              }
              else {
                if (playlist != null) {
		          Intent broadcastIntent = new Intent();
		          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		          // The playlist is made current before the broadcast goes out, so a receiver
		          // calling getCurrentPlaylist sees it.
		          currentPlaylist = playlist;
		          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		          localBroadcastManager.sendBroadcast(broadcastIntent);
                }
              }
	        }
          }
	      else if (ACTION_EXPAND.equals(action)) {
		    setStatus(PlaylistStatus.EXPANDING);
	    	Playlist sourcePlaylist = currentPlaylist;
	        if (sourcePlaylist != null) {
	          playlistId = sourcePlaylist.id;
    		  // Each resource id defaults to 0 when its extra is absent, and all four are passed
    		  // to getStringArray, so a caller must supply every one.
    		  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
    		  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		  filename = intent.getStringExtra(EXTRA_FILENAME);
    		  // An empty filename forces no save; a null filename still reads the flag, and
    		  // savePlaylist then rejects the name and broadcasts ERROR_SAVING.
    		  boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
		      Resources resources;
		
		      // expand
		      playlist = null;
		      // No Expander is created on this path, so playlist stays null for the checks that
		      // follow.
		      if (cancelled) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, sourcePlaylist.id);
		      }
		      else if (sourcePlaylist != null && (resources = this.getResources()) != null) {
		        expander = new Expander(sourcePlaylist.id, sourcePlaylist.expansionSettings);
		        if (expander != null) {
		      	  String[] files        = resources.getStringArray(filesResId);
		      	  String[] titles       = resources.getStringArray(titlesResId);
		      	  String[] descriptions = resources.getStringArray(descriptionsResId);
		      	  String[] trackTypes   = resources.getStringArray(trackTypesResId);
	
		      	  // The expander takes its file locations, language and saved-expansion choice
		      	  // from the playlist being expanded.
		      	  expander.localFilesPrefix = sourcePlaylist.localFilesPrefix;
		      	  expander.remoteFilesPlaylistDir = sourcePlaylist.remoteFilesPlaylistDir;
		      	  expander.targetPlaylistLanguage = sourcePlaylist.targetPlaylistLanguage;
		      	  expander.useExpansionFromSavedPlaylist = sourcePlaylist.useExpansionFromSavedPlaylist;
		      	  // assembleTrackLists runs on whatever expand returns, and that result becomes
		      	  // the candidate new playlist.
		      	  playlist = expander.expand(files, titles, descriptions, trackTypes)
		      			             .assembleTrackLists();
	        	}
		      }

		      // A cancel that arrived during expansion wins over any result, so a cancelled
		      // expansion is never made current.
		      if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
              }
              else if (playlist != null) {
		        setStatus(PlaylistStatus.EXPANDED);
                // The service receives the expanded playlist, the one that becomes current.
                AudioService.processPlaylistData(playlist);
	
                if (playlist != null) {
			      Intent broadcastIntent = new Intent();
			      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			      // The expanded playlist replaces the loaded one as current, before receivers are
			      // told.
			      currentPlaylist = playlist;
			      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			      localBroadcastManager.sendBroadcast(broadcastIntent);
                }

			    // The save runs after the expanded broadcast and reports its own SAVED or error
			    // broadcast.
			    if (saveAfterExpanding) {
			      savePlaylist(playlist, filename);
			    }
		      }
              else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
              }
	        }
	        else {
	          // No playlist has been loaded or set, so there is nothing to expand.
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	        }
          }
	      else if (ACTION_SAVE.equals(action)) {
		    setStatus(PlaylistStatus.SAVING);
		    // A save always writes the current playlist; if none is set, savePlaylist reports
		    // ERROR_SAVING.
		    playlist = currentPlaylist;
		    filename = intent.getStringExtra(EXTRA_FILENAME);
		
		    savePlaylist(playlist, filename);
          }
	      else if (ACTION_CANCEL.equals(action)) {
		    // cancelling is handled in onStartCommand
          }
        }
      }

	  /**
	   * Writes the playlist through a new Loader and broadcasts SAVED on success; a null playlist,
	   * a null or empty filename and an IOException all fall through to ERROR_SAVING plus an error
	   * broadcast.
	   */
	  private void savePlaylist (Playlist playlist, String filename) {
	    if (playlist != null && filename != null && !"".equals(filename)) {
		  setStatus(PlaylistStatus.SAVING);
		  fileLoader = new Loader(playlist);
		  if (fileLoader == null) {
		    return;
		  }
		  try {
		    fileLoader.saveToFile(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
            // Returning here keeps a successful save from reaching the error status below.
            return;
		  }
		  catch (IOException e) {
		    e.printStackTrace();
		  }
	    }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	  }
  
      /**
       * Returns a playlist only when the file loads, was not cancelled and is fresh; otherwise it
       * returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, leaving status
       * unchanged on a cancel or loader error.
       */
      private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long now, age;

        fileLoader = new Loader();
        if (fileLoader == null) {
          return null;
        }

        try {
          // The clock is read before loading, so the time spent reading the file does not add to
          // the measured age.
          now = System.currentTimeMillis();
          fileLoader.loadFromFile(this, filename);
          if (fileLoader.isCancelled() || fileLoader.state == LoaderState.ERROR) {
            return playlist;
          }
          age = now - fileLoader.timestamp; // age of playlist being loaded
          // With the default 86400000 ms, a file stamped 25 hours ago has age 90000000 and is
          // stale; a timestamp in the future gives a negative age and is stale too.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = new Playlist(fileLoader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told only about playlists that pass the age check.
          AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
  	      e.printStackTrace();
  	      setStatus(PlaylistStatus.ERROR_LOADING);
  	    }
  	
        return playlist;
      }
  
	  private void broadcastPlaylistSaved (String filename) {
	      Intent broadcastIntent = new Intent();
	      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	      localBroadcastManager.sendBroadcast(broadcastIntent);
	  }
 
	  /**
	   * The status name is always attached so receivers can tell cancellation from failure;
	   * filename and playlist id are added only when known.
	   */
	  private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
      }

      @Override
      public int onStartCommand (Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
	    // while onHandleIntent is still busy instead of waiting behind it.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		  cancelled = true;
		  if (fileLoader != null) {
		    fileLoader.state = LoaderState.CANCEL;
		  }
		  if (expander != null) {
			expander.cancel();
		  }
		  stopSelf();
	    }

	    // The cancel intent is still queued by the superclass; onHandleIntent matches it and does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
      }

      private void setStatus (PlaylistStatus state) {
	    status = state;
	    saveStatusToPrefs(PREFS_STATUS, state);
      }
	
	  private void saveStatusToPrefs (String name, PlaylistStatus status) {
	    SharedPreferences sharedPreferences = null;
	    SharedPreferences.Editor editor = null;

	    if ((sharedPreferences = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)) != null) {
	      if ((editor = sharedPreferences.edit()) != null) {
		    editor.putString(name, status.name());
		  	// commit writes synchronously, so a readStatus call right after setStatus sees the new
		  	// value.
		  	editor.commit();
	      }
	    }
      }
	
      static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = null;

	    if ((sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)) != null) {
	      if (sharedPreferences.contains(PREFS_STATUS)) {
		  	// Values stored here are enum names written by setStatus; a missing key leaves the
		  	// result UNKNOWN.
		  	status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		  }
	    }
	    return status;
      }
	
      static boolean isExpanding (ContextWrapper contextWrapper) {
	    return Audio619321_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
      }
	
	  static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
	    PlaylistStatus status = Audio619321_PlaylistManager.readStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	  }

	  static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
	    PlaylistStatus status = Audio619321_PlaylistManager.readStatus(contextWrapper);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	  }

	  static Playlist getCurrentPlaylist () {
	    return currentPlaylist;
	  }
	
	  static void setCurrentPlaylist (Playlist playlist) {
	    currentPlaylist = playlist;
	  }
	
	  static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio619321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero skips the staleness check, so a saved playlist loads whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	  }
}
