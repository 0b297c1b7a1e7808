package nostalgia.framework.ui.gamegallery;

import java.io.File;
import java.io.Serializable;

/** The game handed to the emulator screen: its ROM file. */
public class GameDescription implements Serializable {
    /**
     * Serializable, so it rides in the intent's "game" extra.
     */
    public final File file;

    public GameDescription(File file) {
        this.file = file;
    }
}
