/*
 * onCreate builds every buffer, the bitmap and the audio track once, from the profiles the
 * emulator picks for the game named in the intent. onResume and onPause start and stop a frame
 * task that posts itself again, and onDestroy releases the track. The frame task and the touch
 * listeners both run on the main thread, so a key change always lands between two frames and never
 * during one.
 */
package nostalgia.framework.base;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nostalgia.framework.Emulator;
import nostalgia.framework.GfxProfile;
import nostalgia.framework.R;
import nostalgia.framework.SfxProfile;
import nostalgia.framework.ui.gamegallery.GameDescription;

/**
 * Plays the loaded game: a frame every 1000 / fps ms on the main looper while resumed, its picture
 * on the screen and its sound in an AudioTrack, with the on-screen buttons as player 1's keys. The
 * battery RAM is saved on pause.
 */
public abstract class EmulatorActivity extends AppCompatActivity {
    /**
     * Bound to the main looper so the frame task can write to the bitmap and ImageView directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Emulator emulator;
    private GfxProfile gfx;
    /**
     * One ARGB int per pixel, width × height long, refilled by the core each frame.
     */
    private int[] pixels;
    private Bitmap bitmap;
    private ImageView screen;
    private AudioBuffer audio;
    /**
     * A direct buffer in native byte order, sfx.bufferSize bytes long; each frame's samples are
     * copied into it as shorts before the write.
     */
    private ByteBuffer audioBytes;
    private AudioTrack audioTrack;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            emulator.emulateFrame(pixels, audio);
            // The stride equals the width, so the whole array maps row by row onto the bitmap;
            // invalidate() is needed because the bitmap changed in place.
            bitmap.setPixels(pixels, 0, gfx.originalScreenWidth, 0, 0, gfx.originalScreenWidth,
                    gfx.originalScreenHeight);
            screen.invalidate();
            // clear() resets the position so the short view starts at byte 0; numSamples must not
            // exceed bufferSize / 2, the view's capacity in shorts.
            audioBytes.clear();
            audioBytes.asShortBuffer().put(audio.soundData, 0, audio.numSamples);
            // The length is in bytes, two per sample: 1600 samples give 3200 bytes. A non-blocking
            // write keeps the main thread from stalling, so samples the track cannot take are
            // dropped.
            audioTrack.write(audioBytes, audio.numSamples * Short.BYTES, AudioTrack.WRITE_NON_BLOCKING);
            // Integer division gives 16 ms at 60 fps. The delay starts only after this frame's own
            // work, so the real rate is somewhat below fps; an fps of 0 throws here.
            handler.postDelayed(this, 1000 / gfx.fps);
        }
    };

    public abstract Emulator getEmulatorInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emulator);
        emulator = getEmulatorInstance();
        GameDescription game = (GameDescription) getIntent().getSerializableExtra("game");
        gfx = emulator.autoDetectGfx(game);
        SfxProfile sfx = emulator.autoDetectSfx(game);

        // At 256 × 240 this is 61440 ints.
        pixels = new int[gfx.originalScreenWidth * gfx.originalScreenHeight];
        bitmap = Bitmap.createBitmap(gfx.originalScreenWidth, gfx.originalScreenHeight,
                Bitmap.Config.ARGB_8888);
        screen = findViewById(R.id.screen);
        screen.setImageBitmap(bitmap);

        // bufferSize is in bytes, so halving it gives the 16-bit sample count: 8192 bytes hold
        // 4096 samples.
        audio = new AudioBuffer(sfx.bufferSize / Short.BYTES);
        audioBytes = ByteBuffer.allocateDirect(sfx.bufferSize).order(ByteOrder.nativeOrder());
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sfx.rate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, sfx.bufferSize,
                AudioTrack.MODE_STREAM);

        // Each button's tag is the controller key id that it holds while pressed.
        ViewGroup buttons = findViewById(R.id.buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // Every child of the button group needs a String tag holding a decimal integer;
            // anything else throws here and onCreate fails.
            int key = Integer.parseInt((String) button.getTag());
            button.setOnTouchListener((view, event) -> {
                int action = event.getActionMasked();
                // Moves are ignored. CANCEL also releases the key, so a key is not left held when
                // the gesture is taken from the button.
                if (action == MotionEvent.ACTION_DOWN) {
                    // Port 0 is player 1; port 1 is never driven from this screen.
                    emulator.setKeyPressed(0, key, true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    emulator.setKeyPressed(0, key, false);
                }
                // Returning false lets the view's own touch handling run as well.
                return false;
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioTrack.play();
        // The first frame runs as soon as the looper gets to it, and each frame then posts the
        // next.
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the frame task would keep posting itself while the activity is paused.
        handler.removeCallbacks(frame);
        audioTrack.pause();
        // Runs each time the activity leaves the foreground, after the frame loop has stopped.
        emulator.saveRam();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has already stopped the frames, so no write reaches the released track.
        audioTrack.release();
    }
}
