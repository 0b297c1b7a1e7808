package nostalgia.framework;

import nostalgia.framework.base.AudioBuffer;
import nostalgia.framework.ui.gamegallery.GameDescription;

public interface Emulator {
    EmulatorInfo getInfo();

    /**
     * The two detected profiles size EmulatorActivity's pixel array, bitmap, audio buffers and
     * frame delay for this game.
     */
    GfxProfile autoDetectGfx(GameDescription game);

    SfxProfile autoDetectSfx(GameDescription game);

    /** Holds or lets go a controller key id of the player on the port. */
    void setKeyPressed(int port, int key, boolean pressed);

    /** Runs one frame with the keys held: its picture into pixels, its sound into audio. */
    void emulateFrame(int[] pixels, AudioBuffer audio);

    /** Writes the game's battery RAM to its file. */
    void saveRam();
}
