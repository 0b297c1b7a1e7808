/*
 * Mutable holder pairing a frames-per-second value with an audio sample rate.
 */
package nostalgia.framework.base;

public class GameTiming {
    public double FPS;
    public double SampleRate;
}
