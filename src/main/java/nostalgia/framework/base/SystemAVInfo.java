/*
 * Bundles a geometry and a timing holder, each allocated at construction.
 */
package nostalgia.framework.base;

public class SystemAVInfo {
    public GameGeometry Geometry = new GameGeometry();
    public GameTiming Timing = new GameTiming();
}
