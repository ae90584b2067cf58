// The BLE area's @ actions: a stand-in BLE device sending a message by itself.
package cn.talnenor.example;

import cn.talnenor.feiyan.FYBreezeModule;

import standin.BleWorld;

/** Actions of the BLE area (see Runner.ACTIONS). */
public class BleActions {

    /** {@code @bleMessage mac hex}: the BLE device with that mac sends the bytes to the phone linked to it. */
    static void message(int line, String args) {
        String[] parts = args.trim().split("\\s+", 2);
        byte[] message = FYBreezeModule.stringToByteArray(parts[1]);
        if (message == null) {
            throw new IllegalArgumentException("not an even-length hex string: " + parts[1]);
        }
        if (!BleWorld.deviceMessage(parts[0], message)) {
            throw new IllegalStateException("no phone linked to BLE device " + parts[0]);
        }
    }
}
