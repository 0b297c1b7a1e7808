/*
 * App entry screen that inherits all its emulator behaviour from NesEmulatorActivity unchanged.
 */
package com.evmevio.nes.crystalis;

import android.os.Bundle;

import com.evmevio.nes.NesEmulatorActivity;

public class MainActivity extends NesEmulatorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
