package com.ElreRio;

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
 * <code>IntentService</code> ce manevreaza incarcarea si salvarea intr-un
 * fisier a playlist-urilor, precum si expandarea acestora, intr-un thread
 * separat.<br />
 * <br />
 * Rezultatul fiecarei operatii este reflectat intr-un status, memorat in
 * SharedPreferences si care poate fi citit cu {@link #readStatus(ContextWrapper)}.
 * 
 * @see Playlist
 */
public class Radio138509_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX below. Changing either
     * string breaks any sender or receiver that matches the old names.
     */
    private static final String PACKAGE_PREFIX              = "com.ElreRio.Radio138509.PlaylistManager.";
    private static final String EXTRA_PREFIX                = "com.ElreRio.PlaylistManager.";

    /**
     * Incarca un fisier ce contine o lista de piese (cu ajutorul unui
     * {@link Playlist.PlaylistLoader}).<br />
     * <br />
     * Nume-fisier-sursa-avand-lista-de-piese (<code>String</code>) se afla in
     * {@link #EXTRA_FILENAME}, iar varsta maxima acceptata a informatiei
     * este specificata in {@link #EXTRA_MAX_AGE_MILLISECS}.
     * 
     * @see #EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     */
    public static final String ACTION_LOAD                  = PACKAGE_PREFIX + "action.LOAD";
    /**
     * Expandeaza ultimul {@link Playlist} incarcat (playlist-ul se obtine cu
     * {@link #getLoadedPlaylist()}).<br />
     * <br />
     * {@link Playlist.PlaylistExpander} necesita array-uri cu nume de fisiere,
     * titluri, descrieri si tipuri de piese; acestea se obtin din
     * {@link Resources} dupa ID-urile lor, care se afla in
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} si {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * 
     * @see #EXTRA_FILENAME
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_FILES_RES_ID
     * @see #EXTRA_SAVE_AFTER_EXPANDING
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     * @see #getLoadedPlaylist()
     */
    public static final String ACTION_EXPAND                = PACKAGE_PREFIX + "action.EXPAND";
    /**
     * Salveaza ultimul {@link Playlist} incarcat intr-un fisier.<br />
     * <br />
     * Nume-fisier-destinatie (<code>String</code>) se afla in
     * {@link #EXTRA_FILENAME}.
     * 
     * @see #EXTRA_FILENAME
     */
    public static final String ACTION_SAVE                  = PACKAGE_PREFIX + "action.SAVE";
    /**
     * Anuleaza incarcarea, expandarea sau salvarea playlist-ului.
     */
    public static final String ACTION_CANCEL                = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Playlist-ul a fost incarcat.<br />
     * <br />
     * Playlist-ul noului obiect este identificat dupa {@link Playlist#instanceId}
     * (in {@link #EXTRA_PLAYLIST_ID}).<br />
     * <br />
     * Nume-fisier-sursa-avand-lista-de-piese (<code>String</code>) se afla in
     * {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED    = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Playlist-ul nu a putut fi incarcat.<br />
     * <br />
     * In {@link #EXTRA_STATUS} este statusul cu care s-a terminat operatia,
     * si nume-fisier (<code>String</code>) se afla in {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Playlist-ul a fost expandat.<br />
     * <br />
     * ID-ul noului {@link Playlist} se afla in {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Salvarea playlist-ului s-a terminat cu succes.<br />
     * <br />
     * Nume-fisier (<code>String</code>) se afla in {@link #EXTRA_FILENAME}.
     * <br />
     * In acest BROADCAST nu exista un {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * In timpul operatiei, s-a produs o eroare.<br />
     * <br />
     * Statusul cu care s-a terminat operatia se afla in {@link #EXTRA_STATUS};
     * nume-fisier (<code>String</code>) si ID-ul playlist-ului, daca sunt
     * cunoscute, se afla in {@link #EXTRA_FILENAME} respectiv
     * {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_ERROR              = PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Nume-fisier.
     */
    public static final String EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * ID-ul playlist-ului.
     */
    public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Statusul cu care s-a terminat operatia.
     */
    public static final String EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Varsta maxima acceptata a informatiei incarcate.<br />
     * <br />
     * Implicit este {@link DateUtils#DAY_IN_MILLIS} milisecunde.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * ID-ul unui array de nume de fisiere in {@link Resources}.
     */
    public static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * ID-ul unui array de titluri in {@link Resources}.
     */
    public static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * ID-ul unui array de descrieri in {@link Resources}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * ID-ul unui array de tipuri de piese in {@link Resources}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Dupa ce playlist-ul a fost expandat, acesta este salvat in fisierul
     * din {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returneaza un {@link android.content.SharedPreferences SharedPreferences}
     * folosit pentru statusul operatiilor facute de acest {@link IntentService}.
     * 
     * @param caller o referinta la {@link Context}-ul apelantului
     * @return {@link android.content.SharedPreferences SharedPreferences}.
     */
    static SharedPreferences getSharedPreferences(final ContextWrapper caller) {
            // readStatus and writeStatus both reach the status through this one file name, so they
            // must stay the same. Mode 0 is MODE_PRIVATE.
            final SharedPreferences sharedPreferences = caller.getSharedPreferences("com.ElreRio.Radio138509.PlaylistManager", 0);
            return sharedPreferences;
    }

    /**
     * Statusul cu care s-a termiat ultima actiune facuta de catre
     * <code>IntentService</code>.<br />
     * 
     *  @see PlaylistStatus
     */
    private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;
    /**
     * Obiectul care incarca un <code>Playlist</code> dintr-un fisier, sau il
     * salveaza intr-un fisier.<br />
     * 
     *  @see Playlist.PlaylistLoader
     *  @see Playlist
     */
    private volatile Playlist.PlaylistLoader loader          = null;
    /**
     * Obiectul care expandeaza un <code>Playlist</code>.
     * 
     *  @see Playlist.PlaylistExpander
     *  @see Playlist
     */
    private volatile Playlist.PlaylistExpander expander      = null;

    /**
     * <code>True</code> inseamna ca <code>IntentService</code>-ul a fost anulat,
     * si operatiile initiate ar trebui oprite.<br />
     * <code>False</code> insemna ca <code>IntentService</code>-ul nu a primit
     * ordin de oprire.<br />
     */
    private volatile boolean cancelled              = false;

    /**
     * LocalBroadcastManager-ul prin care putem trimite mesaje BROADCAST
     * (doar spre receptorii locali - din aplicatie).
     */
    private LocalBroadcastManager broadcastManager  = null;
    /**
     * <code>Playlist</code>-ul ultim incarcat sau expandat.<br />
     * <br />
     * Daca nu a fost facuta nici o operatie de incarcare sau expandare,
     * aceasta variabila statica are valuarea <code>null</code>.
     */
    private static Playlist loadedPlaylist          = null;




    /**
     * Constructorul.<br />
     */
    public Radio138509_PlaylistManager() {
        // This name labels the worker thread on which onHandleIntent runs.
        super("Radio138509_PlaylistManager");
    }

    /**
     * Pune actiunea {@link #ACTION_LOAD} intr-un {@link Intent}, cu un
     * {@link #EXTRA_FILENAME} si o {@link #EXTRA_MAX_AGE_MILLISECS} de 0
     * (fara limita de varsta).
     * 
     * @param packageBaseContext context
     * @param filename nume-fisier-sursa-avand-lista-de-piese
     * @return tot ce trebuie intr-un <code>Intent</code>
     */
    static Intent createLoadIntent(final Context packageBaseContext, final String filename) {
        Intent i = new Intent(Radio138509_PlaylistManager.ACTION_LOAD,
                null,
                packageBaseContext,
                Radio138509_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0L switches the age check off. Without this extra, onHandleIntent falls back to a
        // one-day limit.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Incarca din fisierul indicat - via {@link Playlist.PlaylistLoader} - un
     * <code>Playlist</code>.
     * 
     * @param filename numele fisierului
     * @param maxAgeMillisecs varsta maxima, in milisecunde, a informatiei
     *  acceptate; 0 sau mai putin inseamna fara limita
     * @return referinta la obiectul <code>Playlist</code> cu piesele incarcate
     * 
     * @see Playlist.PlaylistLoader
     * @see Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        if ((loader = new Playlist.PlaylistLoader()) != null) {

            try {
                // The time is taken before load, so the time spent reading the file is not counted
                // in the record's age.
                final long now = System.currentTimeMillis();

                // Incarca datele din fisier
                loader.load(this, filename);

                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // Loader-ul nu a fost anulat si nu si-a
                    // terminat activitatea prin esec

                    // Verifica si varsta informatiei...
                    final long recordAge = now - loader.timestamp;
                    // For example, with maxAgeMillisecs = 86400000 (one day), a timestamp 90000000
                    // ms before now is stale. A timestamp in the future, which gives a negative
                    // age, is also stale. A limit of 0 or less skips both checks.
                    if (maxAgeMillisecs > 0 && (recordAge < 0 || recordAge > maxAgeMillisecs)) {
                        // Informatia e prea veche
                        setStatus(PlaylistStatus.STALE);
                        // The status stays STALE and null is returned, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        return null;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Informeaza serviciul audio ca s-a incarcat un playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // If the loader failed, the status is ERROR_LOADING. If it was cancelled, this
                // returns null without setting a status. The status then stays LOADING unless the
                // caller detects the cancel.
                return playlist;
            }
            catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Citeste din preferintele aplicatiei statusul cu care s-a terminat
     * ultima operatie initiata de <code>IntentService</code>.<br />
     * 
     * @return ultimul status cu care s-a terminat ultima operatie, sau
     *  {@link PlaylistStatus#UNKNOWN} daca aceasta nu a fost initiata
     *  inca sau daca activitatea nu are acces la preferintele aplicatiei
     */
    static PlaylistStatus readStatus(final ContextWrapper caller) {
        // UNKNOWN is returned when the preferences or the key are absent.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = getSharedPreferences(caller);
        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
                savedStatus = PlaylistStatus
                        .valueOf(sharedPreferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));

        return savedStatus;
    }

    /**
     * Prefix-ul care este adaugat la numele actiunilor si mesajelor
     * BROADCAST ale {@link Radio138509_PlaylistManager}.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Pastreaza in {@link #loadedPlaylist} referinta la noul
     * <code>Playlist</code>.
     * 
     * @param playlist lista de piese noua
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Salveaza datele din obiectul <code>Playlist</code> indicat - via
     * {@link Playlist.PlaylistLoader} - intr-un fisier.
     * 
     * @param playlist lista de piese ce va fi salvata; daca este
     *  <code>null</code>, se semnaleaza o eroare
     * @param filename numele fisierului in care se face salvarea
     * 
     * @see Playlist.PlaylistLoader
     * @see Playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // With a null or empty filename, the error broadcast carries no EXTRA_FILENAME. The status
        // is set first because broadcastError reads it.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running, so a cancel or a stop
        // does not interrupt the write.
        setStatus(PlaylistStatus.SAVING);

        if ((loader = new Playlist.PlaylistLoader(playlist)) == null)
            return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (final IOException e) {
            e.printStackTrace();
        }

        // This point is reached only after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Seteaza statusul indicat in variabila {@link #status}.<br />
     * 
     * @param newStatus noul status
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated before the value is persisted. broadcastError sends this field, so
        // setStatus must run before any broadcastError call.
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * Anunta ca playlist-ul a fost salvat.<br />
     * 
     * @param filename numele fisierului in care s-a facut salvarea
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is assigned in onCreate, so this must not run before the service is
        // created.
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Scrie in preferintele aplicatiei statusul cu care s-a terminat o operatie.<br />
     * 
     * @param key cheia sub care e salvat
     * @param newStatus noua valoare a statusului
     */
    private void writeStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences(this);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously. Callers of readStatus on other threads see the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Anunta receptorii despre eroarea cu care s-a terminat operatia.<br />
     * 
     * @param filename numele fisierului cu care a fost facuta operatia.<br />
     *  Poate fi <code>null</code>, cum este in cazul lui {@link #ACTION_EXPAND}.
     * @param playlistInstanceId ID-ul obiectului {@link Playlist}, sau
     *  <code>null</code>
     */
    private void broadcastError(final String filename, final String playlistInstanceId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status was set last, so callers set the failure status before
        // calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistInstanceId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistInstanceId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Getter pentru ultima lista de piese incarcata sau expandata.<br />
     * Daca metoda intoarce null, atunci nu exista nici o lista de piese.<br />
     * 
     * @return <code>Playlist</code>-ul cache-uit (sau <code>null</code>)
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Metoda pe care o poate apela o activitate pentru a stii daca
     * <code>IntentService</code>-ul lucreaza sau nu.<br />
     * 
     * @param caller activitatea care se intereseaza daca <code>IntentService</code>-ul lucreaza sau nu
     * @return <code>true</code> daca <code>IntentService</code> se expandeaza,
     *  sau <code>false</code> daca nu se expandeaza sau daca nu are acces la
     *  Shared Preferences
     */
    static boolean isExpanding(final ContextWrapper caller) {
        // The answer comes from the persisted status, not from the running service. It reflects
        // the last status written by any run.
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /**
     * Metoda pe care o poate apela o activitate pentru a stii daca
     * <code>IntentService</code>-ul lucreaza sau nu.<br />
     * 
     * @param caller activitatea care se intereseaza daca <code>IntentService</code>-ul lucreaza sau nu
     * @return <code>true</code> daca <code>IntentService</code> se incarca sau se expandeaza,
     *  sau <code>false</code> daca nu se incarca si nu se expandeaza sau daca nu are acces la
     *  Shared Preferences
     */
    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus savedStatus = readStatus(caller);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Metoda pe care o poate apela o activitate pentru a stii daca
     * <code>IntentService</code>-ul lucreaza sau nu.<br />
     * 
     * @param caller activitatea care se intereseaza daca <code>IntentService</code>-ul lucreaza sau nu
     * @return <code>true</code> daca <code>IntentService</code> salveaza sau expandeaza,
     *  sau <code>false</code> daca nu salveaza si nu expandeaza sau daca nu are acces la
     *  Shared Preferences
     */
    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus savedStatus = readStatus(caller);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }




    @Override
    public void onCreate() {
        super.onCreate();

        // Instantiaza LocalBroadcastManager...
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Opreste operatiile inca active (salvarea nu este anulata)

        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    // EXECUTA actiunile posibile aici, intr-un thread separat:
    //     * ACTION_LOAD
    //     * ACTION_EXPAND
    //     * ACTION_SAVE
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored, and the status stays as it was.
        if (intent == null)
            return;

        // Get intent action
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked. Readers may see it briefly even
            // for invalid requests.
            setStatus(PlaylistStatus.LOADING);

            final String filename       = intent.getStringExtra(EXTRA_FILENAME);
            // One day is the default only when the extra is absent. createLoadIntent always sends
            // 0.
            final long maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;

            if (filename != null && ! filename.equals("")) {
                // Incarca intr-un obiect 'Playlist' playlist-ul...

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // cancelled is only ever set to true in this class and is never cleared. Once a
                // cancel arrives, every later load in this instance reports CANCELLED_LOADING. A
                // leftover cancelled expander from an earlier intent also counts as a cancel here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result here carries the status from loadPlaylist: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist != null) {
                // Acesta este ultimul 'Playlist' incarcat;
                // toti rececptorii sunt instiintati ca e gata.

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is assigned before sending, so receivers calling
                // getLoadedPlaylist get the new playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
              else {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Taking a local copy keeps a concurrent setLoadedPlaylist from changing the playlist
            // mid-expansion.
            final Playlist inPlaylist   = loadedPlaylist;

            if (inPlaylist == null) {
                // Nu exista niciun playlist incarcat care sa poata fi expandat
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Expand 'inPlaylist'-ul

            final int filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four resource IDs default to 0. Each must name a string array, or getStringArray
            // throws Resources.NotFoundException.
            final int titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename           = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving. A null filename still passes, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding
                            = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist outPlaylist = null;

            // outPlaylist stays null on this path. Receivers therefore get a second
            // BROADCAST_ERROR, this one with ERROR_EXPANDING.
            if (cancelled) {
                // Operatia continua mai jos, unde se semnaleaza si esecul expandarii
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inPlaylist.id);
            }
            else if (inPlaylist != null) {
                // Continutul (array-uri cu nume de fisiere, titluri, descrieri si tipuri)
                // se obtine din resurse...

                final Resources resources = getResources();
                if (resources != null) {
                    // Creaza un obiect 'PlaylistExpander'...

                    if ((expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name)) != null) {
                        final String[] files        = resources.getStringArray(filesResId);
                        final String[] titles       = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                        // The expander is given the input playlist's own references, so changes it
                        // makes to these collections also show in inPlaylist.
                        expander.description = inPlaylist.description;
                        expander.author = inPlaylist.author;
                        expander.genre = inPlaylist.genre;
                        expander.version = inPlaylist.version;

                        outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // This also catches a cancel that arrived while expand was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inPlaylist.id);
                return;
            }

            if (outPlaylist != null) {
                // The audio service is notified about inPlaylist, not outPlaylist.
                setStatus(PlaylistStatus.EXPANDED);

                // Informeaza serviciul audio ca playlist-ul a fost expandat
                AudioService.onPlaylistExpanded(inPlaylist);

                // Anunta receptorii despre reusita expandarii.

                if (outPlaylist != null) {
                    // Acesta este ultimul 'Playlist' incarcat;
                    // toti rececptorii sunt instiintati ca e gata.

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one before the broadcast, so later
                    // EXPAND or SAVE actions work on it.
                    loadedPlaylist = outPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, inPlaylist.id);
            }

            // Saving runs only after a successful expansion. It replaces the persisted EXPANDED
            // status with SAVING and then SAVED or ERROR_SAVING.
            if (outPlaylist != null && saveAfterExpanding) {
                savePlaylist(outPlaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. Setting it here first also covers the invalid-input
            // path, which overwrites it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlistFromService    = loadedPlaylist;
            final String filename     = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistFromService, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Anularea e tratata in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Anularea e tratata aici, ca sa nu astepte in coada dupa celelalte actiuni...

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so the flag is
            // set while a queued LOAD or EXPAND is still running.
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // stopSelf leads to onDestroy, which cancels a pending or running loader and expander
            // again, but not a save.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
