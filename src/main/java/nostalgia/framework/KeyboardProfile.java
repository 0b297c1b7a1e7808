/*
 * A keyboard profile type with no fields or methods of its own.
 */
package nostalgia.framework;

public class KeyboardProfile {
}
