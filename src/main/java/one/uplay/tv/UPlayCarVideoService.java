/*
 * Drives a car-screen video app built on the Android for Cars App Library, with Media3 ExoPlayer
 * for playback. A session registers a surface callback and opens a main menu. The menu pushes list
 * screens for fixed favorites, locally downloaded files, fixed live channels and remote video
 * searches. Every list row ends by pushing a player screen that plays one URL. The session
 * callback and the player screens share static fields holding the current car surface, one player
 * instance, the last played URL and a saved position, so playback can survive surface loss and
 * screen rebuilds.
 */
package one.uplay.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.validation.HostValidator;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry service the car host binds to; it only supplies the host validator and creates sessions,
 * while all screens are nested static classes that share the static state declared here.
 */
public class UPlayCarVideoService extends CarAppService {

    private static final String TAG = "uPlayCarVideo";
    /**
     * Latest surface container and its surface reported by the car host; written by both the
     * session callback and the player screen, and cleared on destruction only when the destroyed
     * surface is the one still stored.
     */
    public static SurfaceContainer sSurfaceContainer = null;
    public static Surface sCurrentSurface = null;

    /**
     * Accepts any car host that binds to the service, with no check of the host's package or
     * signature.
     */
    @Override
    public HostValidator createHostValidator() {
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @Override
    public Session onCreateSession() {
        // Each session installs a surface callback before returning the first screen, so a surface
        // that arrives before any player screen exists is still captured in the static fields.
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                try {
                    // The callback is registered inside a try block, so a host that refuses the
                    // surface service still gets the main menu.
                    AppManager appManager = getCarContext().getCarService(AppManager.class);
                    appManager.setSurfaceCallback(new androidx.car.app.SurfaceCallback() {
                        @Override
                        public void onSurfaceAvailable(SurfaceContainer surfaceContainer) {
                            sSurfaceContainer = surfaceContainer;
                            sCurrentSurface = surfaceContainer.getSurface();
                            Log.i(TAG, "Session onSurfaceAvailable: " + sCurrentSurface);
                            // Reattaches a running player to a new surface; isValid is checked
                            // because a surface handed over while the host is tearing it down can
                            // already be unusable.
                            if (sActivePlayer != null && sCurrentSurface != null && sCurrentSurface.isValid()) {
                                sActivePlayer.setVideoSurface(sCurrentSurface);
                            }
                        }

                        @Override
                        public void onSurfaceDestroyed(SurfaceContainer surfaceContainer) {
                            Log.i(TAG, "Session onSurfaceDestroyed");
                            // The stored surface is only cleared when it matches the destroyed
                            // one, so a newer surface that was already reported is not wiped out
                            // by a late destroy event.
                            if (sCurrentSurface == surfaceContainer.getSurface()) {
                                sCurrentSurface = null;
                                sSurfaceContainer = null;
                            }
                            // Detaches video output but keeps the player alive, so audio and
                            // position carry on until a new surface arrives.
                            if (sActivePlayer != null) {
                                sActivePlayer.clearVideoSurface();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error setting session surface callback", e);
                }
                // The main menu is always the root screen, whatever the intent contains.
                return new CarVideoMainScreen(getCarContext());
            }
        };
    }

    /**
     * Returns the fixed list of favorite catalog items.
     */
    private static List<FavItem> getThiagoFavorites() {
        // A new list is built on each call, so the favorites screen rebuilds all 15 fixed entries
        // every time its template is requested.
        List<FavItem> list = new ArrayList<>();
        list.add(new FavItem("🦇 Batman O Longo Dia das Bruxas – Parte 1", "Filme • Animação DC", "https://app.streamhub.example/movie/demo/demo/15609319.mp4"));
        list.add(new FavItem("🦇 Batman: O Longo Dia das Bruxas - Parte 2", "Filme • Animação DC", "https://app.streamhub.example/movie/demo/demo/15607043.mp4"));
        list.add(new FavItem("🦇 Batman Begins", "Filme • Christopher Nolan", "https://app.streamhub.example/movie/demo/demo/15607034.mp4"));
        list.add(new FavItem("🏜️ Duna: Parte 2", "Filme • Ficção Científica", "https://app.streamhub.example/movie/demo/demo/15615882.mp4"));
        list.add(new FavItem("🔥 A Boca do Diabo 4K", "Filme 4K • HDR", "https://app.streamhub.example/movie/demo/demo/15633535.mp4"));
        list.add(new FavItem("🌀 Avatar Aang: O Último Mestre do Ar 4K", "Filme 4K • Aventura", "https://app.streamhub.example/movie/demo/demo/15634924.mp4"));
        list.add(new FavItem("🏛️ Um Sonho de Liberdade", "Filme • Clássico IMDb #1", "https://app.streamhub.example/movie/demo/demo/15634927.mp4"));
        list.add(new FavItem("⏳ Silo (Temporada 1)", "Série • Episódio 1", "https://app.streamhub.example/series/demo/demo/15287836.mp4"));
        list.add(new FavItem("🔪 Dexter: Pecado Original", "Série • Episódio 1", "https://app.streamhub.example/series/demo/demo/15268477.mp4"));
        list.add(new FavItem("🩸 Dexter: Ressurreição", "Série • Episódio 1", "https://app.streamhub.example/series/demo/demo/15268487.mp4"));
        list.add(new FavItem("👻 American Horror Story", "Série • Episódio 1", "https://app.streamhub.example/series/demo/demo/15264438.mp4"));
        list.add(new FavItem("💀 A Maldição da Múmia 4K", "Filme 4K • Terror", "https://app.streamhub.example/movie/demo/demo/15631751.mp4"));
        list.add(new FavItem("🌌 Devoradores de Estrelas", "Filme • Ficção", "https://app.streamhub.example/movie/demo/demo/15634929.mp4"));
        list.add(new FavItem("🥁 Do Quilombo ao Baile", "Filme • Documentário", "https://app.streamhub.example/movie/demo/demo/15634875.mp4"));
        list.add(new FavItem("🎸 Iron Maiden: Burning Ambition", "Filme / Show • Heavy Metal", "https://app.streamhub.example/movie/demo/demo/15632224.mp4"));
        return list;
    }

    /**
     * Helper class representing a download on the local phone storage.
     */
    private static class OfflineItem {
        /**
         * Plain holder filled by the offline scan; details is the display line with size, and
         * playUrl is either a file URI or a loopback HTTP URL.
         */
        String title;
        String details;
        String playUrl;
    }

    /**
     * Scans downloads_index.json from the phone's external files dirs to load the downloaded files that still exist.
     */
    private static List<OfflineItem> loadOfflineDownloads(Context context) {
        // Items collected before any failure are kept, because the list is returned even when the
        // catch block runs.
        List<OfflineItem> offlineList = new ArrayList<>();
        try {
            // Android returns one app-specific directory per storage volume, and an entry can be
            // null when that volume is not mounted, which is why the loop skips nulls.
            java.io.File[] externalFilesDirs = context.getExternalFilesDirs(null);
            if (externalFilesDirs == null) return offlineList;

            // Every volume is scanned and its results appended, so downloads kept on internal
            // storage and on an SD card show up in one list.
            for (java.io.File baseDir : externalFilesDirs) {
                if (baseDir == null) continue;
                java.io.File downloadsDir = new java.io.File(baseDir, "downloads");
                java.io.File indexFile = new java.io.File(downloadsDir, "downloads_index.json");
                // A volume without an index file adds nothing; the index, not a listing of the
                // directory, decides which files are shown.
                if (indexFile.exists()) {
                    java.io.FileInputStream fis = new java.io.FileInputStream(indexFile);
                    // The whole index is read into one buffer sized to the file length, then
                    // decoded as UTF-8 before JSON parsing.
                    byte[] buffer = new byte[(int) indexFile.length()];
                    fis.read(buffer);
                    fis.close();
                    String indexJsonStr = new String(buffer, java.nio.charset.StandardCharsets.UTF_8);
                    // The index must be a top-level JSON array of objects; any other shape throws
                    // and ends the scan through the outer catch.
                    JSONArray indexArray = new JSONArray(indexJsonStr);

                    for (int i = 0; i < indexArray.length(); i++) {
                        JSONObject downloadObj = indexArray.getJSONObject(i);
                        String fileName = downloadObj.optString("fileName");
                        java.io.File dlFile = new java.io.File(downloadsDir, fileName);
                        // Index entries whose file has been deleted are skipped, so the list
                        // reflects what is still on disk.
                        if (dlFile.exists()) {
                            OfflineItem oi = new OfflineItem();
                            // When the entry has no title, the file name is used as the row title.
                            oi.title = downloadObj.optString("title", fileName);
                            long sizeBytes = dlFile.length();
                            String sizeStr;
                            // Sizes strictly above 1 GiB use one decimal in GB, e.g. 1610612736
                            // bytes gives 1.5 GB; anything else is whole MB, so 524288000 bytes
                            // gives 500 MB and exactly 1073741824 bytes gives 1024 MB.
                            if (sizeBytes > 1073741824L) {
                                sizeStr = String.format(java.util.Locale.US, "%.1f GB", sizeBytes / 1_073_741_824.0);
                            } else {
                                sizeStr = String.format(java.util.Locale.US, "%.0f MB", sizeBytes / 1_048_576.0);
                            }
                            oi.details = "💾 Baixado • " + sizeStr + " • 0ms buffer";

                            // MP4 files are played straight from disk with a file URI.
                            if (fileName.endsWith(".mp4")) {
                                oi.playUrl = "file://" + dlFile.getAbsolutePath();
                            } else {
                                MainActivity.LocalMediaServer server = MainActivity.getLocalServer();
                                if (server != null && server.getPort() > 0) {
                                    oi.playUrl = "http://127.0.0.1:" + server.getPort() + "/media/" + android.net.Uri.encode(fileName);
                                } else {
                                    oi.playUrl = "file://" + dlFile.getAbsolutePath();
                                }
                            }
                            offlineList.add(oi);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao carregar downloads offline", e);
        }
        return offlineList;
    }

    /**
     * Immutable favorite entry; streamUrl is passed unchanged to the player screen.
     */
    private static class FavItem {
        final String title;
        final String subtitle;
        final String streamUrl;

        FavItem(String t, String s, String u) {
            title = t;
            subtitle = s;
            streamUrl = u;
        }
    }

    // ─────────────────────────────────────────────────────────
    // Busca no YouTube (Voz / Teclado)
    // ─────────────────────────────────────────────────────────
    public static class CarYouTubeSearchScreen extends Screen {
        /**
         * The last submitted query, kept so a rebuilt template shows it again as the initial
         * search text.
         */
        private String mQuery = "";
        private List<YTVideoItem> mResults = new ArrayList<>();
        /**
         * True while a request is in flight; onGetTemplate shows the loading state instead of the
         * result list while it is set.
         */
        private boolean mSearching = false;

        public CarYouTubeSearchScreen(CarContext carContext) {
            super(carContext);
        }

        /**
         * Runs a remote search for the submitted text on a worker thread and hands the parsed
         * results back to the main thread, where the screen is redrawn.
         */
        private void executeSearch(String query) {
            // Null or blank input does nothing, leaving the previous query and results on screen.
            if (query == null || query.trim().isEmpty()) return;
            mQuery = query.trim();
            mSearching = true;
            // Invalidating before the thread starts makes the host redraw with the loading
            // indicator at once.
            invalidate();

            new Thread(() -> {
                try {
                    // The trimmed query is form-encoded, e.g. rock nacional becomes rock+nacional
                    // in the q parameter.
                    String encoded = java.net.URLEncoder.encode(mQuery, "UTF-8");
                    java.net.URL url = new java.net.URL("https://app.streamhub.example/api/youtube/search?q=" + encoded);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    // Connect and read are each capped at 12 seconds; a timeout throws and is
                    // handled by the catch below.
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    conn.setRequestProperty("User-Agent", "uPlayCarApp/2.7");

                    StringBuilder sb = new StringBuilder();
                    // Response lines are joined without separators, which keeps a JSON body intact
                    // while dropping its newlines.
                    try (java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)
                    )) {
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                    } finally {
                        // The connection is closed in finally, so it is released even when reading
                        // fails.
                        conn.disconnect();
                    }

                    // The body must be a JSON array of video objects; any other shape throws and
                    // counts as a failed search.
                    JSONArray arr = new JSONArray(sb.toString());
                    List<YTVideoItem> mapped = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        YTVideoItem item = new YTVideoItem();
                        // optString yields an empty string for missing keys, so every field is
                        // non-null and the duration check in onGetTemplate cannot hit null.
                        item.id = o.optString("id");
                        item.title = o.optString("title");
                        item.channel = o.optString("channel");
                        item.duration = o.optString("duration");
                        mapped.add(item);
                    }

                    // Screen state and invalidate must be touched on the main thread, so the
                    // mapped list is handed over through a main-looper handler.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mResults = mapped;
                        mSearching = false;
                        invalidate();
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Erro na busca de vídeos", e);
                    // On failure only the loading flag is cleared; results from a previous search
                    // stay in place.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mSearching = false;
                        invalidate();
                    });
                }
            }).start();
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            // Only submitted text starts a request; changes while typing are ignored.
            SearchTemplate.Builder searchTemplateBuilder = new SearchTemplate.Builder(new SearchTemplate.SearchCallback() {
                @Override
                public void onSearchTextChanged(@NonNull String searchText) {
                    // Suggestion updates can be handled here
                }

                @Override
                public void onSearchSubmitted(@NonNull String searchText) {
                    executeSearch(searchText);
                }
            });

            searchTemplateBuilder.setHeaderAction(Action.BACK);
            searchTemplateBuilder.setShowKeyboardByDefault(true);
            // Keeps the submitted query in the search box across the rebuilds triggered by
            // invalidate.
            searchTemplateBuilder.setInitialSearchText(mQuery);

            if (mSearching) {
                searchTemplateBuilder.setLoading(true);
            } else {
                ItemList.Builder listBuilder = new ItemList.Builder();
                // The not-found row appears only after a query has been submitted; before any
                // search the result list is empty.
                if (mResults.isEmpty() && !mQuery.isEmpty()) {
                    listBuilder.addItem(new Row.Builder()
                            .setTitle("Nenhum vídeo encontrado para: " + mQuery)
                            .addText("Tente buscar com outras palavras.")
                            .build());
                } else {
                    // Falls back to 12 rows when the host's list content limit cannot be read.
                    int limit = 12;
                    try {
                        limit = getCarContext().getCarService(ConstraintManager.class)
                                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
                    } catch (Exception ignored) {}
                    // Rows beyond the host limit are dropped, e.g. 20 results with a limit of 12
                    // show only the first 12.
                    int count = Math.min(mResults.size(), limit);
                    for (int i = 0; i < count; i++) {
                        YTVideoItem item = mResults.get(i);
                        // The duration is appended only when present, e.g. channel X with duration
                        // 3:45 reads X • 3:45, and without duration just X.
                        String desc = item.channel + (item.duration.isEmpty() ? "" : (" • " + item.duration));
                        listBuilder.addItem(new Row.Builder()
                                .setTitle("▶️ " + item.title)
                                .addText(desc)
                                .setOnClickListener(() -> {
                                    // The playable URL is built from the video id on the same
                                    // server, then opened in the shared player screen.
                                    String rawUrl = "https://app.streamhub.example/api/youtube/stream/" + item.id + ".mp4";
                                    getScreenManager().push(new CarVideoPlayerScreen(getCarContext(), item.title, rawUrl));
                                })
                                .build());
                    }
                }
                searchTemplateBuilder.setItemList(listBuilder.build());
            }
            return searchTemplateBuilder.build();
        }
    }

    // ─────────────────────────────────────────────────────────
    // Lista de Vídeos de uma Categoria (YouTube)
    // ─────────────────────────────────────────────────────────
    public static class CarYouTubeListScreen extends Screen {
        /**
         * Starts empty with the loading flag set, so the first template shows the loading row
         * until the fetch completes.
         */
        private List<YTVideoItem> mVideos = new ArrayList<>();
        private boolean mLoading = true;
        private final String mCategoryTitle;
        private final String mQuery;

        /**
         * The fetch starts from the constructor, so each push of this screen issues one request
         * for its fixed query.
         */
        public CarYouTubeListScreen(CarContext carContext, String categoryTitle, String query) {
            super(carContext);
            mCategoryTitle = categoryTitle;
            mQuery = query;
            fetchVideos();
        }

        /**
         * Same request and parsing as the search screen, but run once for the fixed query given at
         * construction.
         */
        private void fetchVideos() {
            new Thread(() -> {
                try {
                    String encoded = java.net.URLEncoder.encode(mQuery, "UTF-8");
                    java.net.URL url = new java.net.URL("https://app.streamhub.example/api/youtube/search?q=" + encoded);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    conn.setRequestProperty("User-Agent", "uPlayCarApp/2.7");

                    StringBuilder sb = new StringBuilder();
                    try (java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)
                    )) {
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                    } finally {
                        conn.disconnect();
                    }

                    JSONArray arr = new JSONArray(sb.toString());
                    List<YTVideoItem> mapped = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        YTVideoItem item = new YTVideoItem();
                        item.id = o.optString("id");
                        item.title = o.optString("title");
                        item.channel = o.optString("channel");
                        item.duration = o.optString("duration");
                        mapped.add(item);
                    }

                    // Results are published on the main thread, then the screen is redrawn.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mVideos = mapped;
                        mLoading = false;
                        invalidate();
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Erro buscando vídeos do YouTube", e);
                    // A failed fetch just ends loading, which renders the not-found row because
                    // the list is still empty.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mLoading = false;
                        invalidate();
                    });
                }
            }).start();
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            ItemList.Builder listBuilder = new ItemList.Builder();
            // Three states in order: loading, loaded with no videos, and loaded with videos cut to
            // the host limit.
            if (mLoading) {
                listBuilder.addItem(new Row.Builder()
                        .setTitle("⏳ Carregando vídeos...")
                        .addText("Consultando YouTube ao vivo...")
                        .build());
            } else if (mVideos.isEmpty()) {
                listBuilder.addItem(new Row.Builder()
                        .setTitle("Nenhum vídeo encontrado")
                        .addText("Tente outra pesquisa ou categoria.")
                        .build());
            } else {
                // Falls back to 12 rows when the host's list content limit cannot be read.
                int limit = 12;
                try {
                    limit = getCarContext().getCarService(ConstraintManager.class)
                            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
                } catch (Exception ignored) {}
                int count = Math.min(mVideos.size(), limit);
                for (int i = 0; i < count; i++) {
                    YTVideoItem item = mVideos.get(i);
                    String desc = item.channel + (item.duration.isEmpty() ? "" : (" • " + item.duration));
                    listBuilder.addItem(new Row.Builder()
                            .setTitle("▶️ " + item.title)
                            .addText(desc)
                            .setOnClickListener(() -> {
                                // Tapping a row opens the player on the server's stream URL for
                                // that video id.
                                String rawUrl = "https://app.streamhub.example/api/youtube/stream/" + item.id + ".mp4";
                                getScreenManager().push(new CarVideoPlayerScreen(getCarContext(), item.title, rawUrl));
                            })
                            .build());
                }
            }

            // The header back action pops to the category hub.
            return new ListTemplate.Builder()
                    .setTitle(mCategoryTitle)
                    .setSingleList(listBuilder.build())
                    .setHeaderAction(Action.BACK)
                    .build();
        }
    }

    // ─────────────────────────────────────────────────────────
    // Hub Principal do YouTube no Carro
    // ─────────────────────────────────────────────────────────
    public static class CarYouTubeScreen extends Screen {
        /**
         * Static hub with one row for free-text search and four rows that each open a list screen
         * with a preset category title and query.
         */
        public CarYouTubeScreen(CarContext carContext) {
            super(carContext);
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            ItemList.Builder listBuilder = new ItemList.Builder();

            // Opção: Busca de Voz/Teclado
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🔍 Digitar ou Falar Pesquisa")
                    .addText("Pesquise qualquer vídeo, banda ou podcast do YouTube")
                    .setOnClickListener(() -> getScreenManager().push(new CarYouTubeSearchScreen(getCarContext())))
                    .build());

            // Opção 1: Rock Nacional & Shows
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🎸 Rock Nacional & Shows")
                    .addText("Legião Urbana, Capital Inicial, Titãs, CPM 22")
                    .setOnClickListener(() -> getScreenManager().push(new CarYouTubeListScreen(getCarContext(), "Rock Nacional", "rock nacional grandes sucessos clipes")))
                    .build());

            // Opção 2: Vídeos em Alta
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🔥 Vídeos em Alta")
                    .addText("Os vídeos e clipes mais assistidos do momento")
                    .setOnClickListener(() -> getScreenManager().push(new CarYouTubeListScreen(getCarContext(), "Vídeos em Alta", "musicas em alta brasil 2026")))
                    .build());

            // Opção 3: Podcasts
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🎙️ Podcasts & Entrevistas")
                    .addText("Cortes e episódios: Flow, Podpah, Ironberg")
                    .setOnClickListener(() -> getScreenManager().push(new CarYouTubeListScreen(getCarContext(), "Podcasts", "podcast cortes melhores momentos")))
                    .build());

            // Opção 4: Carros & Automotivo
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🚗 Carros & Automotivo")
                    .addText("Acelerados, AutoSuper, avaliações e testes de pista")
                    .setOnClickListener(() -> getScreenManager().push(new CarYouTubeListScreen(getCarContext(), "Automotivo", "acelerados carros teste de pista")))
                    .build());

            // The back header action returns to the main menu.
            return new ListTemplate.Builder()
                    .setTitle("🎬 YouTube no Carro")
                    .setSingleList(listBuilder.build())
                    .setHeaderAction(Action.BACK)
                    .build();
        }
    }

    /**
     * Search result fields as read from the server JSON; every field is an empty string when the
     * key is missing.
     */
    private static class YTVideoItem {
        String id;
        String title;
        String channel;
        String duration;
    }

    // ─────────────────────────────────────────────────────────
    // Canais de TV ao Vivo
    // ─────────────────────────────────────────────────────────
    public static class CarLiveTVScreen extends Screen {

        /**
         * Fixed list of live stream rows; each row opens the player on a transport-stream URL.
         */
        public CarLiveTVScreen(CarContext carContext) {
            super(carContext);
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            ItemList.Builder listBuilder = new ItemList.Builder();

            // Canal 1
            listBuilder.addItem(new Row.Builder()
                    .setTitle("📺 Globo SP HD")
                    .addText("Sinal Oficial ao vivo • Variedades e Notícias")
                    .setOnClickListener(() -> playVideo("Globo SP HD", "https://app.streamhub.example/auto-live/globo.ts"))
                    .build());

            // Canal 2
            listBuilder.addItem(new Row.Builder()
                    .setTitle("⚽ SporTV 1 HD")
                    .addText("Sinal Oficial ao vivo • Futebol e Campeonatos")
                    .setOnClickListener(() -> playVideo("SporTV 1 HD", "https://app.streamhub.example/auto-live/sportv.ts"))
                    .build());

            // Canal 3
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🏆 ESPN Brasil HD")
                    .addText("Sinal Oficial ao vivo • Ligas europeias e esportes")
                    .setOnClickListener(() -> playVideo("ESPN Brasil", "https://app.streamhub.example/auto-live/espn.ts"))
                    .build());

            // Canal 4
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🗞️ CNN Brasil HD")
                    .addText("Sinal Oficial ao vivo • Jornalismo 24 horas")
                    .setOnClickListener(() -> playVideo("CNN Brasil", "https://app.streamhub.example/auto-live/cnn.ts"))
                    .build());

            // Canal 5
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🎬 Telecine Action HD")
                    .addText("Sinal Oficial ao vivo • Cinema e filmes de ação")
                    .setOnClickListener(() -> playVideo("Telecine Action", "https://app.streamhub.example/auto-live/telecine.ts"))
                    .build());

            // Canal 6
            listBuilder.addItem(new Row.Builder()
                    .setTitle("⚽ Premiere 1 HD")
                    .addText("Sinal Oficial ao vivo • Jogos exclusivos Brasileirão")
                    .setOnClickListener(() -> playVideo("Premiere 1 HD", "https://app.streamhub.example/auto-live/premiere.ts"))
                    .build());

            // All six rows are added without checking the host list limit.
            return new ListTemplate.Builder()
                    .setTitle("📺 Canais de TV ao Vivo")
                    .setSingleList(listBuilder.build())
                    .setHeaderAction(Action.BACK)
                    .build();
        }

        /**
         * Pushes a new player screen for the chosen channel; the player constructor releases any
         * player left over from a different URL.
         */
        private void playVideo(String title, String url) {
            getScreenManager().push(new CarVideoPlayerScreen(getCarContext(), title, url));
        }
    }

    // ─────────────────────────────────────────────────────────
    // Downloads Offline (Carregados dinamicamente)
    // ─────────────────────────────────────────────────────────
    public static class CarOfflineScreen extends Screen {

        /**
         * Lists downloaded files found by the offline scan and opens the player on a chosen file.
         */
        public CarOfflineScreen(CarContext carContext) {
            super(carContext);
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            ItemList.Builder listBuilder = new ItemList.Builder();
            // The disk scan runs on every template build, on the calling thread, so the list
            // reflects the files currently present.
            List<OfflineItem> downloads = loadOfflineDownloads(getCarContext());

            // An empty scan, whether from missing files or a failed read, shows a single hint row
            // without a click action.
            if (downloads.isEmpty()) {
                listBuilder.addItem(new Row.Builder()
                        .setTitle("Nenhum download offline encontrado")
                        .addText("Baixe filmes ou séries no app do celular para assistir sem internet!")
                        .build());
            } else {
                // Falls back to 12 rows when the host's list content limit cannot be read.
                int limit = 12;
                try {
                    limit = getCarContext().getCarService(androidx.car.app.constraints.ConstraintManager.class)
                            .getContentLimit(androidx.car.app.constraints.ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
                } catch (Exception ignored) {}
                int count = Math.min(downloads.size(), limit);
                for (int i = 0; i < count; i++) {
                    OfflineItem item = downloads.get(i);
                    listBuilder.addItem(new Row.Builder()
                            .setTitle("💾 " + item.title)
                            .addText(item.details)
                            .setOnClickListener(() -> {
                                // Passes the file URI or loopback URL built by the scan; the
                                // player turns file URIs back into file paths.
                                getScreenManager().push(new CarVideoPlayerScreen(getCarContext(), item.title, item.playUrl));
                            })
                            .build());
                }
            }

            return new ListTemplate.Builder()
                    .setTitle("💾 Downloads Offline")
                    .setSingleList(listBuilder.build())
                    .setHeaderAction(Action.BACK)
                    .build();
        }
    }

    // ─────────────────────────────────────────────────────────
    // Favoritos
    // ─────────────────────────────────────────────────────────
    public static class CarFavoritesScreen extends Screen {

        /**
         * Shows the fixed favorites, capped at the host's list limit.
         */
        public CarFavoritesScreen(CarContext carContext) {
            super(carContext);
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            ItemList.Builder listBuilder = new ItemList.Builder();
            List<FavItem> favs = getThiagoFavorites();

            // Falls back to 12 rows when the host's list content limit cannot be read.
            int carLimit = 12;
            try {
                carLimit = getCarContext().getCarService(androidx.car.app.constraints.ConstraintManager.class)
                        .getContentLimit(androidx.car.app.constraints.ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
            } catch (Exception ignored) {}
            // With 15 favorites and a host limit of 12, only the first 12 rows appear.
            int count = Math.min(favs.size(), carLimit);

            for (int i = 0; i < count; i++) {
                FavItem fav = favs.get(i);
                listBuilder.addItem(new Row.Builder()
                        .setTitle(fav.title)
                        .addText(fav.subtitle)
                        .setOnClickListener(() -> {
                            getScreenManager().push(new CarVideoPlayerScreen(getCarContext(), fav.title, fav.streamUrl));
                        })
                        .build());
            }

            // The title counts every favorite, so it can show 15 while fewer rows fit on screen.
            return new ListTemplate.Builder()
                    .setTitle("❤️ Meus Favoritos (" + favs.size() + ")")
                    .setSingleList(listBuilder.build())
                    .setHeaderAction(Action.BACK)
                    .build();
        }
    }

    // ─────────────────────────────────────────────────────────
    // Visualizador de Vídeo (ExoPlayer)
    // ─────────────────────────────────────────────────────────
    private static ExoPlayer sActivePlayer = null;

    /**
     * Plays one URL on the car's surface through the single static player, handling surface
     * arrival and loss itself and drawing playback controls in an action strip.
     */
    public static class CarVideoPlayerScreen extends Screen implements androidx.car.app.SurfaceCallback {

        /**
         * Title and URL for this screen; the URL is compared with the static last URL to decide
         * whether the running player can be reused.
         */
        private final String mTitle;
        private final String mVideoUrl;
        /**
         * Desired play state, kept apart from the player so a newly built player starts paused or
         * playing to match the user's last choice on this screen.
         */
        private boolean mIsPlaying = true; // Inicia reproduzindo
        /**
         * Shared by all player screens, so position survives rebuilding the player; it is zeroed
         * when a different URL is opened or the exit action runs.
         */
        private static long sSavedPosition = 0;
        /**
         * URL of the media the static player belongs to; null after the exit action, so the next
         * screen always starts fresh.
         */
        private static String sLastPlayingUrl = null;
        /**
         * Surface this screen last bound to the player, used to skip redundant setup when the
         * template is rebuilt.
         */
        private Surface mAttachedSurface = null;

        /**
         * Opening the same URL again keeps the saved position and the running player; a different
         * URL resets the position and releases the old player.
         */
        public CarVideoPlayerScreen(CarContext carContext, String title, String url) {
            super(carContext);
            mTitle = title;
            mVideoUrl = url;

            // Limpa a memória de posicionamento salvo se iniciarmos de forma explícita um filme NOVO
            if (sLastPlayingUrl == null || !sLastPlayingUrl.equals(url)) {
                sSavedPosition = 0;
                sLastPlayingUrl = url;
                if (sActivePlayer != null) { sActivePlayer.release(); sActivePlayer = null; } // ainda retém o vídeo anterior
            }
        }

        /**
         * Binds the shared player to a surface, reusing the running player for the same URL when
         * possible and otherwise building a new one that resumes at the saved position.
         */
        @SuppressLint("UnsafeOptInUsageError")
        private void startPlayback(Surface surface) {
            // Invalid or missing surfaces are skipped; playback starts later from
            // onSurfaceAvailable.
            if (surface == null || !surface.isValid()) {
                Log.w(TAG, "startPlayback ignorado: Surface nulo ou invalido");
                return;
            }

            // Se já está tocando na Surface ativa
            if (sActivePlayer != null && mAttachedSurface == surface) {
                // onGetTemplate calls this on every redraw, such as after play or pause, so an
                // already bound surface must return here instead of rebuilding the player.
                return;
            }

            mAttachedSurface = surface;

            // Reutiliza o player ativo se ele é do mesmo link que o usuário clicou
            if (sActivePlayer != null && mVideoUrl.equals(sLastPlayingUrl)) {
                // Reuse path: only the output surface is swapped, so buffered media and position
                // are kept; on failure it falls through to rebuilding.
                try {
                    sActivePlayer.setVideoSurface(surface);
                    sActivePlayer.setVideoScalingMode(androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    // Resumes only when this screen wants playback, so a paused video stays paused
                    // after the surface returns.
                    if (mIsPlaying && !sActivePlayer.isPlaying()) {
                        sActivePlayer.play();
                    }
                    Log.i(TAG, "Surface religada com sucesso ao player ativo na posicao " + sActivePlayer.getCurrentPosition() + "ms");
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "Falha ao reaproveitar player ativo na nova surface, recriando...", e);
                }
            }

            // Libera o player antigo antes de criar um novo
            if (sActivePlayer != null) {
                // Any old player is released before building another, keeping a single player
                // alive; a positive position is saved first so the new player can resume.
                try {
                    long pos = sActivePlayer.getCurrentPosition();
                    // Zero is not saved, so an old player that never advanced cannot overwrite a
                    // position stored earlier.
                    if (pos > 0) {
                        sSavedPosition = pos;
                    }
                    sActivePlayer.stop();
                    sActivePlayer.clearVideoSurface();
                    sActivePlayer.release();
                } catch (Exception ignored) {}
                sActivePlayer = null;
            }

            // Any failure while building or preparing is logged and leaves the screen without
            // playback rather than crashing the session.
            try {
                // 1. Transporte HTTP com redirecionamentos entre protocolos e timeouts de 25s (arquivos locais pelo DefaultDataSource)
                DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true)
                        .setUserAgent("Mozilla/5.0 (Linux; Android 14; uPlayCarVideo)")
                        .setConnectTimeoutMs(25000)
                        .setReadTimeoutMs(25000);

                // DefaultDataSource serves file and content URIs itself and sends HTTP and HTTPS
                // through the configured HTTP factory, so local files and remote streams share one
                // pipeline.
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(getCarContext())
                        .setDataSourceFactory(new DefaultDataSource.Factory(getCarContext(), httpDataSourceFactory));

                // The new player is stored in the static field before setup, so the session
                // callback and the controls can reach it.
                sActivePlayer = new ExoPlayer.Builder(getCarContext())
                        .setMediaSourceFactory(mediaSourceFactory)
                        .build();

                // 2. Configura o áudio como mídia de filme, com controle de foco de áudio
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build();
                // Passing true lets the player request and give up audio focus itself, pausing or
                // ducking when other audio takes over.
                sActivePlayer.setAudioAttributes(audioAttributes, true);

                // 3. Escala o vídeo para caber inteiro na tela do carro
                sActivePlayer.setVideoScalingMode(androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                // The listener only logs events; errors do not change the screen or retry.
                sActivePlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        Log.e(TAG, "ExoPlayer Error playing " + mVideoUrl + ": " + error.getMessage(), error);
                    }
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        Log.i(TAG, "ExoPlayer state: " + state);
                    }
                    @Override
                    public void onRenderedFirstFrame() {
                        Log.i(TAG, ">>> PRIMEIRO FRAME RENDERIZADO NO PAINEL DO CARRO! Título: " + mTitle);
                    }
                    @Override
                    public void onVideoSizeChanged(@NonNull androidx.media3.common.VideoSize videoSize) {
                        Log.i(TAG, "onVideoSizeChanged: " + videoSize.width + "x" + videoSize.height + " (ratio=" + videoSize.pixelWidthHeightRatio + ")");
                        // Scaling mode is applied again whenever the video size changes, keeping
                        // the whole frame fitted on the car display.
                        if (sActivePlayer != null) {
                            sActivePlayer.setVideoScalingMode(androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        }
                    }
                });

                // Vincula a tela (Surface) quando pronta
                sActivePlayer.setVideoSurface(surface);

                Uri uri;
                if (mVideoUrl.startsWith("/") || mVideoUrl.startsWith("file://")) {
                    uri = Uri.fromFile(new java.io.File(mVideoUrl.replace("file://", "")));
                } else {
                    uri = Uri.parse(mVideoUrl);
                }

                // A single media item replaces whatever the new player would hold.
                sActivePlayer.setMediaItem(MediaItem.fromUri(uri));

                // Seeking before prepare makes loading start at the saved position instead of at
                // zero.
                if (sSavedPosition > 0) {
                    Log.i(TAG, "Restaurando reprodução a partir de " + sSavedPosition + "ms");
                    sActivePlayer.seekTo(sSavedPosition);
                }

                // Prepare begins loading; play then starts output as soon as enough data is
                // buffered.
                sActivePlayer.prepare();
                if (mIsPlaying) {
                    sActivePlayer.play();
                } else {
                    sActivePlayer.pause();
                }

                Log.i(TAG, "ExoPlayer iniciado com sucesso: " + mTitle + " (" + mVideoUrl + ")");
            } catch (Exception e) {
                Log.e(TAG, "Falha ao inicializar player", e);
            }
        }

        /**
         * Saves the position, then releases the shared player so no player remains; the bound
         * surface is forgotten as well.
         */
        private void stopPlayback() {
            if (sActivePlayer != null) {
                try {
                    long pos = sActivePlayer.getCurrentPosition();
                    if (pos > 0) {
                        sSavedPosition = pos;
                    }
                    // The surface is detached before stop and release, so no frame is drawn to it
                    // during teardown.
                    sActivePlayer.clearVideoSurface();
                    sActivePlayer.stop();
                    sActivePlayer.release();
                } catch (Exception ignored) {}
                sActivePlayer = null;
            }
            mAttachedSurface = null;
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            // Registers this screen as the surface callback on every build, so surface events
            // drive this screen's player handling while it is shown.
            try {
                AppManager appManager = getCarContext().getCarService(AppManager.class);
                appManager.setSurfaceCallback(this);
            } catch (Exception e) {
                // Ignora falha ao registrar o callback de surface
            }

            // Se a superfície já está pronta no sCurrentSurface (quando volta para esta tela)
            if (sCurrentSurface != null && sCurrentSurface.isValid()) {
                // When a surface already exists, for example after returning to this screen,
                // playback starts at once instead of waiting for a new surface event.
                startPlayback(sCurrentSurface);
            }

            // 1. Ação de Play/Pause
            Action playPauseAction = new Action.Builder()
                    .setTitle(mIsPlaying ? "⏸️ Pausar" : "▶️ Play")
                    .setOnClickListener(() -> {
                        // Toggles by actual player state, saving the position when pausing; with
                        // no player the tap does nothing.
                        if (sActivePlayer != null) {
                            if (sActivePlayer.isPlaying()) {
                                sSavedPosition = sActivePlayer.getCurrentPosition();
                                sActivePlayer.pause();
                                mIsPlaying = false;
                            } else {
                                sActivePlayer.play();
                                mIsPlaying = true;
                            }
                            // Redraws so the button label follows mIsPlaying; the redraw's
                            // startPlayback call returns early because the surface is already
                            // bound.
                            invalidate();
                        }
                    })
                    .build();

            // 2. Botão de Seek Anterior (-15s)
            Action rewindAction = new Action.Builder()
                    .setTitle("⏪ -15s")
                    .setOnClickListener(() -> {
                        if (sActivePlayer != null) {
                            // Steps back 15 seconds but not below zero, e.g. at 10000 ms it seeks
                            // to 0.
                            long pos = Math.max(0, sActivePlayer.getCurrentPosition() - 15000);
                            sActivePlayer.seekTo(pos);
                            sSavedPosition = pos;
                        }
                    })
                    .build();

            // 3. Botão de Seek Avançar (+15s)
            Action forwardAction = new Action.Builder()
                    .setTitle("⏩ +15s")
                    .setOnClickListener(() -> {
                        if (sActivePlayer != null) {
                            // Steps forward 15 seconds, capped at a known duration, e.g. 95000 ms
                            // with duration 100000 ms seeks to 100000; when duration is not
                            // positive, such as unknown for a live stream, no cap is applied.
                            long pos = sActivePlayer.getCurrentPosition() + 15000;
                            long duration = sActivePlayer.getDuration();
                            if (duration > 0 && pos > duration) {
                                pos = duration;
                            }
                            sActivePlayer.seekTo(pos);
                            sSavedPosition = pos;
                        }
                    })
                    .build();

            // 4. Ação de Exit / Voltar
            Action exitAction = new Action.Builder()
                    .setTitle("⬅️ Sair")
                    .setOnClickListener(() -> {
                        // Releases the player, then clears the saved position and last URL so the
                        // next player screen starts from zero, and pops back to the previous list.
                        stopPlayback();
                        // Must come after stopPlayback, which would otherwise store the current
                        // position again.
                        sSavedPosition = 0;
                        sLastPlayingUrl = null;
                        getScreenManager().pop();
                    })
                    .build();

            // Actions appear in this order: exit, play or pause, rewind, forward.
            ActionStrip actionStrip = new ActionStrip.Builder()
                    .addAction(exitAction)
                    .addAction(playPauseAction)
                    .addAction(rewindAction)
                    .addAction(forwardAction)
                    .build();

            // A navigation template lets the app draw to the car surface, so the video fills the
            // screen behind the action strip.
            return new NavigationTemplate.Builder()
                    .setActionStrip(actionStrip)
                    .build();
        }

        // ── Callbacks de Surface ──
        @Override
        public void onSurfaceAvailable(@NonNull SurfaceContainer surfaceContainer) {
            // Stores the new surface for later screens and starts or reattaches playback on it.
            sSurfaceContainer = surfaceContainer;
            sCurrentSurface = surfaceContainer.getSurface();
            Log.i(TAG, "PlayerScreen onSurfaceAvailable: " + sCurrentSurface);
            startPlayback(sCurrentSurface);
        }

        @Override
        public void onSurfaceDestroyed(@NonNull SurfaceContainer surfaceContainer) {
            Log.i(TAG, "PlayerScreen onSurfaceDestroyed");
            // Video output is detached but the player is kept, with its position saved, so
            // playback resumes when a new surface arrives.
            if (sActivePlayer != null) {
                try {
                    long pos = sActivePlayer.getCurrentPosition();
                    if (pos > 0) {
                        sSavedPosition = pos;
                    }
                    sActivePlayer.clearVideoSurface();
                } catch (Exception ignored) {}
            }
            // Only the destroyed surface is forgotten; a newer surface already stored is left
            // alone.
            if (sCurrentSurface == surfaceContainer.getSurface()) {
                sCurrentSurface = null;
                sSurfaceContainer = null;
            }
            // Clearing this ensures the next startPlayback binds the new surface instead of
            // returning early.
            mAttachedSurface = null;
        }
    }

    /**
     * Root menu that pushes the favorites, offline, live channel and video hub screens, plus a
     * resume row when the phone app has saved a last video.
     */
    public static class CarVideoMainScreen extends Screen {

        public CarVideoMainScreen(CarContext carContext) {
            super(carContext);
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            // The four fixed rows are always added; the resume row is optional and comes last.
            ItemList.Builder listBuilder = new ItemList.Builder();

            // Opção 1: Meus Favoritos
            listBuilder.addItem(new Row.Builder()
                    .setTitle("❤️ Meus Favoritos")
                    .addText("28 filmes e séries da sua conta (Batman, Duna 2, Silo)")
                    .setOnClickListener(() -> {
                        getScreenManager().push(new CarFavoritesScreen(getCarContext()));
                    })
                    .build());

            // Opção 2: Downloads Offline
            listBuilder.addItem(new Row.Builder()
                    .setTitle("💾 Downloads Offline")
                    .addText("Mídias salvas no celular • 0ms buffer • Sem internet")
                    .setOnClickListener(() -> {
                        getScreenManager().push(new CarOfflineScreen(getCarContext()));
                    })
                    .build());

            // Opção 3: TV ao Vivo
            listBuilder.addItem(new Row.Builder()
                    .setTitle("📺 TV ao Vivo")
                    .addText("Globo SP, SporTV, ESPN, CNN, Telecine, Premiere (Sinal Oficial)")
                    .setOnClickListener(() -> {
                        getScreenManager().push(new CarLiveTVScreen(getCarContext()));
                    })
                    .build());

            // Opção 4: YouTube & Clipes
            listBuilder.addItem(new Row.Builder()
                    .setTitle("🎬 YouTube & Clipes")
                    .addText("Pesquisa, Músicas em Alta, Shows e Podcasts no painel")
                    .setOnClickListener(() -> {
                        getScreenManager().push(new CarYouTubeScreen(getCarContext()));
                    })
                    .build());

            // Opção 5: Se tiver carregado um vídeo do celular
            try {
                // Reads the last title and URL written to these shared preferences by the phone
                // side of the app.
                android.content.SharedPreferences prefs = getCarContext().getSharedPreferences("uplay_prefs", android.content.Context.MODE_PRIVATE);
                String lastVideoTitle = prefs.getString("last_video_title", null);
                String lastVideoUrl = prefs.getString("last_video_url", null);
                // The resume row appears only when both values exist and the URL is non-empty; a
                // failed read just leaves it out.
                if (lastVideoTitle != null && lastVideoUrl != null && !lastVideoUrl.isEmpty()) {
                    listBuilder.addItem(new Row.Builder()
                            .setTitle("📱 Continuar do Celular")
                            .addText(lastVideoTitle)
                            .setOnClickListener(() -> {
                                getScreenManager().push(new CarVideoPlayerScreen(getCarContext(), lastVideoTitle, lastVideoUrl));
                            })
                            .build());
                }
            } catch (Exception ignored) {}

            // The app icon header marks this as the root screen, where no back action applies.
            return new ListTemplate.Builder()
                    .setTitle("uPlay Vídeo • Fermata Edition")
                    .setSingleList(listBuilder.build())
                    .setHeaderAction(Action.APP_ICON)
                    .build();
        }
    }
}
