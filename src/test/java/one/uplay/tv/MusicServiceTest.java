/*
 * Drives UPlayMediaService through a MediaBrowserCompat from App.connectMusic, first with only its
 * built-in catalog and then with MediaApiStandIn serving a live one. Browsing is checked as
 * "title|subtitle" lists per parent id. Playback is driven by calling the session's registered
 * callback directly. Results are read by reflection from the session's private fields (metadata,
 * queue and playback state) and from the service's ExoPlayer. connectSynced must run before tests
 * that need the live catalog, because it starts the API first and waits until the catalog has
 * arrived. tearDown closes the API only when a test started it.
 */
package one.uplay.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;
import java.util.stream.Collectors;

import one.uplay.stubs.MediaApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 17–18: UPlayMediaService, browsed and played as a car's media client does. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Stays null in tests that use only the built-in catalog, hence the null check in tearDown.
     */
    private MediaApiStandIn api;

    @After
    public void tearDown() {
        if (api != null) api.close();
    }

    private static List<String> titles(MediaBrowserCompat browser, String parentId) throws Exception {
        // Formats each child as "title|subtitle" so that a whole list can be compared with one
        // assertEquals.
        return App.children(browser, parentId).stream().map(i -> i.getDescription().getTitle() + "|" + i.getDescription().getSubtitle())
                .collect(Collectors.toList());
    }

    /** Robolectric's MediaController reaches no session, so the session's own state and callback are read. */
    private static Object sessionImpl() throws Exception {
        // Reads the service's private session and then its implementation object by reflection.
        MediaSessionCompat session = (MediaSessionCompat) App.field(App.musicService, UPlayMediaService.class, "mMediaSession");
        return App.field(session, MediaSessionCompat.class, "mImpl");
    }

    private static Object impl(String name) throws Exception {
        Object impl = sessionImpl();
        Class<?> type = impl.getClass();
        // Walks up from the implementation's runtime class until some class declares the field;
        // the field may sit in a superclass.
        while (true) {
            try {
                return App.field(impl, type, name);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    private static MediaSessionCompat.Callback controls() throws Exception {
        // Calling this callback directly gives the session the same commands a connected
        // controller would send.
        return (MediaSessionCompat.Callback) impl("mCallback");
    }

    private static String playing() throws Exception {
        return ((MediaMetadataCompat) impl("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private static String playerUri() throws Exception {
        ExoPlayer player = (ExoPlayer) App.field(App.musicService, UPlayMediaService.class, "mExoPlayer");
        // Null while nothing is loaded; otherwise the URI of the player's current item.
        return player.getCurrentMediaItem() == null ? null : player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private MediaBrowserCompat connectSynced() throws Exception {
        // The API is started before connecting so the service's sync can reach it; the built-in
        // trending list is empty, so two trending items show the live catalog has loaded.
        api = ApiRouting.start();
        MediaBrowserCompat browser = App.connectMusic();
        App.await(() -> App.children(browser, "uplay_cat_trending").size() == 2, 10_000);
        return browser;
    }

    @Test
    public void builtInCatalogIsBrowsable() throws Exception {
        MediaBrowserCompat browser = App.connectMusic();
        List<String> root = titles(browser, browser.getRoot());
        // The root holds 5 entries, the first being a now-playing shortcut with title and artist.
        assertEquals(5, root.size());
        assertEquals("🎧 Tocando Agora: Dias De Luta, Dias De Gloria|Charlie Brown Jr.", root.get(0));
        assertEquals(List.of("Rock Nacional - As Melhores e Mais Tocadas|15 músicas", "Retrô Anos 80|4 músicas",
                "Ana Carolina, Cássia Eller, Marisa Monte|3 músicas"), titles(browser, "uplay_cat_my_playlists"));
        assertEquals(10, titles(browser, "uplay_cat_genres").size());
        assertEquals(List.of(), titles(browser, "gen_sertanejo"));
        List<MediaBrowserCompat.MediaItem> retro = App.children(browser, "pl_pl_1792172087_84de8f");
        assertEquals("trk_Z9NYDgbKsBE", retro.get(0).getMediaId());
        assertTrue(retro.get(0).isPlayable());
        // An empty category and an unknown playlist id both return an empty list, not an error.
        assertEquals(List.of(), titles(browser, "uplay_cat_trending"));
        assertEquals(List.of(), titles(browser, "pl_nothing"));
    }

    @Test
    public void liveCatalogReplacesPlaylistsGenresAndTrending() throws Exception {
        MediaBrowserCompat browser = connectSynced();
        // The live catalog replaces the built-in playlists; the subtitle shows the track count.
        assertEquals(List.of("Estrada à Noite|3 músicas", "Manhã Leve|1 músicas"), titles(browser, "uplay_cat_my_playlists"));
        assertEquals(List.of("Destaques da Semana|1 músicas"), titles(browser, "uplay_cat_feat_playlists"));
        assertEquals(List.of("Porteira Aberta|Irmãos do Campo", "Viola na Varanda|Irmãos do Campo"), titles(browser, "gen_sertanejo"));
        assertEquals(List.of(), titles(browser, "gen_funk_trap"));
        assertEquals(List.of("Hit do Verão|MC Maré", "Refrão Grudento|Duo Aurora"), titles(browser, "uplay_cat_trending"));
        assertEquals(3, titles(browser, "pl_pl_estrada_1").size());
        assertEquals(15, titles(browser, "pl_pl_sp_1792985203_355e1b").size());
    }

    @Test
    public void playingATrackQueuesItsPlaylistAndWrapsAround() throws Exception {
        connectSynced();
        controls().onPlayFromMediaId("trk_est02", new Bundle());
        // Waits until the player has loaded the track's stream URL, which comes from a lookup made
        // after the choice.
        App.await(() -> "https://app.musicstream.example/api/music/media/est02.wav".equals(playerUri()), 10_000);
        assertEquals("Curva do Rio", playing());
        assertEquals("Banda Rota", ((MediaMetadataCompat) impl("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The queue holds the whole three-track playlist, not just the chosen track.
        assertEquals(3, ((List<?>) impl("mQueue")).size());
        // Album art arrives later than the text metadata, so the test waits for a 320×320 bitmap
        // and for the cover request.
        App.await(() -> {
            Bitmap art = ((MediaMetadataCompat) impl("mMetadata")).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            return art != null && art.getWidth() == 320 && art.getHeight() == 320 && api.requests.contains("/api/music/cover/est02.png");
        }, 10_000);

        // Jumping to queue item 1 gives a known position before skipping.
        controls().onSkipToQueueItem(1); // the clip may have ended meanwhile and moved on by itself
        // From item 1, next gives item 2; next again wraps to item 0; previous wraps back to item
        // 2; jumping to 0 returns to the first track.
        controls().onSkipToNext();
        assertEquals("Posto 24 Horas", playing());
        controls().onSkipToNext();
        assertEquals("Faróis Acesos", playing());
        controls().onSkipToPrevious();
        assertEquals("Posto 24 Horas", playing());
        controls().onSkipToQueueItem(0);
        assertEquals("Faróis Acesos", playing());

        // Seeking and stopping must show up at once in the session's playback state.
        controls().onSeekTo(1234);
        assertEquals(1234L, ((PlaybackStateCompat) impl("mPlaybackState")).getPosition());
        controls().onStop();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, ((PlaybackStateCompat) impl("mPlaybackState")).getState());
    }

    @Test
    public void catalogSyncAfterAChoiceKeepsThatQueue() throws Exception {
        connectSynced();
        controls().onPlayFromMediaId("trk_tre01", new Bundle());
        App.await(() -> playerUri() != null, 10_000);
        // Calls the private sync method again, as if the startup sync finished after the user
        // chose a track; App.idle lets its results apply.
        java.lang.reflect.Method sync = UPlayMediaService.class.getDeclaredMethod("fetchLiveCatalog");
        sync.setAccessible(true);
        sync.invoke(App.musicService); // as when the start's sync ends after the user chose
        App.idle();
        String before = playing();
        controls().onSkipToNext();
        // With a two-track trending queue, next must give the other track, whichever one is
        // playing now.
        assertEquals(before.equals("Hit do Verão") ? "Refrão Grudento" : "Hit do Verão", playing());
    }

    @Test
    public void unreachableTracksAreTriedOnceEachThenAutoplayStops() throws Exception {
        connectSynced();
        // With the API closed, every stream the player tries fails.
        api.close();
        // An array so that the anonymous listener can increase a count kept by the test.
        int[] errors = {0};
        ((ExoPlayer) App.field(App.musicService, UPlayMediaService.class, "mExoPlayer")).addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors[0]++;
            }
        });
        controls().onPlayFromMediaId("trk_tre01", new Bundle()); // trending: two tracks
        // One error per trending track, on the test's clock.
        App.awaitWithClock(() -> errors[0] == 2, 30_000);
        // Waiting 4 s more without a third error shows that failed tracks are not retried and
        // autoplay has stopped.
        long end = System.currentTimeMillis() + 4000;
        App.awaitWithClock(() -> System.currentTimeMillis() > end, 10_000);
        assertEquals(2, errors[0]);
    }

    @Test
    public void streamLookupEndingAfterTheServiceIsDestroyedIsDropped() throws Exception {
        connectSynced();
        controls().onPlayFromMediaId("trk_tre02", new Bundle());
        // The service is destroyed while the stream lookup is still pending; the test waits for
        // the cover request and then for the lookup's result to reach the main thread, and passes
        // if that causes no failure.
        App.musicService.onDestroy();
        App.await(() -> api.requests.contains("/api/music/cover/tre02.png"), 10_000);
        long end = System.currentTimeMillis() + 1000;
        App.await(() -> System.currentTimeMillis() > end, 5000); // the lookup's result reaches the main thread
    }

    @Test
    public void refusedStreamFallsBackToTheRedirectingUrl() throws Exception {
        connectSynced();
        controls().onPlayFromMediaId("now_playing_shortcut", new Bundle());
        App.await(() -> playerUri() != null, 10_000);
        // The player ends on the redirect=1 URL, and the plain stream lookup was requested first.
        assertEquals("https://app.musicstream.example/api/music/stream?id=EYpo0U5g2wk&redirect=1", playerUri());
        assertTrue(api.requests.contains("/api/music/stream?id=EYpo0U5g2wk"));
    }

    @Test
    public void notificationButtonsReachTheSession() throws Exception {
        connectSynced();
        controls().onPlayFromMediaId("trk_tre01", new Bundle());
        App.await(() -> shadowOf(App.musicService).getLastForegroundNotification() != null, 10_000);
        Notification shown = shadowOf(App.musicService).getLastForegroundNotification();
        assertEquals("Hit do Verão", shown.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification offers exactly three buttons, in this order.
        assertEquals(List.of("Anterior", "Pausar", "Próximo"), java.util.Arrays.stream(shown.actions).map(a -> a.title.toString()).collect(Collectors.toList()));
        // The button's broadcast goes to the manifest's MediaButtonReceiver; Robolectric's
        // MediaController cannot carry it further, so the session gets the intent as it would.
        android.content.Intent pressed = shadowOf(shown.actions[2].actionIntent).getSavedIntent();
        // The intent must resolve to the media button receiver declared in the manifest.
        assertEquals("androidx.media.session.MediaButtonReceiver", App.app().getPackageManager()
                .queryBroadcastReceivers(pressed, 0).get(0).activityInfo.name);
        // Reaches the framework session's wrapped callback through two private fields, so the
        // intent can be delivered as the receiver would deliver it.
        android.media.session.MediaSession framework = (android.media.session.MediaSession) impl("mSessionFwk");
        Object handler = App.field(framework, android.media.session.MediaSession.class, "mCallback");
        // Read just before pressing because an ended clip may already have moved to the next
        // track.
        String before = playing(); // a clip that ended has moved on by itself
        assertTrue(((android.media.session.MediaSession.Callback) App.field(handler, handler.getClass(), "mCallback")).onMediaButtonEvent(pressed));
        // Next from one trending track must land on the other.
        assertEquals(before.equals("Hit do Verão") ? "Refrão Grudento" : "Hit do Verão", playing());
    }
}
