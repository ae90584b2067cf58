/*
 * Runs barcode decoding on the thread whose Looper this handler is bound to, taking work as
 * messages and posting the outcome to the handler of the MZXingManager. Message 201 carries a
 * camera frame and 202 an ARGB pixel array, each with width in arg1 and height in arg2; frames
 * report 205 with the text or 203 on failure, pixel arrays 206 or 204. Message 208 stops handling
 * and quits the looper.
 */
package com.aliyun.iot.aep.sdk.scan.manager;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.aliyun.iot.aep.sdk.scan.coreprocessor.DecodeCoreProcessor;
import com.aliyun.iot.aep.sdk.scan.coreprocessor.MDecodeHintType;

import java.util.Map;

final class DecodeHandler extends Handler{

    private static final String TAG = DecodeHandler.class.getSimpleName();
    private DecodeCoreProcessor mDecodeCoreProcessor;
    private final MZXingManager mzXingManager;
    /**
     * Cleared by the quit message so any messages still queued are ignored.
     */
    private boolean running = true;

    DecodeHandler(MZXingManager mzXingManager, Map<MDecodeHintType,Object> hints) {
        mDecodeCoreProcessor = new DecodeCoreProcessor(hints);
        this.mzXingManager = mzXingManager;
    }

    @Override
    public void handleMessage(Message message) {
        if (message == null || !running){
            return;
        }

        switch (message.what){
            case 201: // camera frame as a byte array
                decode((byte[])message.obj,message.arg1,message.arg2);
                break;
            case 202: // bitmap pixels as an int array
                decode((int[])message.obj,message.arg1,message.arg2);
                break;
            case 208: // quit
                running = false;
                // handleMessage runs on this handler's own thread, so myLooper is the looper being
                // quit.
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
    }


    private void decode(int[] pixelInt,int width, int height){

        long start = System.currentTimeMillis();
        Log.d(TAG,"decode: start decode" );
        String result = mDecodeCoreProcessor.decodeCode(pixelInt,new Rect(0,0,width,height));
        // The result is dropped when the manager has no handler.
        Handler handler = mzXingManager.getHandler();

        if (result != null){
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode in " + (end - start) + " ms");
            if (handler != null){
                Message.obtain(handler,206,result).sendToTarget();
            }
        } else {
            if (handler != null){
                Message.obtain(handler,204).sendToTarget();
            }
        }
    }


    private void decode(byte[] data,int width, int height){



        long start = System.currentTimeMillis();
        Log.d(TAG,"decode: start decode" );
        // A null framing rect makes the processor log and return null, so failure 203 is posted.
        Rect validArea = mzXingManager.getCameraManager().getFramingRectInPreview();
        String result = mDecodeCoreProcessor.decodeCode(data,width,height,validArea);
        Handler handler = mzXingManager.getHandler();

        if (result != null){
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode in " + (end - start) + " ms");
            if (handler != null){
                Message.obtain(handler,205,result).sendToTarget();
            }
        } else {
            if (handler != null){
                Message.obtain(handler,203).sendToTarget();
            }
        }

    }


}
