/*
 * Decodes a known QR code through DecodeCoreProcessor, the DecodeHandler message loop and
 * ScanManager's plugin dispatch. qr and argb draw the code with ZXing's writer as an ARGB array,
 * and frame places it in a white 640x480 luminance buffer shaped like a camera preview. Every
 * decode path therefore has the known answer TEXT and a blank input that must give null or a
 * failure reply. The handler test runs DecodeHandler on its own HandlerThread and collects replies
 * on the main looper, which waitFor idles. The plugin test registers prefix-matching plugins on
 * the ScanManager singleton and removes them in finally so later tests start empty.
 */
package com.aliyun.iot.aep.sdk.scan.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.aliyun.iot.aep.component.scan.IScanPlugin;
import com.aliyun.iot.aep.component.scan.ScanManager;
import com.aliyun.iot.aep.component.scan.ScanPluginBean;
import com.aliyun.iot.aep.sdk.scan.coreprocessor.DecodeCoreProcessor;
import com.aliyun.iot.aep.sdk.scan.coreprocessor.MBarcodeFormat;
import com.aliyun.iot.aep.sdk.scan.coreprocessor.MDecodeHintType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private static final String TEXT = "https://example.com/device?pk=a1LampPk&dn=lamp01";

    private static BitMatrix qr(int size) throws Exception {
        return new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, size, size);
    }

    /**
     * Row-major with index y*width+x; a set module becomes opaque black 0xFF000000, the rest
     * opaque white 0xFFFFFFFF.
     */
    private static int[] argb(BitMatrix m) {
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return px;
    }

    /** A 640x480 luminance frame, the QR at (170, 90) when withCode. */
    private static byte[] frame(boolean withCode) throws Exception {
        // One luminance byte per pixel, all 0xFF (white) until the code is drawn.
        byte[] y = new byte[640 * 480];
        Arrays.fill(y, (byte) 0xFF);
        if (withCode) {
            BitMatrix m = qr(300);
            for (int r = 0; r < 300; r++) {
                for (int c = 0; c < 300; c++) {
                    // Row 90+r, column 170+c: r=0, c=0 lands at 90*640+170 = 57770; the code
                    // covers columns 170 to 469 and rows 90 to 389.
                    y[(90 + r) * 640 + 170 + c] = m.get(c, r) ? 0 : (byte) 0xFF;
                }
            }
        }
        return y;
    }

    @Test
    public void decodeCameraFramePixelsFileAndBitmap() throws Exception {
        DecodeCoreProcessor processor = new DecodeCoreProcessor(null);
        // the frame is turned 90 degrees, so the area is given in a 480 wide, 640 high frame
        assertEquals(TEXT, processor.decodeCode(frame(true), 640, 480, new Rect(40, 120, 440, 520)));
        // A blank frame with the whole turned frame as the area gives null.
        assertNull(processor.decodeCode(frame(false), 640, 480, new Rect(0, 0, 480, 640)));
        // The pixel-array overload takes the area directly, with no turn.
        assertEquals(TEXT, processor.decodeCode(argb(qr(300)), new Rect(0, 0, 300, 300)));

        Bitmap bitmap = Bitmap.createBitmap(argb(qr(300)), 300, 300, Bitmap.Config.ARGB_8888);
        assertEquals(TEXT, processor.decodeCode(bitmap));
        // The path overload is fed a PNG written to the cache dir from the same bitmap.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(TEXT, processor.decodeCode(file.getPath()));
        // An empty path gives null.
        assertNull(processor.decodeCode(""));
    }

    @Test
    public void formatHintsReachZxing() throws Exception {
        Map<MDecodeHintType, Object> qrOnly = new HashMap<>();
        qrOnly.put(MDecodeHintType.POSSIBLE_FORMATS, EnumSet.of(MBarcodeFormat.QR_CODE));
        qrOnly.put(MDecodeHintType.TRY_HARDER, Boolean.TRUE);
        qrOnly.put(MDecodeHintType.CHARACTER_SET, "UTF-8");
        qrOnly.put(MDecodeHintType.PURE_BARCODE, Boolean.TRUE);
        assertEquals(TEXT, new DecodeCoreProcessor(qrOnly).decodeCode(argb(qr(300)), new Rect(0, 0, 300, 300)));

        Map<MDecodeHintType, Object> eanOnly = new HashMap<>();
        // POSSIBLE_FORMATS here is a List holding only EAN_13, so the QR code is not found and the
        // result is null.
        eanOnly.put(MDecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(MBarcodeFormat.EAN_13));
        assertNull(new DecodeCoreProcessor(eanOnly).decodeCode(argb(qr(300)), new Rect(0, 0, 300, 300)));
    }

    @Test
    public void decodeHandlerAnswersFramesAndPixelsAndQuits() throws Exception {
        final List<String> replies = new CopyOnWriteArrayList<>();
        Handler results = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each reply is recorded as its what code, followed by ":" and obj when obj is
                // set.
                replies.add(msg.what + (msg.obj == null ? "" : ":" + msg.obj));
            }
        };
        // The camera manager gets the same area used for the rotated frame in the first test.
        final MZXingManager manager = new MZXingManager(results, new CameraManager(new Rect(40, 120, 440, 520)));
        HandlerThread thread = new HandlerThread("decode");
        thread.start();
        final DecodeHandler[] decoder = new DecodeHandler[1];
        // Created on the decode thread, where its messages are handled; the array lets the lambda
        // hand it back.
        new Handler(thread.getLooper()).post(() -> decoder[0] = new DecodeHandler(manager, null));
        waitFor(() -> decoder[0] != null);

        // what 201 carries width 640 and height 480 in arg1 and arg2 with a frame; what 202
        // carries a 300x300 pixel array.
        Message.obtain(decoder[0], 201, 640, 480, frame(true)).sendToTarget();
        Message.obtain(decoder[0], 201, 640, 480, frame(false)).sendToTarget();
        Message.obtain(decoder[0], 202, 300, 300, argb(qr(300))).sendToTarget();
        // An all-zero pixel array holds no code.
        Message.obtain(decoder[0], 202, 300, 300, new int[300 * 300]).sendToTarget();
        waitFor(() -> replies.size() == 4);
        // Replies in send order: a decoded frame gives 205 with the text, a blank frame 203,
        // decoded pixels 206 with the text, blank pixels 204.
        assertEquals(Arrays.asList("205:" + TEXT, "203", "206:" + TEXT, "204"), replies);

        // what 208 ends the decode thread, which join then sees finish within 5 s.
        Message.obtain(decoder[0], 208).sendToTarget();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    static class Plugin implements IScanPlugin {
        final String prefix;
        final List<String> dealt;

        Plugin(String prefix, List<String> dealt) {
            this.prefix = prefix;
            this.dealt = dealt;
        }

        @Override
        public boolean executePlugin(Context context, String code) {
            return code.startsWith(prefix);
        }

        @Override
        public void dealCode(Context context, String code) {
            dealt.add(prefix + "<-" + code);
        }
    }

    @Test
    public void scanManagerTriesPluginsInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> dealt = new ArrayList<>();
        ScanManager manager = ScanManager.getInstance();
        manager.registerPlugin("wifi", new Plugin("WIFI:", dealt));
        manager.registerPlugin("http", new Plugin("http", dealt));
        manager.registerPlugin("https", new Plugin("https", dealt));
        try {
            // A null list tries every registered plugin; the wifi plugin accepts and deals the
            // code.
            assertTrue(manager.executePlugin(context, "WIFI:S:HomeNet;", null));
            // a one-name list tries that plugin only
            assertFalse(manager.executePlugin(context, "WIFI:S:HomeNet;", list(new ScanPluginBean("http", 1))));
            // a longer list is tried in its sorted order: https (1) before http (2)
            assertTrue(manager.executePlugin(context, "https://x", list(new ScanPluginBean("http", 2), new ScanPluginBean("https", 1))));
            // No plugin takes "tel:", so the result is false and nothing is dealt.
            assertFalse(manager.executePlugin(context, "tel:123", null));
            manager.unRegisterPlugin("wifi");
            // With wifi unregistered, no remaining plugin accepts the Wi-Fi code.
            assertFalse(manager.executePlugin(context, "WIFI:S:HomeNet;", null));
            assertEquals(Arrays.asList("WIFI:<-WIFI:S:HomeNet;", "https<-https://x"), dealt);
        } finally {
            manager.unRegisterPlugin("wifi");
            manager.unRegisterPlugin("http");
            manager.unRegisterPlugin("https");
        }
    }

    private static ArrayList<ScanPluginBean> list(ScanPluginBean... beans) {
        return new ArrayList<>(Arrays.asList(beans));
    }

    /**
     * Same bounded main-looper wait as in ConfigManagerJobsTest: about 5 s, with no failure on
     * timeout.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
