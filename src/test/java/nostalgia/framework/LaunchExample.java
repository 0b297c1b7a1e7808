/*
 * Resolves each activity from the manifest by its intent instead of naming a class, so it follows
 * whatever launcher and emulator screen the app declares. Native graphics mode lets the decor view
 * really draw into the bitmap, so the picture holds what the screen would show.
 */
package nostalgia.framework;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher as the host would, plays two seconds of the game and writes a
 * picture of the emulator screen to target/screen.png. Not part of mvn test; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {
    /**
     * Used to turn each intent into the activity class that the manifest maps it to.
     */
    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

    @Test
    public void run() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = start(main);
        // Runs the main looper on every pass as well as sleeping, for up to 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // When the splash started nothing, the run prints the latest toast and returns, so the
        // test still passes.
        if (next == null) {
            System.out.println("The launcher failed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Activity screen = start(next);
        // Two seconds of looper time run about 125 frames at 16 ms each.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        View view = screen.getWindow().getDecorView();
        // Uses the size the view got from setup; a width or height of 0 makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // A relative path resolves against the working directory, so target/ must already exist
        // there.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the emulator screen: " + file.getAbsolutePath());
    }

    /** Starts the activity that the intent resolves to through the manifest. */
    private Activity start(Intent intent) throws ClassNotFoundException {
        // resolveActivity returns null when nothing matches the intent, and the field access then
        // throws.
        String name = packages.resolveActivity(intent, 0).activityInfo.name;
        System.out.println("Started " + name);
        // asSubclass throws if the resolved class is not an Activity.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }
}
