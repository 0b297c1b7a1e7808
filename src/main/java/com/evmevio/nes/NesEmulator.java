/*
 * Supplies the single JniEmulator that the activity drives, along with a fixed description of its
 * video, sound and input settings. Info builds one graphics profile and one sound profile from
 * BaseApplication.avInfo when the class loads. The auto-detect methods return those defaults for
 * every game. getKeyMapping turns controller key ids into joypad button bit masks. Info is created
 * during NesEmulator's own class initialization, so BaseApplication.avInfo must be filled in
 * before NesEmulator is first used.
 */
package com.evmevio.nes;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import nostalgia.framework.BaseApplication;
import nostalgia.framework.BasicEmulatorInfo;
import nostalgia.framework.EmulatorInfo;
import nostalgia.framework.GfxProfile;
import nostalgia.framework.KeyboardProfile;
import nostalgia.framework.SfxProfile;
import nostalgia.framework.base.JniEmulator;
import nostalgia.framework.ui.gamegallery.GameDescription;

public class NesEmulator extends JniEmulator {
    /**
     * Created lazily by getInstance and then shared, so every activity works with the same
     * emulator object.
     */
    private static NesEmulator instance;
    /**
     * Built while NesEmulator is initialized, which runs Info's static block and reads
     * BaseApplication.avInfo at that moment.
     */
    private static EmulatorInfo info = new Info();

    private NesEmulator() {
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards; the private
     * constructor stops other code from making more.
     */
    public static NesEmulator getInstance() {
        if (instance == null) {
            instance = new NesEmulator();
        }
        return instance;
    }

    /**
     * Libretro joypad button ids used as bit positions; getKeyMapping shifts 1 left by these to
     * build button masks.
     */
    private static int RETRO_DEVICE_ID_JOYPAD_L2 = 0xc;
    private static int RETRO_DEVICE_ID_JOYPAD_R2 = 0xd;
    private static int RETRO_DEVICE_ID_JOYPAD_L3 = 0xe;
    private static int RETRO_DEVICE_ID_JOYPAD_R3 = 0xf;
    private static int RETRO_DEVICE_ID_JOYPAD_A = 0x8;
    private static int RETRO_DEVICE_ID_JOYPAD_B = 0x0;
    private static int RETRO_DEVICE_ID_JOYPAD_X = 0x9;
    private static int RETRO_DEVICE_ID_JOYPAD_Y = 0x1;
    private static int RETRO_DEVICE_ID_JOYPAD_R = 0xb;
    private static int RETRO_DEVICE_ID_JOYPAD_L = 0xa;
    private static int RETRO_DEVICE_ID_JOYPAD_START = 0x3;
    private static int RETRO_DEVICE_ID_JOYPAD_SELECT = 0x2;
    private static int RETRO_DEVICE_ID_JOYPAD_UP = 0x4;
    private static int RETRO_DEVICE_ID_JOYPAD_DOWN = 0x5;
    private static int RETRO_DEVICE_ID_JOYPAD_LEFT = 0x6;
    private static int RETRO_DEVICE_ID_JOYPAD_RIGHT = 0x7;

    @Override
    public EmulatorInfo getInfo() {
        if (NesEmulator.info == null) NesEmulator.info = new Info();
        return NesEmulator.info;
    }

    @Override
    public GfxProfile autoDetectGfx(GameDescription romFile) {
        // Ignores the game description and returns the single default profile, so every game runs
        // with the same video settings.
        return getInfo().getDefaultGfxProfile();
    }

    @Override
    public SfxProfile autoDetectSfx(GameDescription romFile) {
        return getInfo().getDefaultSfxProfile();
    }

    private static class Info extends BasicEmulatorInfo {
        /**
         * Each list holds exactly one profile, added by the static block; the default getters read
         * index 0 and the available getters return these same lists.
         */
        static List<GfxProfile> profiles = new ArrayList<>();
        static List<SfxProfile> sfxProfiles = new ArrayList<>();

        static {
            GfxProfile p = new GfxProfile();
            // The cast truncates the core's frame rate, so 59.94 would become 59; width and height
            // come straight from the core's base geometry.
            p.fps = (int) BaseApplication.avInfo.Timing.FPS;
            p.name = "default";
            p.originalScreenWidth = BaseApplication.avInfo.Geometry.BaseWidth;
            p.originalScreenHeight = BaseApplication.avInfo.Geometry.BaseHeight;
            profiles.add(p);

            SfxProfile sfxProfile = new SfxProfile();
            sfxProfile.name = "default";
            sfxProfile.isStereo = true;
            // Sound is stereo 16-bit PCM at the core's sample rate, which is also truncated to an
            // int.
            sfxProfile.encoding = SfxProfile.SoundEncoding.PCM16;
            sfxProfile.bufferSize = 32768;
            sfxProfile.rate = (int) BaseApplication.avInfo.Timing.SampleRate;
            sfxProfiles.add(sfxProfile);
        }

        @Override
        public GfxProfile getDefaultGfxProfile() {
            return profiles.get(0);
        }

        @Override
        public SfxProfile getDefaultSfxProfile() {
            return sfxProfiles.get(0);
        }

        @Override
        public List<GfxProfile> getAvailableGfxProfiles() {
            return profiles;
        }

        @Override
        public List<SfxProfile> getAvailableSfxProfiles() {
            return sfxProfiles;
        }

        @Override
        public KeyboardProfile getDefaultKeyboardProfile() {
            return null;
        }

        @Override
        public int getNumQualityLevels() {
            return 0;
        }

        @Override
        public String getName() {
            return "atari";
        }

        @Override
        public boolean hasTurbo() {
            return true;
        }

        @Override
        public boolean hasZapper() {
            return false;
        }

        @Override
        public SparseIntArray getKeyMapping() {
            // Controller key ids mapped to libretro joypad button bits
            SparseIntArray map = new SparseIntArray();
            // Each key gets its own bit: key 0 gives 1 << 8 = 256 and key 1 gives 1 << 0 = 1, so
            // several held keys can be OR-ed into one mask without overlap.
            map.put(0, 1 << RETRO_DEVICE_ID_JOYPAD_A);
            map.put(1, 1 << RETRO_DEVICE_ID_JOYPAD_B);
            map.put(5, 1 << RETRO_DEVICE_ID_JOYPAD_SELECT);
            map.put(4, 1 << RETRO_DEVICE_ID_JOYPAD_START);
            map.put(6, 1 << RETRO_DEVICE_ID_JOYPAD_UP);
            map.put(7, 1 << RETRO_DEVICE_ID_JOYPAD_DOWN);
            map.put(8, 1 << RETRO_DEVICE_ID_JOYPAD_LEFT);
            map.put(9, 1 << RETRO_DEVICE_ID_JOYPAD_RIGHT);
            map.put(255, 1 << RETRO_DEVICE_ID_JOYPAD_X);
            map.put(256, 1 << RETRO_DEVICE_ID_JOYPAD_Y);
            return map;
        }

        @Override
        public boolean isMultiPlayerSupported() {
            return true;
        }
    }
}
