/*
 * Feeds hand-built AResponse and AError objects straight into the sub-device online, offline and
 * upload reply listeners and records what each passes on to an ISubDeviceActionListener. Recorder
 * keeps every event as a string so reply can return only the newest one. Online and offline parse
 * the response data as JSON and succeed only on code 200, while upload succeeds on any reply.
 * Transport failures are passed on as the same AError object, and listeners built with a null
 * target do not throw.
 */
package com.aliyun.alink.linksdk.channel.gateway.subdevicechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.base.AResponse;
import com.aliyun.alink.linksdk.channel.core.base.IOnCallListener;
import com.aliyun.alink.linksdk.channel.gateway.api.subdevice.ISubDeviceActionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sub-device channel's reply listeners: a channel reply to onSuccess or onFailed. */
@RunWith(RobolectricTestRunner.class)
public class SubDeviceListenersTest {

    /** Records "success" or "failed code msg". */
    private static final class Recorder implements ISubDeviceActionListener {
        final List<String> events = new ArrayList<>();
        /**
         * The last AError passed in, kept for the assertSame identity check.
         */
        AError error;

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailed(AError error) {
            this.error = error;
            events.add("failed " + error.getCode() + " " + error.getMsg());
        }
    }

    /**
     * The first argument of onSuccess is null throughout; if the listener records no event,
     * get(-1) throws.
     */
    private static String reply(IOnCallListener listener, Recorder recorder, Object data) {
        AResponse response = new AResponse();
        response.data = data;
        listener.onSuccess(null, response);
        return recorder.events.get(recorder.events.size() - 1);
    }

    @Test
    public void onlineAndOfflineSucceedOnBodyCode200Only() {
        // The same three replies run against both the online and the offline listener.
        for (boolean online : new boolean[]{true, false}) {
            Recorder recorder = new Recorder();
            IOnCallListener listener = online ? new SubDeviceOnlineListener(null, recorder)
                    : new SubDeviceOfflineListener(null, recorder);
            assertEquals("success", reply(listener, recorder, "{\"code\":200}"));
            // The message is "code =520", not the body's "offline", so the body message is not
            // passed on.
            assertEquals("failed 520 code =520", reply(listener, recorder, "{\"code\":520,\"message\":\"offline\"}"));
            // Data that is not JSON gives code 0 and a message starting "reqSuccess, parse error".
            assertTrue(reply(listener, recorder, "not json").startsWith("failed 0 reqSuccess, parse error"));
        }
    }

    @Test
    public void uploadSucceedsOnAnyReply() {
        Recorder recorder = new Recorder();
        SubDeviceUploadListener listener = new SubDeviceUploadListener(null, recorder);
        // Even code 520 is reported as success by the upload listener.
        assertEquals("success", reply(listener, recorder, "{\"code\":520}"));
    }

    @Test
    public void transportFailuresPassThroughAndANullListenerIsSkipped() {
        AError error = new AError();
        error.setCode(4201);
        // i picks the online, offline and upload listener in turn.
        for (int i = 0; i < 3; i++) {
            Recorder recorder = new Recorder();
            IOnCallListener listener = Arrays.asList(new SubDeviceOnlineListener(null, recorder),
                    new SubDeviceOfflineListener(null, recorder), new SubDeviceUploadListener(null, recorder)).get(i);
            listener.onFailed(null, error);
            assertSame(error, recorder.error);
        }
        AResponse ok = new AResponse();
        ok.data = "{\"code\":500}";
        // These four calls pass if nothing is thrown; there is nothing to record with a null
        // listener.
        new SubDeviceOnlineListener(null, null).onSuccess(null, ok);
        new SubDeviceOfflineListener(null, null).onSuccess(null, ok);
        new SubDeviceUploadListener(null, null).onSuccess(null, ok);
        new SubDeviceOnlineListener(null, null).onFailed(null, error);
    }
}
