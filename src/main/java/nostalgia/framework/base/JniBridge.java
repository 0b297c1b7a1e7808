package nostalgia.framework.base;

/** The native libretro frontend (src/main/cpp) over the NES core. */
public class JniBridge {
    private static final JniBridge instance = new JniBridge();

    static {
        // Runs when the class is first used, before any native call. A missing library throws
        // UnsatisfiedLinkError there.
        System.loadLibrary("nostalgia");
    }

    private JniBridge() {
    }

    public static JniBridge getInstance() {
        return instance;
    }

    /** Its bios/ folder is the core's system dir and nvram/ the battery RAM's. */
    public native boolean setBaseDir(String path);

    public native boolean start();

    public native boolean loadGame(String path);

    public native void emulatorAVInfo(SystemAVInfo info);

    /** The picture goes into pixels as opaque ARGB, the interleaved stereo samples into audio. */
    public native void runFrame(int keys0, int keys1, int[] pixels, AudioBuffer audio);

    public native boolean saveRam();
}
