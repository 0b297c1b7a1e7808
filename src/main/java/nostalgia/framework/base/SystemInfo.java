/*
 * Mutable holder of a library's name, version, valid extensions and two flags.
 */
package nostalgia.framework.base;

public class SystemInfo {
    public String LibraryName;
    public String LibraryVersion;
    public String ValidExtensions;
    public boolean NeedFullPath;
    public boolean BlockExtract;
}
