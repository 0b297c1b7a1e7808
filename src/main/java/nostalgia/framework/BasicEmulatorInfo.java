/*
 * An abstract base for EmulatorInfo that adds nothing and leaves every method to subclasses.
 */
package nostalgia.framework;

public abstract class BasicEmulatorInfo implements EmulatorInfo {
}
