/*
 * A named picture setting: the frame rate and screen size that the emulator screen uses for its
 * frame delay, pixel array and bitmap.
 */
package nostalgia.framework;

public class GfxProfile {
    public String name;
    public int fps;
    public int originalScreenWidth;
    public int originalScreenHeight;
}
