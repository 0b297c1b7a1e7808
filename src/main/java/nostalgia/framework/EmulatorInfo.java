/*
 * Describes what a core offers: its name, its default and available picture and sound profiles, a
 * keyboard profile, quality levels, controller features and the controller key ids mapped to
 * button masks.
 */
package nostalgia.framework;

import android.util.SparseIntArray;

import java.util.List;

public interface EmulatorInfo {
    String getName();

    GfxProfile getDefaultGfxProfile();

    SfxProfile getDefaultSfxProfile();

    List<GfxProfile> getAvailableGfxProfiles();

    List<SfxProfile> getAvailableSfxProfiles();

    KeyboardProfile getDefaultKeyboardProfile();

    int getNumQualityLevels();

    boolean hasTurbo();

    boolean hasZapper();

    boolean isMultiPlayerSupported();

    /** Controller key id to the core's button mask. */
    SparseIntArray getKeyMapping();
}
