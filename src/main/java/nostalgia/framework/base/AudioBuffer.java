/*
 * Wraps a fixed-capacity short sample array whose size() reports capacity, not numSamples.
 */
package nostalgia.framework.base;

public class AudioBuffer {
    public int numSamples = 0;
    public short[] soundData = null;

    public AudioBuffer(int maxBufferSize) {
        soundData = new short[maxBufferSize];
    }

    public int size() {
        return soundData.length;
    }
}
