package nostalgia.framework;

import android.app.Application;

import java.io.File;

import nostalgia.framework.base.SystemAVInfo;

/**
 * Holds the core's picture and timing, read once the game is loaded, and the app's folders under
 * the files dir, made when asked for.
 */
public class BaseApplication extends Application {
    public static SystemAVInfo avInfo = new SystemAVInfo();

    public File getROMFolder() {
        return folder("rom");
    }

    public File getBIOSFolder() {
        return folder("bios");
    }

    public File getSAMPLESFolder() {
        return folder("samples");
    }

    public File getNVRAMFolder() {
        return folder("nvram");
    }

    /**
     * Every folder getter goes through here, so the folder and any missing parents exist before
     * the path is handed out.
     */
    private File folder(String name) {
        File dir = new File(getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }
}
