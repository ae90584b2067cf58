// The things area's @ actions: the world's part of a panel job (a stand-in device raising an event).
package cn.talnenor.example;

import org.json.JSONObject;

import standin.ThingWorld;

/** Actions of the things area (see Runner.ACTIONS). */
public class ThingsActions {

    /** {@code @thingEvent iotId identifier {params}}: the stand-in device raises that event. */
    static void event(int line, String args) throws Exception {
        String[] parts = args.split("\\s+", 3);
        JSONObject params = parts.length > 2 ? new JSONObject(parts[2]) : new JSONObject();
        if (!ThingWorld.raiseEvent(parts[0], parts[1], params)) {
            throw new IllegalArgumentException("no event " + parts[1] + " on device " + parts[0]);
        }
    }
}
