/*
 * Connects the generic emulator screen to the NES core by returning the shared NesEmulator
 * singleton; onCreate only calls the base class.
 */
package com.evmevio.nes;

import android.os.Bundle;

import nostalgia.framework.Emulator;
import nostalgia.framework.base.EmulatorActivity;

public class NesEmulatorActivity extends EmulatorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Emulator getEmulatorInstance() {
		return NesEmulator.getInstance();
	}

}
