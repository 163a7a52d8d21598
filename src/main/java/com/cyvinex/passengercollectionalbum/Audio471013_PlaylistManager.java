/*
 * Background service that loads a playlist from a file, extends the current playlist with tracks
 * from string-array resources, and saves it, reporting each outcome as a local broadcast. Intents
 * are handled one at a time on the IntentService worker thread. Cancel is the exception:
 * onStartCommand acts on it at once on the main thread by flagging and cancelling the active
 * loader or expander. Each step records a status both in a volatile field and in shared
 * preferences, so other components can poll it through the static helpers. The loaded or expanded
 * playlist lives in a static field shared across service instances in the process.
 */
package com.cyvinex.passengercollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists.
 *
 */
public class Audio471013_PlaylistManager
	extends IntentService
{
	/**
	 * This is the playlist that expand starts from and save writes. It is set on a successful load
	 * or expand, or through setCurrentPlaylist, and is not persisted.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread. broadcastError and the not-loaded broadcast read it, so setStatus must come first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, whether it loaded or saved, so cancel and onDestroy can
	 * reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the read playlist only when loading succeeds and the playlist is fresh. Otherwise it
	 * returns null with status NOT_FOUND, STALE or ERROR_LOADING, or leaves the status unchanged
	 * if the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before load, so the time spent loading is not counted in the playlist's
				// age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageOfPlaylist = loadTime - loader.savedAt;
					// A save time in the future, giving a negative age, also counts as stale.
					// Example: a max age of 86,400,000 and a playlist saved 90,000,000 ms before
					// loading give STALE and no read.
					if ((maxAgeMillis > 0L) && ((ageOfPlaylist < 0L) || (ageOfPlaylist > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context without a service instance. It
	 * returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_KEY))
		{
			String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise a new loader wraps the playlist, and on success SAVED is broadcast with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so that a cancel in onStartCommand can reach it;
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as loading, as isSaving below also does.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a running or pending load is marked
		// cancelled. An active expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation, whether from the flag, the loader or the expander, wins
					// over a playlist that was read.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						String playlistId = playlist.id;
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the
						// loader was cancelled without reading.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist, so a load or setCurrentPlaylist must
				// come first; without one it reports ERROR_EXPANDING.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalId = originalPlaylist.id;
				Playlist playlist = null;
				// Each of the four ids must name a string-array resource; the default 0 names
				// none, and getStringArray throws Resources.NotFoundException for it.
				int fileNamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the extra is set and the filename isn't empty. A null filename
				// passes this test and then fails in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpand = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else if (originalPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null)
						{
							String[] fileNames = resources.getStringArray(fileNamesArrayId);
							String[] titles = resources.getStringArray(titlesArrayId);
							String[] descriptions = resources.getStringArray(descriptionsArrayId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayId);
							// The expander starts from the original playlist's arrays; addTracks
							// adds the resource tracks before build creates the new playlist.
							expander.files = originalPlaylist.files;
							expander.titles = originalPlaylist.titles;
							expander.descriptions = originalPlaylist.descriptions;
							expander.trackTypes = originalPlaylist.trackTypes;
							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told with the expanded playlist, before currentPlaylist is
					// replaced by it.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						String playlistId = playlist.id;
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					// The save writes the expanded playlist, which by now is also the current one.
					if (saveAfterExpand)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the cancel intent, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Requests sent to the service use the action. names. Replies go out through
	 * LocalBroadcastManager under the broadcast. names, so only receivers in this process get
	 * them.
	 */
	final public static String ACTION_PREFIX = "com.cyvinex.passengercollectionalbum.Audio471013.PlaylistManager.";

	final public static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final public static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final public static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	final public static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	final public static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final public static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final public static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final public static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * These extra keys are shared by the request intents and the reply broadcasts.
	 */
	final public static String EXTRA_FILENAME = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.FILENAME";
	final public static String EXTRA_PLAYLIST_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
	final public static String EXTRA_FILES_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.FILES_RES_ID";
	final public static String EXTRA_TITLES_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final public static String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final public static String EXTRA_STATUS = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.STATUS";
	final static private String STATUS_KEY = "STATUS";
	
	/**
	 * Public so that the status stored under STATUS_KEY can be read with the same preferences file
	 * name.
	 */
	final public static String PREFS_FILE_NAME = "com.cyvinex.passengercollectionalbum.Audio471013.PlaylistManager";
	
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio471013_PlaylistManager()
	{
		super("Audio471013_PlaylistManager");
	}

} // end of Audio471013_PlaylistManager class
