/*
 * A named sound setting: channel layout, sample encoding (only 16-bit PCM), buffer size and sample
 * rate.
 */
package nostalgia.framework;

public class SfxProfile {
    public String name;
    public boolean isStereo;
    public SoundEncoding encoding;
    /** In bytes. */
    public int bufferSize;
    public int rate;

    public enum SoundEncoding {
        PCM16
    }
}
