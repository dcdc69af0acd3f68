/*
 * Starts a DispatchServer from stubs/server/data.xml and registers a 1.5 s duration for the cache
 * path with ShadowMediaPlayer. It then runs SoundPlayTask.doInBackground directly with a
 * play_sound_dialog request that fetches the file over HTTP from that server. The cached file must
 * match the served file's length, and playback must start. As the main looper advances past the
 * sound's end, the Handler must receive start, progress and finish messages. The server is stopped
 * in finally.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayTaskTest {
    @Test
    public void aServerSoundIsDownloadedCachedAndPlayedWithItsProgress() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        // The HTTP port used in the URL is read back from the server after it starts.
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            // The cache path is the external ringtones directory plus the file name passed as the
            // third argument.
            File cached = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), "ding.wav");
            // the device's player: a 1.5 s sound
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
            final ArrayList<String> shown = new ArrayList<>();
            Handler dialog = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each message is recorded as its MessageText and Param joined by a space, for
                    // example "start 1500".
                    shown.add(msg.getData().getString("MessageText") + " " + msg.getData().getInt("Param"));
                }
            };
            // as MainActivity runs the server's play_sound_dialog: url, file name, load = 1 (cache it)
            SoundPlayTask task = new SoundPlayTask(ctx, dialog);
            // Calling doInBackground directly finishes the download and starts playback before the
            // asserts run.
            task.doInBackground("play_sound_dialog", "http://127.0.0.1:" + server.httpPort() + "/files/ding.wav", "ding.wav", "1");

            // Equal lengths show that the whole served file was written to the cache.
            assertEquals(new File("stubs/server/files/ding.wav").length(), cached.length());
            assertTrue(task.player.isPlaying());
            // Advancing the looper clock 2500 ms moves past the 1500 ms sound, so the progress and
            // finish posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            // The start message carries the duration given to the shadow player, and progress
            // follows at 0 and 1000 ms.
            assertEquals("start 1500", shown.get(0));
            assertEquals("progress 0", shown.get(1));
            assertEquals("progress 1000", shown.get(2));
            // The last message is finish with Param 0, and by then the player has stopped.
            assertEquals("finish 0", shown.get(shown.size() - 1));
            assertFalse(task.player.isPlaying());
        } finally {
            server.stop();
        }
    }
}
