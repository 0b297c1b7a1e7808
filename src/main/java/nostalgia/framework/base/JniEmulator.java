package nostalgia.framework.base;

import nostalgia.framework.Emulator;

/** Runs the game through JniBridge, with each port's held keys as the core's button masks. */
public abstract class JniEmulator implements Emulator {
    /**
     * One mask per port, so only ports 0 and 1 are valid.
     */
    private final int[] keys = new int[2];

    @Override
    public void setKeyPressed(int port, int key, boolean pressed) {
        int mask = getInfo().getKeyMapping().get(key);
        // OR sets the key's bits and AND-NOT clears them, while other keys stay held. For example,
        // 0x9 less mask 0x1 is 0x8.
        keys[port] = pressed ? keys[port] | mask : keys[port] & ~mask;
    }

    @Override
    public void emulateFrame(int[] pixels, AudioBuffer audio) {
        JniBridge.getInstance().runFrame(keys[0], keys[1], pixels, audio);
    }

    @Override
    public void saveRam() {
        JniBridge.getInstance().saveRam();
    }
}
