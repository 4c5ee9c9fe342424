/*
 * Runs a background media service that offers a browsable music catalog to media clients such as
 * car displays, plays the chosen track with ExoPlayer and mirrors its state into a
 * MediaSessionCompat and a media notification. A built-in catalog of playlists and genre cards is
 * loaded first, and a worker thread then replaces parts of it with JSON fetched over HTTP.
 * Browsing goes through onGetRoot and onLoadChildren using prefixed media ids ("pl_", "gen_",
 * "trk_"), and playing goes through MediaSessionCallback. Every track start goes through
 * startTrackPlayback, which resolves a stream URL and cover art off the main thread and then hands
 * them to the player on the main thread. The shared state is the current queue, index and track;
 * skipTrack moves through that queue and wraps around at both ends.
 */
package one.uplay.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UPlayMediaService extends MediaBrowserServiceCompat {
    /**
     * Log tag, also used as the media session tag in initMediaSession.
     */
    private static final String TAG = "uPlayAuto";
    /**
     * Root id returned by onGetRoot for every client; the category ids below are its children, and
     * all of them start with "uplay_", so none can be mistaken for the "pl_" or "gen_" prefixes
     * checked in onLoadChildren.
     */
    private static final String MEDIA_ROOT_ID = "uplay_media_root";
    private static final String CAT_MY_PLAYLISTS = "uplay_cat_my_playlists";
    private static final String CAT_FEATURED_PLAYLISTS = "uplay_cat_feat_playlists";
    private static final String CAT_GENRES = "uplay_cat_genres";
    private static final String CAT_TRENDING = "uplay_cat_trending";
    private static final String CHANNEL_ID = "uplay_auto_music_channel";
    /**
     * One id is shared by startForeground and NotificationManager.notify, so each new notification
     * replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 2002;

    private MediaSessionCompat mMediaSession;
    private ExoPlayer mExoPlayer;
    /**
     * Posts results from worker threads back to the main looper, where the player and session are
     * used.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Four workers run the catalog sync, the stream URL lookups and the cover downloads.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    /**
     * With LruCache's default sizeOf of 1 per entry, this holds up to 50 bitmaps, keyed by the
     * track's original thumbnail URL.
     */
    private final LruCache<String, Bitmap> mBitmapCache = new LruCache<>(50);

    // Music data structures
    public static class Track {
        /**
         * Plain value object with no equals override, so indexOf on a queue and the mCurrentTrack
         * != track check both compare by identity.
         */
        public final String id;
        public final String title;
        public final String artist;
        public final String thumb;

        public Track(String id, String title, String artist, String thumb) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.thumb = thumb;
        }
    }

    /**
     * A named track list; its tracks list object is also what mCurrentQueue and
     * mTrackOwnerQueueMap point at, so changes to it reach those references.
     */
    public static class Playlist {
        public final String id;
        public final String name;
        public final String description;
        public final List<Track> tracks = new ArrayList<>();

        public Playlist(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * A genre entry whose id doubles as the theme id sent to the server; its tracks start empty
     * and are only filled by fetchLiveCatalog.
     */
    public static class GenreCard {
        public final String id;
        public final String name;
        public final String subtitle;
        public final List<Track> tracks = new ArrayList<>();

        public GenreCard(String id, String name, String subtitle) {
            this.id = id;
            this.name = name;
            this.subtitle = subtitle;
        }
    }

    /**
     * Lists shown under each browse category; they are cleared and refilled in place by
     * fetchLiveCatalog, never reassigned.
     */
    private final List<Playlist> mMyPlaylists = new ArrayList<>();
    private final List<Playlist> mFeaturedPlaylists = new ArrayList<>();
    private final List<GenreCard> mGenreCards = new ArrayList<>();
    private final List<Track> mTrendingTracks = new ArrayList<>();

    /**
     * Lookup tables by raw id (without media-id prefix); entries are only added or overwritten,
     * never removed, so ids from the built-in catalog stay reachable after a live refresh.
     */
    private final Map<String, Playlist> mPlaylistMap = new ConcurrentHashMap<>();
    private final Map<String, GenreCard> mGenreMap = new ConcurrentHashMap<>();
    private final Map<String, Track> mTrackMap = new ConcurrentHashMap<>();
    
    // Owning queue (playlist, genre or trending) of each track, used for autoplay and skipping
    private final Map<String, List<Track>> mTrackOwnerQueueMap = new ConcurrentHashMap<>();

    /**
     * Playback cursor shared by the browse tree, the session callbacks and the player listener;
     * mCurrentQueue is a reference to one of the catalog lists, not a copy.
     */
    private Track mCurrentTrack = null;
    private Bitmap mCurrentThumbBitmap = null;
    private long mCurrentDurationMs = 0;
    private List<Track> mCurrentQueue = new ArrayList<>();
    private int mCurrentIndex = 0;
    // Tracks that failed one after another; autoplay stops once every track of the queue failed.
    private int mFailedInARow = 0;

    /**
     * Order matters: the catalog must exist before the session is preloaded, the session and
     * player must exist before updatePlaybackState and updateMetadata run, and the channel must
     * exist before any notification is posted. The first track is shown as paused with a 240000 ms
     * (4 minute) placeholder duration so clients see something before playback; the player itself
     * stays idle, which is what onPlay later checks. The live catalog sync is started last on a
     * worker thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "UPlayMediaService v2.8.0 Music Edition iniciado!");

        initCuratedCatalog();
        initMediaSession();
        initExoPlayer();
        createNotificationChannel();

        // Pre-load first track metadata on startup
        if (!mCurrentQueue.isEmpty()) {
            // mCurrentQueue here is the first built-in playlist assigned at the end of
            // initCuratedCatalog.
            mCurrentTrack = mCurrentQueue.get(0);
            mCurrentIndex = 0;
            updateSessionQueue();
            updateMetadata(mCurrentTrack, null, 240000); // pre-load with 4 minutes duration placeholder
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            mMediaSession.setActive(true);
            Log.i(TAG, "Faixa inicial pré-carregada na MediaSession: " + mCurrentTrack.title);
        }

        // Sincronizar catálogo real em background
        mExecutor.execute(this::fetchLiveCatalog);
    }

    /**
     * Fills the built-in catalog: three playlists registered in mMyPlaylists and mPlaylistMap, ten
     * genre cards with no tracks yet, and the first playlist as the starting queue. Playlist ids
     * already begin with "pl_", so their browse ids become "pl_pl_…", which onLoadChildren strips
     * back once.
     */
    private void initCuratedCatalog() {
        // 1. Rock Nacional - As Melhores e Mais Tocadas (15 Tracks)
        Playlist pl1 = new Playlist("pl_sp_1792985203_355e1b", "Rock Nacional - As Melhores e Mais Tocadas", "Charlie Brown Jr., Legião Urbana, Titãs, Pitty e Capital Inicial");
        addTrack(pl1, new Track("EYpo0U5g2wk", "Dias De Luta, Dias De Gloria", "Charlie Brown Jr.", "https://img.youtube.com/vi/EYpo0U5g2wk/hqdefault.jpg"));
        addTrack(pl1, new Track("LqmRIG1plVU", "Tempo Perdido", "Legião Urbana", "https://img.youtube.com/vi/LqmRIG1plVU/hqdefault.jpg"));
        addTrack(pl1, new Track("0D1YBvp-5Ks", "Enquanto Houver Sol", "Titãs", "https://img.youtube.com/vi/0D1YBvp-5Ks/hqdefault.jpg"));
        addTrack(pl1, new Track("2f1oRt6K8o4", "Pra Dizer Adeus (Ao Vivo)", "Titãs", "https://img.youtube.com/vi/2f1oRt6K8o4/hqdefault.jpg"));
        addTrack(pl1, new Track("tN95-dFLbiI", "Equalize", "Pitty", "https://img.youtube.com/vi/tN95-dFLbiI/hqdefault.jpg"));
        addTrack(pl1, new Track("jd7MhMHODKE", "Primeiros Erros (Chove) (Ao Vivo)", "Capital Inicial", "https://img.youtube.com/vi/jd7MhMHODKE/hqdefault.jpg"));
        addTrack(pl1, new Track("9mGlhelzpRs", "Tarde Vazia (Versão Acústica)", "Samuel Rosa, Ira!", "https://img.youtube.com/vi/9mGlhelzpRs/hqdefault.jpg"));
        addTrack(pl1, new Track("4DA5aGfyd1A", "Ela Vai Voltar", "Charlie Brown Jr.", "https://img.youtube.com/vi/4DA5aGfyd1A/hqdefault.jpg"));
        addTrack(pl1, new Track("A_jV1KnpCic", "Na Sua Estante", "Pitty", "https://img.youtube.com/vi/A_jV1KnpCic/hqdefault.jpg"));
        addTrack(pl1, new Track("5RC_buIlexc", "Eduardo E Mônica", "Legião Urbana", "https://img.youtube.com/vi/5RC_buIlexc/hqdefault.jpg"));
        addTrack(pl1, new Track("DRhEueqE7Uw", "Lugar Ao Sol", "Charlie Brown Jr.", "https://img.youtube.com/vi/DRhEueqE7Uw/hqdefault.jpg"));
        addTrack(pl1, new Track("xfyeyZ-u_dU", "Só Os Loucos Sabem", "Charlie Brown Jr.", "https://img.youtube.com/vi/xfyeyZ-u_dU/hqdefault.jpg"));
        addTrack(pl1, new Track("Lmh6KD1r3yc", "Maluco beleza", "Raul Seixas", "https://img.youtube.com/vi/Lmh6KD1r3yc/hqdefault.jpg"));
        addTrack(pl1, new Track("X-Fv6aKUCCQ", "O Vento", "Los Hermanos", "https://img.youtube.com/vi/X-Fv6aKUCCQ/hqdefault.jpg"));
        addTrack(pl1, new Track("VOrb7fyo9e4", "Envelheço na cidade", "Ira!", "https://img.youtube.com/vi/VOrb7fyo9e4/hqdefault.jpg"));
        mMyPlaylists.add(pl1);
        mPlaylistMap.put(pl1.id, pl1);

        // 2. Retro playlist (4 Tracks)
        Playlist pl2 = new Playlist("pl_1792172087_84de8f", "Retrô Anos 80", "Michael Jackson, The Police, a-ha, Tears for Fears");
        addTrack(pl2, new Track("Z9NYDgbKsBE", "Man in the Mirror", "Michael Jackson", "https://img.youtube.com/vi/Z9NYDgbKsBE/hqdefault.jpg"));
        addTrack(pl2, new Track("7CTJcHjkq0E", "Billie Jean", "Michael Jackson", "https://img.youtube.com/vi/7CTJcHjkq0E/hqdefault.jpg"));
        addTrack(pl2, new Track("-SaUrDhp034", "Every Breath You Take", "The Police", "https://img.youtube.com/vi/-SaUrDhp034/hqdefault.jpg"));
        addTrack(pl2, new Track("HzdD8kbDzZA", "Take on Me", "a-ha", "https://img.youtube.com/vi/HzdD8kbDzZA/hqdefault.jpg"));
        mMyPlaylists.add(pl2);
        mPlaylistMap.put(pl2.id, pl2);

        // 3. Ana Carolina, Cássia Eller, Marisa Monte (3 Tracks)
        Playlist pl3 = new Playlist("pl_sp_1792162876_3971e4", "Ana Carolina, Cássia Eller, Marisa Monte", "Acústico e Poesia Brasileira");
        addTrack(pl3, new Track("2YtQespN0nI", "Devolva-me (Ao Vivo)", "Adriana Calcanhotto", "https://img.youtube.com/vi/2YtQespN0nI/hqdefault.jpg"));
        addTrack(pl3, new Track("_GZ2_-PeoFU", "Mentiras", "Adriana Calcanhotto", "https://img.youtube.com/vi/_GZ2_-PeoFU/hqdefault.jpg"));
        addTrack(pl3, new Track("BHRPiZZKw4k", "Esquadros", "Adriana Calcanhotto", "https://img.youtube.com/vi/BHRPiZZKw4k/hqdefault.jpg"));
        mMyPlaylists.add(pl3);
        mPlaylistMap.put(pl3.id, pl3);

        // Initialize 10 static genre cards (ids are used as theme ids when fetching)
        addGenreCard("sertanejo", "🤠 Sertanejo & Modão", "Os maiores sucessos do sertanejo e modões ao vivo");
        // Genre cards get no tracks here; their "gen_" folders stay empty until fetchLiveCatalog
        // fills them.
        addGenreCard("rock_nacional", "🎸 Rock Clássico & Nacional", "Hinos do rock nacional e internacional");
        addGenreCard("pagode_samba", "🪕 Pagode & Roda de Samba", "Churrasco, pagode romântico e samba de raiz");
        addGenreCard("pop_hits", "🎙️ Pop Nacional & Internacional", "Os maiores sucessos globais");
        addGenreCard("funk_trap", "⚡ Funk & Trap Brasil", "Bailes, batidas pesadas e novidades");
        addGenreCard("flashback", "📻 Flashback Anos 80 e 90", "Nostalgia e clássicos inesquecíveis");
        addGenreCard("forro_piseiro", "🌴 Forró & Piseiro", "O ritmo que comanda as festas");
        addGenreCard("gospel_louvor", "🙏 Louvor & Adoração Gospel", "Músicas que renovam a fé");
        addGenreCard("mpb_acustico", "☕ MPB & Voz e Violão", "Poesia e acordes suaves");
        addGenreCard("eletronica_dance", "🎧 Eletrônica & Dance Music", "Brazilian Bass e pistas");

        // Shares the playlist's own list object, so skipping and the session queue follow
        // pl1.tracks directly.
        mCurrentQueue = pl1.tracks;
    }

    /**
     * Registers the track in three places: its playlist, the id lookup used by onPlayFromMediaId,
     * and the owner map that picks the queue when the track is played. A duplicate id overwrites
     * both map entries, so the last playlist added wins.
     */
    private void addTrack(Playlist pl, Track track) {
        pl.tracks.add(track);
        mTrackMap.put(track.id, track);
        mTrackOwnerQueueMap.put(track.id, pl.tracks);
    }

    /**
     * Adds the card to the ordered list shown under the genres category and to the id lookup used
     * for "gen_" folders.
     */
    private void addGenreCard(String id, String name, String subtitle) {
        GenreCard card = new GenreCard(id, name, subtitle);
        mGenreCards.add(card);
        mGenreMap.put(card.id, card);
    }

    /**
     * Runs on a worker thread and replaces catalog data in three steps: playlists, then each
     * genre's tracks, then trending tracks; the shown lists are swapped in posts to the main
     * thread. Each list is only replaced when the response holds data, except trending, which is
     * cleared whenever a "tracks" array is present, even an empty one. A null response skips just
     * that step, but any exception (bad JSON, a missing array element) ends the whole sync, so
     * later steps are skipped.
     */
    private void fetchLiveCatalog() {
        try {
            // 1. Fetch live Playlists (My Playlists & Public)
            String playlistsJson = httpGet("https://app.musicstream.example/api/music/playlists");
            // httpGet returns null on any non-200 status or network failure, leaving the current
            // playlists in place.
            if (playlistsJson != null) {
                JSONObject json = new JSONObject(playlistsJson);
                if (json.optBoolean("success")) {
                    JSONArray plArr = json.optJSONArray("playlists");
                    if (plArr != null && plArr.length() > 0) {
                        List<Playlist> fetched = new ArrayList<>();
                        for (int i = 0; i < plArr.length(); i++) {
                            Playlist p = parsePlaylist(plArr.getJSONObject(i));
                            fetched.add(p);
                            // Fetched playlists are added to the lookup as they are parsed, so
                            // they can be browsed even if the list swap below does not happen.
                            mPlaylistMap.put(p.id, p);
                        }
                        if (!fetched.isEmpty()) {
                            // The lists are swapped on the main thread, which browses and plays
                            // from them.
                            mMainHandler.post(() -> {
                                // Live data replaces the starting queue with the first fetched
                                // playlist only while nothing has been played; a queue the user
                                // chose stays.
                                boolean untouched = mCurrentQueue == mMyPlaylists.get(0).tracks
                                        && mExoPlayer != null && mExoPlayer.getCurrentMediaItem() == null;
                                mMyPlaylists.clear();
                                mMyPlaylists.addAll(fetched);
                                if (untouched) mCurrentQueue = mMyPlaylists.get(0).tracks;
                            });
                        }
                    }

                    // Public playlists come from the same response and are only read when
                    // "success" is true.
                    JSONArray pubArr = json.optJSONArray("publicPlaylists");
                    if (pubArr != null && pubArr.length() > 0) {
                        List<Playlist> fetchedPub = new ArrayList<>();
                        for (int i = 0; i < pubArr.length(); i++) {
                            Playlist p = parsePlaylist(pubArr.getJSONObject(i));
                            fetchedPub.add(p);
                            mPlaylistMap.put(p.id, p);
                        }
                        if (!fetchedPub.isEmpty()) {
                            mMainHandler.post(() -> {
                                mFeaturedPlaylists.clear();
                                mFeaturedPlaylists.addAll(fetchedPub);
                            });
                        }
                    }
                }
            }

            // 2. Fetch tracks for each genre card
            for (GenreCard card : mGenreCards) {
                // One request per card, sent one after another on this thread; the card id is
                // passed as the theme id.
                String themeJson = httpGet("https://app.musicstream.example/api/music/theme?id=" + card.id);
                if (themeJson != null) {
                    JSONObject json = new JSONObject(themeJson);
                    JSONArray arr = json.optJSONArray("tracks");
                    if (arr != null && arr.length() > 0) {
                        // Clears the existing list object on the main thread rather than making a
                        // new one, so any queue already pointing at card.tracks sees the new tracks.
                        List<Track> fetchedTracks = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            Track t = new Track(o.optString("id"), o.optString("title"), o.optString("artist"), o.optString("thumb"));
                            fetchedTracks.add(t);
                            mTrackMap.put(t.id, t);
                            // Points each track at this card's list, so playing it from a genre
                            // folder makes that genre the queue.
                            mTrackOwnerQueueMap.put(t.id, card.tracks);
                        }
                        mMainHandler.post(() -> {
                            card.tracks.clear();
                            card.tracks.addAll(fetchedTracks);
                        });
                    }
                }
            }

            // 3. Fetch Top Trending Brasil
            String trendingJson = httpGet("https://app.musicstream.example/api/music/trending");
            // Trending tracks are registered like genre tracks, with mTrendingTracks itself as
            // their owner queue.
            if (trendingJson != null) {
                JSONObject json = new JSONObject(trendingJson);
                JSONArray arr = json.optJSONArray("tracks");
                if (arr != null) {
                    List<Track> fetchedTrending = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        Track t = new Track(o.optString("id"), o.optString("title"), o.optString("artist"), o.optString("thumb"));
                        fetchedTrending.add(t);
                        mTrackMap.put(t.id, t);
                        mTrackOwnerQueueMap.put(t.id, mTrendingTracks);
                    }
                    mMainHandler.post(() -> {
                        mTrendingTracks.clear();
                        mTrendingTracks.addAll(fetchedTrending);
                    });
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Erro na sincronização de catálogo online: " + e.getMessage());
        }
    }

    /**
     * Builds a Playlist from one JSON object and registers its tracks in the id and owner maps as
     * a side effect. Entries that are not objects or have no "id" are skipped; missing name,
     * description and artist fall back to fixed defaults, while a missing playlist id or title
     * becomes an empty string, as org.json's optString does.
     */
    private Playlist parsePlaylist(JSONObject o) {
        Playlist p = new Playlist(o.optString("id"), o.optString("name", "Playlist"), o.optString("description", "uPlay Selection"));
        JSONArray arr = o.optJSONArray("tracks");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject tr = arr.optJSONObject(i);
                if (tr == null || !tr.has("id")) continue;
                Track t = new Track(tr.optString("id"), tr.optString("title"), tr.optString("artist", "uPlay"), tr.optString("thumb"));
                p.tracks.add(t);
                mTrackMap.put(t.id, t);
                // Record ownership so skip works gracefully
                mTrackOwnerQueueMap.put(t.id, p.tracks);
            }
        }
        return p;
    }

    /**
     * Blocking GET that returns the whole body as one string, or null for any status other than
     * 200 or any exception. Lines are joined without separators, which is enough for JSON bodies.
     * Must not be called on the main thread.
     */
    private String httpGet(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; uPlayAuto/2.7.8)");
            // Connect and read timeouts of 15 s and 20 s bound how long one catalog or stream
            // lookup can hold a worker.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                        return sb.toString();
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // silent
        }
        return null;
    }

    /**
     * Creates the session, publishes an initial paused state with the full action set, routes
     * controls to MediaSessionCallback and hands the session token to the browser service so
     * clients can connect. The action mask here must match the one in updatePlaybackState, or
     * controls would appear and disappear between updates.
     */
    private void initMediaSession() {
        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        );

        PlaybackStateCompat initialState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0.0f, SystemClock.elapsedRealtime())
                .setActiveQueueItemId(0)
                .build();
        mMediaSession.setPlaybackState(initialState);

        mMediaSession.setCallback(new MediaSessionCallback());

        // Tapping the session in a client opens MainActivity, reusing an existing instance instead
        // of stacking a new one.
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setAction(Intent.ACTION_VIEW);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mMediaSession.setSessionActivity(pi);

        // Clients can only reach the session after this token is set.
        setSessionToken(mMediaSession.getSessionToken());
    }

    /**
     * Builds the player with an HTTP source that follows redirects across http and https, which
     * the "&redirect=1" stream fallback relies on. The listener maps player states onto session
     * states and the notification, and keeps playback moving: when a track ends or fails it
     * advances with skipTrack(1).
     */
    private void initExoPlayer() {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 14; uPlayAuto/2.7.8)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000);

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(httpFactory);

        mExoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                .build();
        // Passing true lets ExoPlayer manage audio focus for music playback.
        mExoPlayer.setAudioAttributes(audioAttrs, true);

        mExoPlayer.addListener(new Player.Listener() {
            // The duration is often only known once the timeline arrives, so it is checked here as
            // well as when the player becomes ready.
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                checkAndUpdateDuration();
            }

            // Buffering and ready are mirrored to the session; ready becomes playing or paused
            // depending on playWhenReady. On STATE_ENDED the next track starts, and because
            // skipTrack wraps, the queue repeats from its first track after the last.
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                } else if (state == Player.STATE_READY) {
                    mFailedInARow = 0;
                    checkAndUpdateDuration();
                    if (mExoPlayer.getPlayWhenReady()) {
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        if (mCurrentTrack != null) {
                            startForeground(NOTIFICATION_ID, buildNotification(mCurrentTrack, true));
                        }
                    } else {
                        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    }
                } else if (state == Player.STATE_ENDED) {
                    // Autoplay the next track
                    skipTrack(1);
                }
            }

            // Playing promotes the service to the foreground with an ongoing notification; pausing
            // posts a non-ongoing one under the same id but does not call stopForeground.
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                checkAndUpdateDuration();
                if (isPlaying) {
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    if (mCurrentTrack != null) {
                        startForeground(NOTIFICATION_ID, buildNotification(mCurrentTrack, true));
                    }
                } else {
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    if (mCurrentTrack != null) {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.notify(NOTIFICATION_ID, buildNotification(mCurrentTrack, false));
                        }
                    }
                }
            }

            // A playback error moves on to the next track in the queue, until each track failed once.
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "ExoPlayer erro de reprodução: " + error.getMessage());
                if (++mFailedInARow < mCurrentQueue.size()) {
                    skipTrack(1); // fallback autoplay auto-next on error
                } else {
                    mFailedInARow = 0;
                }
            }
        });
    }

    /**
     * Publishes the real duration once ExoPlayer knows it. The player reports C.TIME_UNSET or
     * nothing positive before then, and the comparison with mCurrentDurationMs stops repeated
     * calls from rebuilding metadata for the same value. startTrackPlayback resets that field to 0
     * so every new track is published again.
     */
    private void checkAndUpdateDuration() {
        if (mExoPlayer != null && mCurrentTrack != null) {
            long duration = mExoPlayer.getDuration();
            if (duration > 0 && duration != androidx.media3.common.C.TIME_UNSET && duration != mCurrentDurationMs) {
                mCurrentDurationMs = duration;
                Log.i(TAG, "Duração oficial detectada para '" + mCurrentTrack.title + "': " + (duration / 1000) + "s (" + duration + " ms)");
                updateMetadata(mCurrentTrack, mCurrentThumbBitmap, duration);
                // The state is republished so clients recompute the progress bar against the new
                // duration.
                updatePlaybackState(mExoPlayer.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
            }
        }
    }

    /**
     * Channels only exist from API 26 (O); on older versions the channel id passed to
     * NotificationCompat is ignored. Low importance keeps the media notification silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "uPlay Músicas & Android Auto",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Controles de reprodução automotiva");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Gives every client the same root, and marks it as able to serve recent and offline requests.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Bundle extras = new Bundle();
        extras.putBoolean(BrowserRoot.EXTRA_RECENT, true);
        extras.putBoolean(BrowserRoot.EXTRA_OFFLINE, true);
        return new BrowserRoot(MEDIA_ROOT_ID, extras);
    }

    /**
     * Answers each browse request synchronously by id: the root lists up to five entries (a
     * now-playing shortcut when a track is set, then four categories), each category lists
     * playlists or genre cards, and "gen_", "pl_" and the trending category list playable "trk_"
     * items. Prefixes are stripped to look up the raw id; for example "pl_pl_1792172087_84de8f"
     * becomes "pl_1792172087_84de8f". Unknown ids and missing playlists or cards produce an empty
     * list, never an error.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren para: " + parentId);
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if (MEDIA_ROOT_ID.equals(parentId)) {
            // 0. Now Playing shortcut (shown only when a current track is set)
            if (mCurrentTrack != null) {
                // The shortcut has its own id, which onPlayFromMediaId handles by resuming or
                // restarting the current track.
                mediaItems.add(createPlayableItem("now_playing_shortcut", "🎧 Tocando Agora: " + mCurrentTrack.title, mCurrentTrack.artist, mCurrentTrack.thumb));
            }
            // 1. My Playlists card
            mediaItems.add(createBrowsableItem(CAT_MY_PLAYLISTS, "🎵 Minhas Playlists", "Suas coleções salvas (Rock, Retrô, MPB...)"));
            // 2. Ritmos & Estilos (genre cards)
            mediaItems.add(createBrowsableItem(CAT_GENRES, "🎸 Ritmos & Estilos Musicais", "Sertanejo, Rock, Pagode, Funk, Pop, Gospel..."));
            // 3. Trending Brasil
            mediaItems.add(createBrowsableItem(CAT_TRENDING, "🔥 Top Brasil & Em Alta", "As 30 mais ouvidas no momento"));
            // 4. Featured / Public Playlists
            mediaItems.add(createBrowsableItem(CAT_FEATURED_PLAYLISTS, "🌟 Playlists em Destaque", "Seleções especiais do uPlay"));

            // sendResult is called on every branch; leaving it out would leave the client waiting.
            result.sendResult(mediaItems);
        } else if (CAT_MY_PLAYLISTS.equals(parentId)) {
            for (Playlist pl : mMyPlaylists) {
                // The subtitle is the track count, e.g. "15 músicas" for the first built-in
                // playlist.
                mediaItems.add(createBrowsableItem("pl_" + pl.id, pl.name, pl.tracks.size() + " músicas"));
            }
            result.sendResult(mediaItems);
        } else if (CAT_FEATURED_PLAYLISTS.equals(parentId)) {
            for (Playlist pl : mFeaturedPlaylists) {
                mediaItems.add(createBrowsableItem("pl_" + pl.id, pl.name, pl.tracks.size() + " músicas"));
            }
            result.sendResult(mediaItems);
        } else if (CAT_GENRES.equals(parentId)) {
            for (GenreCard g : mGenreCards) {
                mediaItems.add(createBrowsableItem("gen_" + g.id, g.name, g.subtitle));
            }
            result.sendResult(mediaItems);
        } else if (parentId.startsWith("gen_")) {
            // substring(4) drops "gen_", so "gen_sertanejo" looks up the card "sertanejo".
            String gid = parentId.substring(4);
            GenreCard card = mGenreMap.get(gid);
            if (card != null) {
                for (Track t : card.tracks) {
                    mediaItems.add(createPlayableItem("trk_" + t.id, t.title, t.artist, t.thumb));
                }
            }
            result.sendResult(mediaItems);
        } else if (parentId.startsWith("pl_")) {
            // substring(3) drops a single "pl_", which is also the start of every playlist id seen
            // in the catalog.
            String plId = parentId.substring(3);
            Playlist pl = mPlaylistMap.get(plId);
            if (pl != null) {
                for (Track t : pl.tracks) {
                    mediaItems.add(createPlayableItem("trk_" + t.id, t.title, t.artist, t.thumb));
                }
            }
            result.sendResult(mediaItems);
        } else if (CAT_TRENDING.equals(parentId)) {
            for (Track t : mTrendingTracks) {
                mediaItems.add(createPlayableItem("trk_" + t.id, t.title, t.artist, t.thumb));
            }
            result.sendResult(mediaItems);
        } else {
            result.sendResult(mediaItems);
        }
    }

    /**
     * Folder entry: browsable only, with no icon.
     */
    private MediaBrowserCompat.MediaItem createBrowsableItem(String id, String title, String subtitle) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Leaf entry that clients can play; the subtitle is repeated as the description, and an icon
     * URI is set only when a thumbnail URL exists.
     */
    private MediaBrowserCompat.MediaItem createPlayableItem(String id, String title, String subtitle, String thumbUrl) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(subtitle);
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            builder.setIconUri(Uri.parse(thumbUrl));
        }
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Moves the queue index by direction with wrap-around and starts that track. With 15 tracks,
     * index 14 forward gives (14 + 1 + 15) % 15 = 0 and index 0 backward gives (0 - 1 + 15) % 15 =
     * 14; adding the size first keeps the remainder non-negative for a step of -1. Does nothing on
     * an empty queue.
     */
    private void skipTrack(int direction) {
        if (mCurrentQueue.isEmpty()) return;
        mCurrentIndex = (mCurrentIndex + direction + mCurrentQueue.size()) % mCurrentQueue.size();
        Track next = mCurrentQueue.get(mCurrentIndex);
        Log.i(TAG, "Pulando faixa para: " + next.title + " na fila de " + mCurrentQueue.size() + " músicas.");
        startTrackPlayback(next);
    }

    /**
     * Publishes the current queue to the session, using each position as the queue item id so that
     * setActiveQueueItemId(mCurrentIndex) and onSkipToQueueItem line up with it. An empty or null
     * queue leaves the previously published queue in place.
     */
    private void updateSessionQueue() {
        if (mCurrentQueue == null || mCurrentQueue.isEmpty()) return;
        List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        for (int i = 0; i < mCurrentQueue.size(); i++) {
            Track t = mCurrentQueue.get(i);
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setMediaId("trk_" + t.id)
                    .setTitle(t.title)
                    .setSubtitle(t.artist)
                    .setDescription(t.artist);
            if (t.thumb != null && !t.thumb.isEmpty()) {
                builder.setIconUri(Uri.parse(t.thumb));
            }
            queueItems.add(new MediaSessionCompat.QueueItem(builder.build(), i));
        }
        mMediaSession.setQueue(queueItems);
        mMediaSession.setQueueTitle("Fila uPlay Music");
    }

    /**
     * Starts a track in two phases. On the calling thread it updates the cursor, queue and state
     * to buffering with duration 0 (so the duration key is omitted), using a cached cover if one
     * exists. A worker then asks the server for a stream URL, falls back to the "&redirect=1"
     * endpoint when none is returned, and downloads the cover. Finally the main thread hands the
     * URL to ExoPlayer and starts playback in the foreground.
     */
    private void startTrackPlayback(Track track) {
        mCurrentTrack = track;
        mCurrentDurationMs = 0;
        // The cache is keyed by the original thumbnail URL, so a cover fetched earlier is shown at
        // once; null means a fallback icon until the download finishes.
        mCurrentThumbBitmap = mBitmapCache.get(track.thumb);
        updateSessionQueue();
        
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
        updateMetadata(track, mCurrentThumbBitmap, 0);

        mExecutor.execute(() -> {
            // 1. Resolve the stream URL, falling back to the redirecting endpoint
            String streamUrl = null;
            try {
                String streamJson = httpGet("https://app.musicstream.example/api/music/stream?id=" + track.id);
                if (streamJson != null) {
                    JSONObject json = new JSONObject(streamJson);
                    if (json.optBoolean("success")) {
                        // Only a response with "success" true is used; a missing "url" gives an
                        // empty string, which the check below treats like no answer.
                        streamUrl = json.optString("url");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Stream query falhou: " + e.getMessage());
            }

            final String playbackUrl = streamUrl != null && !streamUrl.isEmpty() 
                ? streamUrl 
                : "https://app.musicstream.example/api/music/stream?id=" + track.id + "&redirect=1";
            // Runs on the worker too, since it may make up to two blocking image requests.
            final Bitmap finalThumb = downloadBitmap(track.thumb);

            mMainHandler.post(() -> {
                // Identity check: if another track was started while this one was loading, this
                // result is dropped so the older request cannot replace the newer track.
                if (mCurrentTrack != track || mExoPlayer == null) return; // track changed or service destroyed while loading
                try {
                    if (finalThumb != null) {
                        mCurrentThumbBitmap = finalThumb;
                    }
                    MediaItem mediaItem = new MediaItem.Builder()
                            .setUri(playbackUrl)
                            .setMediaId("trk_" + track.id)
                            .build();
                    
                    // setMediaItem replaces whatever was loaded, and prepare then play start
                    // buffering; the listener moves the session from buffering to playing when
                    // ready.
                    mExoPlayer.setMediaItem(mediaItem);
                    mExoPlayer.prepare();
                    mExoPlayer.play();
                    
                    mMediaSession.setActive(true);
                    // Republished because the cover may have arrived; mCurrentDurationMs is
                    // usually still 0 here and is filled in later by checkAndUpdateDuration.
                    updateMetadata(track, mCurrentThumbBitmap, mCurrentDurationMs);
                    startForeground(NOTIFICATION_ID, buildNotification(track, true));
                } catch (Exception e) {
                    Log.e(TAG, "Erro ExoPlayer ao tocar: " + e.getMessage());
                    // A failure while handing the item to the player moves on to the next track,
                    // as the error listener does.
                    skipTrack(1);
                }
            });
        });
    }

    /**
     * Returns a square 320x320 cover for a thumbnail URL, or null. A URL ending in
     * "/hqdefault.jpg" under the img.youtube.com/vi/ path is first tried as "/maxresdefault.jpg";
     * if that cannot be fetched, the original URL is used. Results are cached under the original
     * URL, so the larger image is only requested once per track.
     */
    private Bitmap downloadBitmap(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) return null;
        
        Bitmap cached = mBitmapCache.get(urlStr);
        if (cached != null) return cached;

        try {
            Bitmap bitmap = null;
            // Try to fetch super high-res maxresdefault.jpg for YouTube videos and crop it!
            if (urlStr.contains("img.youtube.com/vi/") && urlStr.endsWith("/hqdefault.jpg")) {
                // Only the file name is swapped; e.g. ".../vi/EYpo0U5g2wk/hqdefault.jpg" becomes
                // ".../vi/EYpo0U5g2wk/maxresdefault.jpg".
                String maxResUrl = urlStr.replace("/hqdefault.jpg", "/maxresdefault.jpg");
                Bitmap maxResBmp = fetchHttpBitmap(maxResUrl);
                if (maxResBmp != null) {
                    bitmap = cropToSquare(maxResBmp);
                    if (bitmap != null) {
                        mBitmapCache.put(urlStr, bitmap);
                        return bitmap;
                    }
                }
            }
            
            // Fallback: try to download or scale the original URL
            bitmap = fetchHttpBitmap(urlStr);
            // cropToSquare only returns null for a null input, so in practice the cropped bitmap
            // is cached and returned here.
            if (bitmap != null) {
                Bitmap cropped = cropToSquare(bitmap);
                if (cropped != null) {
                    mBitmapCache.put(urlStr, cropped);
                    return cropped;
                }
                return bitmap;
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Falha ao baixar capa (" + urlStr + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * One GET with 6 s timeouts that decodes the body as an image; returns null on a non-200
     * status, any exception, or data BitmapFactory cannot decode.
     */
    private Bitmap fetchHttpBitmap(String urlStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; uPlayAuto/2.8.0)");
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // silent
        }
        return null;
    }

    /**
     * Trims solid dark bars from each edge, takes the largest centred square of what remains and
     * scales it to 320x320. Each edge is scanned inward row by row or column by column, no further
     * than a third of the size, and stops at the first line that is not mostly black. For example,
     * a 480x360 image with 45 dark rows at top and bottom gives top 45 and bottom 315, a 480x270
     * content area, a 270 square at x 105 and y 45, then scaled to 320x320. The input bitmap is
     * recycled when a new bitmap was created from it.
     */
    private Bitmap cropToSquare(Bitmap srcBmp) {
        if (srcBmp == null) return null;
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();
        if (width <= 0 || height <= 0) return srcBmp;

        int top = 0;
        int bottom = height;
        int left = 0;
        int right = width;

        // Scan top for solid black pillarboxing/letterboxing bars
        int scanDepthY = height / 3;
        // top ends one past the last dark row; scanning stops at height / 3, so at most a third is
        // trimmed from each side.
        for (int y = 0; y < scanDepthY; y++) {
            if (isRowMostlyBlack(srcBmp, y, width)) {
                top = y + 1;
            } else {
                break;
            }
        }

        // Scan bottom for solid black bars
        int scanStartBottomY = height * 2 / 3;
        // bottom is exclusive: it ends on the first dark row counted from the bottom, so content
        // is top to bottom - 1.
        for (int y = height - 1; y >= scanStartBottomY; y--) {
            if (isRowMostlyBlack(srcBmp, y, width)) {
                bottom = y;
            } else {
                break;
            }
        }

        // Scan left for solid black bars
        int scanDepthX = width / 3;
        // Same scan for the left edge; left ends one past the last dark column.
        for (int x = 0; x < scanDepthX; x++) {
            if (isColMostlyBlack(srcBmp, x, height)) {
                left = x + 1;
            } else {
                break;
            }
        }

        // Scan right for solid black bars
        int scanStartRightX = width * 2 / 3;
        // Same scan for the right edge; right is exclusive like bottom.
        for (int x = width - 1; x >= scanStartRightX; x--) {
            if (isColMostlyBlack(srcBmp, x, height)) {
                right = x;
            } else {
                break;
            }
        }

        int contentWidth = right - left;
        int contentHeight = bottom - top;

        // If detected trimmed rect is too small or bogus, fallback to central square
        if (contentWidth <= 10 || contentHeight <= 10) {
            // A content area of 10 pixels or less in either direction is treated as a failed
            // detection, and the whole image is used instead.
            top = 0;
            left = 0;
            contentWidth = width;
            contentHeight = height;
        }

        // The square side is the shorter content side, and the square is centred along the longer
        // one.
        int size = Math.min(contentWidth, contentHeight);
        int x = left + (contentWidth - size) / 2;
        int y = top + (contentHeight - size) / 2;

        // The clamps keep the square inside the source bitmap, which Bitmap.createBitmap requires.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x + size > width) size = width - x;
        if (y + size > height) size = height - y;

        // createBitmap can return the source itself when the rectangle covers the whole bitmap, so
        // the source is only recycled when a different object came back.
        Bitmap croppedBmp = Bitmap.createBitmap(srcBmp, x, y, size, size);
        if (croppedBmp != srcBmp && !srcBmp.isRecycled()) {
            srcBmp.recycle();
        }
        
        // Scale to 320x320
        Bitmap scaledBmp = Bitmap.createScaledBitmap(croppedBmp, 320, 320, true);
        // Same reasoning: createScaledBitmap returns its input when it is already 320x320, and
        // that object must not be recycled.
        if (scaledBmp != croppedBmp && !croppedBmp.isRecycled()) {
            croppedBmp.recycle();
        }
        return scaledBmp;
    }

    /**
     * Samples about 16 pixels across the row, stepping width / 16, and counts those whose luma,
     * weighted 299, 587 and 114 per mille for red, green and blue, is below 22 of 255. The row
     * counts as black when at least 90% of the samples are. For a width of 1280 the step is 80,
     * giving 16 samples, so 15 dark samples pass (150 >= 144) and 14 fail (140 < 144).
     */
    private boolean isRowMostlyBlack(Bitmap bmp, int y, int width) {
        int step = Math.max(1, width / 16);
        int blackCount = 0;
        int sampled = 0;
        for (int x = 0; x < width; x += step) {
            int pixel = bmp.getPixel(x, y);
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            int brightness = (r * 299 + g * 587 + b * 114) / 1000;
            if (brightness < 22) {
                blackCount++;
            }
            sampled++;
        }
        // Integer cross-multiplication tests blackCount / sampled >= 0.9 without floating point.
        return sampled > 0 && (blackCount * 10 >= sampled * 9);
    }

    /**
     * Column version of isRowMostlyBlack, stepping down the column by height / 16 with the same
     * brightness and 90% rules.
     */
    private boolean isColMostlyBlack(Bitmap bmp, int x, int height) {
        int step = Math.max(1, height / 16);
        int blackCount = 0;
        int sampled = 0;
        for (int y = 0; y < height; y += step) {
            int pixel = bmp.getPixel(x, y);
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            int brightness = (r * 299 + g * 587 + b * 114) / 1000;
            if (brightness < 22) {
                blackCount++;
            }
            sampled++;
        }
        return sampled > 0 && (blackCount * 10 >= sampled * 9);
    }

    /**
     * Rebuilds the whole playback state every time with the same action set as initMediaSession.
     * Speed is 1.0 only for STATE_PLAYING, so clients extrapolate the position from pos and the
     * elapsedRealtime timestamp only while playing. The active queue item id is mCurrentIndex,
     * matching the ids from updateSessionQueue.
     */
    private void updatePlaybackState(int state) {
        // Before the player exists the position is reported as 0.
        long pos = mExoPlayer != null ? mExoPlayer.getCurrentPosition() : 0;
        float speed = (state == PlaybackStateCompat.STATE_PLAYING) ? 1.0f : 0.0f;

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, pos, speed, SystemClock.elapsedRealtime())
                .setActiveQueueItemId(mCurrentIndex);

        mMediaSession.setPlaybackState(builder.build());
    }

    /**
     * Publishes the track's text, art and duration to the session. A null bitmap is replaced by
     * the app icon cut to a square; a bitmap that is not 320x320 goes through cropToSquare, while
     * bitmaps already 320x320, as cropToSquare produces, are used as they are. The artist is also
     * used for the album and description fields. Art is given both as URIs and as bitmaps, and the
     * duration key is left out when durationMs is 0 so clients do not show a zero-length track.
     */
    private void updateMetadata(Track track, Bitmap bitmap, long durationMs) {
        Bitmap finalBitmap = bitmap;
        if (finalBitmap == null) {
            try {
                Bitmap fallback = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                if (fallback != null) {
                    finalBitmap = cropToSquare(fallback);
                }
            } catch (Exception e) {}
        } else if (finalBitmap.getWidth() != 320 || finalBitmap.getHeight() != 320) {
            finalBitmap = cropToSquare(finalBitmap);
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, track.artist);

        if (track.thumb != null && !track.thumb.isEmpty()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.thumb);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.thumb);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, track.thumb);
        }

        if (finalBitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, finalBitmap);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, finalBitmap);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, finalBitmap);
        }

        // Durations of 0 or less are left out entirely, not published as a value.
        if (durationMs > 0) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        }
        mMediaSession.setMetadata(builder.build());
    }

    /**
     * Builds the media-style notification from the current cover (or the app icon scaled to
     * 256x256) with three actions whose pending intents send media-button events to the session.
     * It is marked ongoing only while playing, so a paused notification can be dismissed.
     */
    private Notification buildNotification(Track track, boolean isPlaying) {
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setAction(Intent.ACTION_VIEW);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap thumb = mCurrentThumbBitmap;
        if (thumb == null) {
            try {
                Bitmap fallback = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                if (fallback != null) {
                    thumb = Bitmap.createScaledBitmap(fallback, 256, 256, true);
                }
            } catch (Exception e) {}
        }

        // Compact view indices 0, 1 and 2 refer to the actions in the order they are added below:
        // previous, play or pause, next.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(track.title)
                .setContentText(track.artist)
                .setSubText("uPlay Android Auto")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));

        if (thumb != null) {
            builder.setLargeIcon(thumb);
        }

        // Add Buttons
        builder.addAction(android.R.drawable.ic_media_previous, "Anterior", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        // The middle button matches the state: pause while playing, play otherwise, keeping it at
        // index 1.
        if (isPlaying) {
            builder.addAction(android.R.drawable.ic_media_pause, "Pausar", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, "Tocar", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
        }
        builder.addAction(android.R.drawable.ic_media_next, "Próximo", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        return builder.build();
    }

    /**
     * Handles transport controls from clients, notification buttons and media buttons, all on the
     * main thread, by changing the shared queue cursor and calling startTrackPlayback, skipTrack
     * or the player.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            if (mExoPlayer != null) {
                if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE) {
                    if (mCurrentTrack == null && !mCurrentQueue.isEmpty()) {
                        mCurrentTrack = mCurrentQueue.get(0);
                        mCurrentIndex = 0;
                    }
                    if (mCurrentTrack != null) {
                        startTrackPlayback(mCurrentTrack);
                    }
                } else {
                    mExoPlayer.play();
                }
            } else if (mCurrentTrack != null) {
                startTrackPlayback(mCurrentTrack);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.i(TAG, "onPlayFromMediaId: " + mediaId);
            if ("now_playing_shortcut".equals(mediaId)) {
                if (mCurrentTrack != null) {
                    if (mExoPlayer != null && mExoPlayer.getPlaybackState() != Player.STATE_IDLE) {
                        mExoPlayer.play();
                    } else {
                        startTrackPlayback(mCurrentTrack);
                    }
                }
            } else if (mediaId.startsWith("trk_")) {
                String tid = mediaId.substring(4);
                Track track = mTrackMap.get(tid);
                if (track != null) {
                    // Match the track with its owner playlist queue, so tapping next/skip uses matching list
                    List<Track> ownerQueue = mTrackOwnerQueueMap.get(tid);
                    if (ownerQueue != null && !ownerQueue.isEmpty()) {
                        mCurrentQueue = ownerQueue;
                    }
                    // indexOf compares by identity; a track not found in the queue starts at index
                    // 0, so the following skip continues from the start of that queue.
                    mCurrentIndex = mCurrentQueue.indexOf(track);
                    if (mCurrentIndex < 0) mCurrentIndex = 0;
                    startTrackPlayback(track);
                }
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if ("ACTION_NOW_PLAYING".equals(action)) {
                if (mCurrentTrack != null) {
                    if (mExoPlayer != null && mExoPlayer.getPlaybackState() != Player.STATE_IDLE) {
                        mExoPlayer.play();
                    } else {
                        startTrackPlayback(mCurrentTrack);
                    }
                }
            }
        }

        @Override
        public void onPause() {
            if (mExoPlayer != null) {
                mExoPlayer.pause();
            }
        }

        @Override
        public void onSkipToNext() {
            skipTrack(1);
        }

        @Override
        public void onSkipToPrevious() {
            skipTrack(-1);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (id >= 0 && id < mCurrentQueue.size()) {
                mCurrentIndex = (int) id;
                startTrackPlayback(mCurrentQueue.get(mCurrentIndex));
            }
        }

        @Override
        public void onSeekTo(long pos) {
            if (mExoPlayer != null) {
                mExoPlayer.seekTo(pos);
                updatePlaybackState(mExoPlayer.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            if (mExoPlayer != null) {
                mExoPlayer.stop();
            }
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
            mMediaSession.setActive(false);
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mExoPlayer != null) {
            mExoPlayer.release();
            mExoPlayer = null;
        }
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        mExecutor.shutdown();
    }
}
