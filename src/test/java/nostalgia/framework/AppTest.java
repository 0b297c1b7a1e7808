/*
 * Robolectric tests that drive the real native core through the app. The launcher copies the
 * bundled ROM into the ROM folder, loads it and sends an intent to the emulator screen, which the
 * tests then run with simulated touches and advanced looper time. The checks read the copied file,
 * the core's AV info, the intent's extras, the middle screen pixel, written audio samples and the
 * battery RAM file. Every test calls launch() first, which waits in real time for up to ten
 * seconds.
 */
package nostalgia.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evmevio.nes.NesEmulator;
import com.evmevio.nes.crystalis.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import nostalgia.framework.base.JniBridge;
import nostalgia.framework.ui.SplashActivity;
import nostalgia.framework.ui.gamegallery.GameDescription;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The colours this game is expected to show in the middle pixel: blue at start, red while key
     * 0 is held and white after key 4.
     */
    private static final int BLUE = 0xff155fd9, RED = 0xffb53120, WHITE = 0xffffffff;
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    /**
     * The path the launcher copies the asset to; getROMFolder() creates rom/ when asked for it.
     */
    private final File rom = new File(app.getROMFolder(), "game.nes");

    /** Starts the launcher and waits until its timer has finished it; the intent it started. */
    private static Intent launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls with real sleeps, up to 500 × 20 ms = 10 s; idle() then runs the main-looper work
        // queued in the meantime before the result is read.
        for (int i = 0; i < 500 && !splash.isFinishing(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // Null when the splash started nothing, which the unreadable-ROM test expects.
        return shadowOf(splash).getNextStartedActivity();
    }

    private byte[] romAsset() throws IOException {
        return app.getAssets().open("rom/game.nes").readAllBytes();
    }

    @Test
    public void launchCopiesTheRomLoadsItAndOpensTheEmulator() throws Exception {
        Intent intent = launch();

        assertArrayEquals(romAsset(), Files.readAllBytes(rom.toPath()));
        // The AV info is filled only once the game is loaded, so these checks also show that the
        // load succeeded.
        assertEquals(256, BaseApplication.avInfo.Geometry.BaseWidth);
        assertEquals(240, BaseApplication.avInfo.Geometry.BaseHeight);
        assertEquals(60, (int) BaseApplication.avInfo.Timing.FPS);
        assertEquals(48000, (int) BaseApplication.avInfo.Timing.SampleRate);
        assertEquals(app.getString(R.string.action_emulator), intent.getAction());
        // The action resolves through the manifest to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The ROM is passed as an absolute file, together with slot 0 and the fromGallery flag.
        assertEquals(rom.getAbsoluteFile(), ((GameDescription) intent.getSerializableExtra("game")).file);
        assertEquals(0, intent.getIntExtra("slot", -1));
        assertTrue(intent.getBooleanExtra("fromGallery", false));
    }

    @Test
    public void launchReplacesARomThatDiffersFromTheAsset() throws Exception {
        // A three-byte file stands in for an outdated copy, which launch must overwrite with the
        // asset's bytes.
        Files.write(rom.toPath(), new byte[]{1, 2, 3});
        launch();
        assertArrayEquals(romAsset(), Files.readAllBytes(rom.toPath()));
    }

    @Test
    public void launchWithAnUnreadableRomShowsTheToastAndOpensNothing() throws Exception {
        // A directory at the ROM path cannot be written or read as a file, so launch must start
        // nothing and show the load-failed toast.
        rom.mkdir();
        assertNull(launch());
        assertEquals(app.getString(R.string.act_emulator_load_game_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadGameRefusesAFileThatIsNoRom() throws Exception {
        launch();
        File junk = new File(app.getFilesDir(), "junk.nes");
        // A file of 100 zero bytes must be refused, and the real ROM must still load after that
        // refusal.
        Files.write(junk.toPath(), new byte[100]);
        assertFalse(JniBridge.getInstance().loadGame(junk.getPath()));
        assertTrue(JniBridge.getInstance().loadGame(rom.getPath()));
    }

    @Test
    public void emulatorProfilesComeFromTheCore() throws Exception {
        launch();
        // The default profiles carry the same figures as the core's AV info checked above.
        EmulatorInfo info = NesEmulator.getInstance().getInfo();
        assertEquals(60, info.getDefaultGfxProfile().fps);
        assertEquals(256, info.getDefaultGfxProfile().originalScreenWidth);
        assertEquals(240, info.getDefaultGfxProfile().originalScreenHeight);
        assertEquals(48000, info.getDefaultSfxProfile().rate);
    }

    @Test
    public void emulatorPlaysTheGameWithItsButtonsSoundAndBatteryRam() throws Exception {
        ActivityController<MainActivity> play = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // One second of looper time runs about 62 frames, since each frame is posted 16 ms after
        // the last one.
        assertEquals(BLUE, screenAfter(play, 1000));

        int[] loudest = {0};
        // Reads each written chunk as native-order 16-bit samples and keeps the peak absolute
        // value; remaining() > 1 skips a trailing odd byte.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            while (samples.remaining() > 1) loudest[0] = Math.max(loudest[0], Math.abs(samples.getShort()));
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        // Key 0 must turn the screen red, and a peak above 1000 shows that the core made sound
        // while the key was held.
        press(play, "0", MotionEvent.ACTION_DOWN);
        assertEquals(RED, screenAfter(play, 500));
        ShadowAudioTrack.removeAudioDataListener(listener);
        assertTrue(loudest[0] > 1000);
        // Released before the next press, so the two button masks are never held together.
        press(play, "0", MotionEvent.ACTION_UP);

        press(play, "4", MotionEvent.ACTION_DOWN);
        assertEquals(WHITE, screenAfter(play, 500));
        // CANCEL must release the key just as UP does.
        press(play, "4", MotionEvent.ACTION_CANCEL);
        play.pause();
        // Pausing saves the battery RAM, and the first byte of nvram/game.srm must then be 4.
        assertEquals(4, Files.readAllBytes(new File(app.getNVRAMFolder(), "game.srm").toPath())[0]);

        // A fresh launch and activity show white without any press, which the test reads as the
        // saved RAM being loaded back.
        play = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        assertEquals(WHITE, screenAfter(play, 500));
    }

    private static void press(ActivityController<MainActivity> play, String key, int action) {
        View button = play.get().getWindow().getDecorView().findViewWithTag(key);
        // Arguments: down time 0, event time 0, the action, x 1, y 1 and meta state 0.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** The middle pixel of the emulator screen after the given time of frames. */
    private static int screenAfter(ActivityController<MainActivity> play, long millis) {
        // Advances the paused main looper's clock, running every frame posted within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ImageView screen = play.get().findViewById(R.id.screen);
        // The centre of a 256 × 240 picture.
        return ((BitmapDrawable) screen.getDrawable()).getBitmap().getPixel(128, 120);
    }
}
