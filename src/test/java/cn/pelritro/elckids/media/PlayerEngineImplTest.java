/*
 * Exercises the player engine singleton against Robolectric's simulated MediaPlayer. There,
 * registered media info sets the duration, the preparation delay and any scheduled errors, and
 * playback time follows the main looper clock. A recording listener collects callbacks as strings
 * in order. Each test ends with the engine's static teardown, so the next test gets a fresh
 * instance.
 */
package cn.pelritro.elckids.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerEngineImplTest {
    private static final String WORD = "/sdcard/elc/word.mp3";
    private final List<String> heard = new ArrayList<>();
    private PlayerEngineImpl player;

    @Before
    public void listen() {
        // 3000 ms long with a 100 ms preparation delay, so one idle(100) is enough to reach
        // playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WORD), new ShadowMediaPlayer.MediaInfo(3000, 100));
        player = PlayerEngineImpl.getInstance();
        player.setOnPlayerEngineListener(new PlayerEngineImpl.OnPlayerEngineListener() {
            @Override
            public void onUpdate(int currentPosition, int duration) {
                heard.add("update " + currentPosition + "/" + duration);
            }

            @Override
            public void onCompletion() {
                heard.add("completion");
            }

            @Override
            public void onError(int what, int extra) {
                heard.add("error " + what);
            }

            @Override
            public void onPrepared() {
                heard.add("prepared");
            }
        });
    }

    @After
    public void destroy() {
        PlayerEngineImpl.onDestroy();
    }

    private static void idle(long millis) {
        // Moves the main looper's virtual clock forward, which also advances simulated playback
        // and runs timed callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastHeard() {
        return heard.get(heard.size() - 1);
    }

    @Test
    public void playPauseSeekAndComplete() {
        player.play(WORD);
        idle(100);
        assertEquals(PlayerEngine.PLAYING, player.getState());
        assertEquals(3000, player.getDuration());
        assertTrue(heard.contains("prepared"));
        // Playback began at 100 ms, so 501 ms later the latest reported position is 501.
        idle(501);
        assertEquals("update 501/3000", lastHeard());

        player.pause();
        assertEquals(PlayerEngine.PAUSED, player.getState());
        int updates = heard.size();
        // A paused player must neither report updates nor move its position.
        idle(1000);
        assertEquals(updates, heard.size());
        assertEquals(501, player.mMediaPlayer.getCurrentPosition());

        player.start();
        player.seekTo(2000);
        idle(500);
        assertEquals(PlayerEngine.PLAYING, player.getState());
        assertEquals("update 2001/3000", lastHeard());
        // From position 2000 only 1000 ms of media remain. With 500 ms already idled, this second
        // of idling passes the end, so completion is heard last and the state is STOPPED.
        idle(1000);
        assertEquals("completion", lastHeard());
        assertEquals(PlayerEngine.STOPPED, player.getState());
    }

    @Test
    public void stopReleaseThenPlayAgainAndPlayAsset() throws IOException {
        player.play(WORD);
        idle(100);
        player.stop();
        assertEquals(PlayerEngine.STOPPED, player.getState());
        // After release, play must still work, so the engine has to set up a new media player.
        player.release();
        player.play(WORD);
        idle(100);
        assertEquals(PlayerEngine.PLAYING, player.getState());

        File file = File.createTempFile("word", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // Registered under the same descriptor, offset 0 and length 10 that the asset carries,
        // with an 800 ms duration and no preparation delay, hence idle(1).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), 0, 10), new ShadowMediaPlayer.MediaInfo(800, 0));
        player.playAssetFile(asset);
        idle(1);
        assertEquals(PlayerEngine.PLAYING, player.getState());
        assertEquals(800, player.getDuration());
    }

    @Test
    public void emptyPathIsIgnoredAndUnopenableSourceOrPlaybackErrorIsReported() {
        // An empty path produces no callback at all.
        player.play("");
        idle(200);
        assertTrue(heard.isEmpty());

        String missing = "/sdcard/elc/missing.mp3";
        // setDataSource on this path throws; that must reach the listener as error what 1, and
        // getDuration must read 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
        player.play(missing);
        idle(200);
        assertEquals("error 1", lastHeard());
        assertEquals(0, player.getDuration());

        String broken = "/sdcard/elc/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // Fails 700 ms into playback with what 1 and extra -1004, inside the 1000 ms idled below;
        // getDuration must again read 0 afterwards.
        info.scheduleErrorAtOffset(700, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        player.play(broken);
        idle(1000);
        assertEquals("error 1", lastHeard());
        assertEquals(0, player.getDuration());
    }
}
