/*
 * Runs the car video service's session as a car host would, against the media API routed to
 * loopback. Each test starts a session, taps rows to move through the screen stack and reads the
 * templates back. setUp starts the routing before launching MainActivity and switches the car mode
 * to video, so that startCarSession reaches the video service; tearDown closes the API server.
 * tap, top and showSurface do the host's part: resuming the new screen, asking for its template
 * and handing over a drawing surface. The player is read from the service's static sActivePlayer.
 */
package one.uplay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import one.uplay.stubs.MediaApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 19–21: the car video app's session, menus, search and player. */
@RunWith(RobolectricTestRunner.class)
public class CarVideoTest {
    /**
     * Clicks and search submissions need a done callback; the tests ignore what it receives.
     */
    private static final OnDoneCallback DONE = new OnDoneCallback() {
        @Override
        public void onSuccess(Bundleable response) {}

        @Override
        public void onFailure(Bundleable response) {}
    };
    private MediaApiStandIn api;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        api = ApiRouting.start();
        activity = App.launch().get();
        App.bridge(activity).setAndroidAutoMode("video");
        App.idle();
    }

    @After
    public void tearDown() throws Exception {
        api.close();
    }

    /**
     * Every item is cast to Row, so a list holding any other item type fails here with
     * ClassCastException.
     */
    private static List<Row> rows(ItemList list) {
        return list.getItems().stream().map(Row.class::cast).collect(Collectors.toList());
    }

    private static List<String> titles(ItemList list) {
        return rows(list).stream().map(r -> r.getTitle().toString()).collect(Collectors.toList());
    }

    private static ItemList list(Screen screen) {
        return ((ListTemplate) screen.onGetTemplate()).getSingleList();
    }

    /** Taps the row that starts with the text and returns the screen on top afterwards. */
    private static Screen tap(Screen screen, String title) throws Exception {
        for (Row row : rows(list(screen))) {
            // Matching is by prefix, so a tap can name a row by its leading emoji alone; the first
            // matching row wins.
            if (row.getTitle().toString().startsWith(title)) {
                row.getOnClickDelegate().sendClick(DONE);
                App.idle();
                // as the host does when it shows the screen
                new ScreenController(top()).moveToState(Lifecycle.State.RESUMED);
                top().onGetTemplate();
                return top();
            }
        }
        // The failure lists the titles that were on offer.
        throw new AssertionError("no row " + title + " in " + titles(list(screen)));
    }

    private static Screen top() {
        // carContext is set by App.startCarSession, so top only works after a session has started.
        return App.carContext.getCarService(TestScreenManager.class).getTop();
    }

    private static ExoPlayer player() throws Exception {
        // sActivePlayer is static, hence the null owner; it holds whichever player the video
        // service is running.
        return (ExoPlayer) App.field(null, UPlayCarVideoService.class, "sActivePlayer");
    }

    @Test
    public void mainScreenOffersFavouritesLiveTvAndContinueFromPhone() throws Exception {
        Screen main = App.startCarSession();
        // A fresh start shows four rows; the continue row appears only after the phone reports a
        // video.
        assertEquals(List.of("❤️ Meus Favoritos", "💾 Downloads Offline", "📺 TV ao Vivo", "🎬 YouTube & Clipes"), titles(list(main)));

        Screen favourites = tap(main, "❤️");
        // Favourites shows its item count in the template title.
        assertEquals("❤️ Meus Favoritos (15)", ((ListTemplate) favourites.onGetTemplate()).getTitle().toString());
        assertTrue(titles(list(favourites)).contains("🦇 Batman Begins"));
        assertEquals(6, titles(list(tap(main, "📺"))).size());

        // Reporting a video from the phone adds a fifth row, at index 4, to the same main screen
        // on its next template. Tapping that row opens the player screen.
        App.bridge(activity).notifyVideoPlaying("Duna", "https://app.streamhub.example/movie/demo/duna.mp4", 0);
        assertEquals("📱 Continuar do Celular", titles(list(main)).get(4));
        assertTrue(tap(main, "📱") instanceof UPlayCarVideoService.CarVideoPlayerScreen);
    }

    @Test
    public void offlineDownloadsAreListedAndPlayedThroughTheLocalServer() throws Exception {
        Screen main = App.startCarSession();
        // With no downloads, the list holds a single message row instead of being empty.
        assertEquals(List.of("Nenhum download offline encontrado"), titles(list(tap(main, "💾"))));

        File downloads = DownloadsTest.downloads(activity);
        downloads.mkdirs();
        // A file of 3 × 1024 × 1024 bytes is listed as 3 MB in the row text checked below.
        Files.write(new File(downloads, "f1.uplay").toPath(), new byte[3 * 1024 * 1024]);
        File mp4 = new File(downloads, "f3.mp4");
        // The mp4's bytes come through the routed https URL, so they are served by the API server
        // on loopback.
        Files.write(mp4.toPath(), App.readAll(new java.net.URL("https://app.streamhub.example/movie/demo/duna.mp4").openStream()));
        // The index names three downloads but no file is written for f2, and the screen lists only
        // f1 and f3.
        Files.write(new File(downloads, "downloads_index.json").toPath(),
                ("[{\"id\":\"f1\",\"title\":\"Filme Um\",\"fileName\":\"f1.uplay\"},{\"id\":\"f2\",\"title\":\"Sumiu\",\"fileName\":\"f2.uplay\"},"
                        + "{\"id\":\"f3\",\"title\":\"Filme Mp4\",\"fileName\":\"f3.mp4\"}]").getBytes("UTF-8"));
        Screen offline = tap(main, "💾");
        assertEquals(List.of("💾 Filme Um", "💾 Filme Mp4"), titles(list(offline)));
        assertEquals("💾 Baixado • 3 MB • 0ms buffer", rows(list(offline)).get(0).getTexts().get(0).toString());
        // A .uplay download plays through MainActivity's local server at /media/ plus its file
        // name, while the .mp4 below plays straight from its file URI.
        tap(offline, "💾 Filme Um");
        showSurface();
        assertEquals("http://127.0.0.1:" + MainActivity.getLocalServer().getPort() + "/media/f1.uplay",
                player().getCurrentMediaItem().localConfiguration.uri.toString());

        tap(offline, "💾 Filme Mp4"); // a plain mp4 plays from its file
        showSurface();
        // The clock advances while waiting, for what the player schedules ahead. The wait ends on
        // ready or on an error, and the error is then checked to be null.
        App.awaitWithClock(() -> player().getPlaybackState() == Player.STATE_READY || player().getPlayerError() != null, 10_000);
        assertEquals(null, player().getPlayerError());
        assertEquals(android.net.Uri.fromFile(mp4), player().getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void videoSearchListsMatchesOrSaysThereAreNone() throws Exception {
        Screen hub = tap(App.startCarSession(), "🎬");
        Screen category = tap(hub, "🚗");
        // The category list shows a row starting with ⏳ until its search results arrive.
        App.await(() -> !titles(list(category)).get(0).startsWith("⏳"), 10_000);
        assertEquals(List.of("▶️ Teste de pista do sedã"), titles(list(category)));
        // The category's request goes to the search endpoint with its fixed query form-encoded,
        // spaces as +.
        assertTrue(api.requests.contains("/api/youtube/search?q=acelerados+carros+teste+de+pista"));

        Screen search = tap(hub, "🔍");
        ((SearchTemplate) search.onGetTemplate()).getSearchCallbackDelegate().sendSearchSubmitted("Palco", DONE);
        // Submitting a search marks the template as loading until results arrive. Each result row
        // has the title, and its text holds the channel and the duration.
        App.await(() -> !((SearchTemplate) search.onGetTemplate()).isLoading(), 10_000);
        ItemList found = ((SearchTemplate) search.onGetTemplate()).getItemList();
        assertEquals(List.of("▶️ Rock nacional ao vivo no festival"), titles(found));
        assertEquals("Palco Brasil • 12:04", rows(found).get(0).getTexts().get(0).toString());

        ((SearchTemplate) search.onGetTemplate()).getSearchCallbackDelegate().sendSearchSubmitted("xyzzy", DONE);
        // A query with no matches gives one row that names the query.
        App.await(() -> !((SearchTemplate) search.onGetTemplate()).isLoading(), 10_000);
        assertEquals(List.of("Nenhum vídeo encontrado para: xyzzy"), titles(((SearchTemplate) search.onGetTemplate()).getItemList()));
    }

    /**
     * Hands the service's SurfaceCallback a surface of 800 × 480 pixels at 160 dpi, backed by a
     * SurfaceTexture.
     */
    private static SurfaceContainer showSurface() throws Exception {
        SurfaceCallback callback = App.carContext.getCarService(TestAppManager.class).getSurfaceCallback();
        SurfaceContainer surface = new SurfaceContainer(new Surface(new SurfaceTexture(false)), 800, 480, 160);
        callback.onSurfaceAvailable(surface);
        return surface;
    }

    /**
     * Finds an action in the player's navigation action strip by part of its title.
     */
    private static Action action(Screen player, String title) {
        for (Action action : ((NavigationTemplate) player.onGetTemplate()).getActionStrip().getActions()) {
            if (action.getTitle().toString().contains(title)) return action;
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void playerPlaysTheItemOnTheSurfaceWithItsControls() throws Exception {
        Screen favourites = tap(App.startCarSession(), "❤️");
        tap(favourites, "🏜️ Duna");
        showSurface();
        // back to the list without Exit (the player keeps running), then another film
        Screen playerScreen = tap(favourites, "🦇 Batman Begins");
        SurfaceContainer surface = showSurface();
        ExoPlayer player = player();
        // The active player must now hold the second film's URL.
        assertEquals("https://app.streamhub.example/movie/demo/demo/15607034.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());

        player.pause(); // e.g. the car took the audio focus
        // The button acts on the player's real state, not its label. With the player already
        // paused the click resumes it, and the strip still offers Pausar afterwards.
        action(playerScreen, "Pausar").getOnClickDelegate().sendClick(DONE);
        App.idle();
        assertTrue(player.getPlayWhenReady());
        action(playerScreen, "Pausar");

        // Skipping back from position 0 stays at 0.
        action(playerScreen, "-15s").getOnClickDelegate().sendClick(DONE);
        App.idle();
        assertEquals(0, player.getCurrentPosition());
        action(playerScreen, "+15s").getOnClickDelegate().sendClick(DONE);
        App.idle();
        long duration = player.getDuration();
        // ExoPlayer reports the end of a known duration one millisecond early.
        assertEquals(duration > 0 ? Math.min(15_000, duration) : 15_000, player.getCurrentPosition(), 1);

        // Destroying and recreating the surface keeps the same player at the same position.
        long kept = player.getCurrentPosition();
        App.carContext.getCarService(TestAppManager.class).getSurfaceCallback().onSurfaceDestroyed(surface);
        showSurface();
        assertSame(player, player());
        assertEquals(kept, player.getCurrentPosition(), 1);

        // Sair replaces the active player and removes the player screen from the top of the stack.
        action(playerScreen, "Sair").getOnClickDelegate().sendClick(DONE);
        App.idle();
        assertNotSame(player, player());
        assertNotSame(playerScreen, top());
    }
}
