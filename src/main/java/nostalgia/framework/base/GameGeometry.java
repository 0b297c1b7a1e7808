/*
 * Mutable holder for base and maximum dimensions and an aspect ratio.
 */
package nostalgia.framework.base;

public class GameGeometry {
    public int BaseWidth;
    public int BaseHeight;
    public int MaxWidth;
    public int MaxHeight;
    public float AspectRatio;
}
