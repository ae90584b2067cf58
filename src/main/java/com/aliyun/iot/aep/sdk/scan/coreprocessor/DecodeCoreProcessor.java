/*
 * Decodes barcodes with a ZXing MultiFormatReader from three kinds of input: a camera luminance
 * frame as bytes, ARGB pixels as ints, or a Bitmap or image file that is first turned into ARGB
 * pixels. The constructor translates the caller's MDecodeHintType map into ZXing DecodeHintType
 * hints once and installs them on the single reader that every decode call shares. The Bitmap and
 * path overloads funnel into the int[] overload, while the byte[] overload rotates the frame
 * before cropping it to the valid area. Each overload returns the decoded text, or null when
 * nothing is found.
 */
package com.aliyun.iot.aep.sdk.scan.coreprocessor;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.aliyun.iot.aep.sdk.scan.manager.PicDataInfo;
import com.aliyun.iot.aep.sdk.scan.utils.MoZXingLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class DecodeCoreProcessor {


    private final static String TAG = "DecodeCoreProcessor";

    /**
     * The caller's hint map as given; it is only read by convertHints during construction.
     */
    private Map<MDecodeHintType,Object> proxyHints = null;
    private Map<DecodeHintType,Object>  realHints = null;
    /**
     * One reader serves every overload and is reset after each attempt, so one instance handles
     * one decode at a time.
     */
    MultiFormatReader multiFormatReader = null;




    /**
     * Hints are converted and set once here; a null map becomes null hints, which setHints accepts
     * as no hints.
     */
    public DecodeCoreProcessor(Map<MDecodeHintType,Object> hints){
        proxyHints = hints;
        multiFormatReader = new MultiFormatReader();
        realHints = convertHints(proxyHints);
        multiFormatReader.setHints(realHints);

    }

    /**
     * Decodes a planar YUV frame whose first dataWidth*dataHeight bytes are the luminance plane.
     * validArea must be given in the coordinates of the rotated frame and lie inside it; a null
     * validArea is logged and yields null.
     */
    public String decodeCode(byte[] data, int dataWidth, int dataHeight, Rect validArea) {

        Result rawResult = null;
        String decodeResult = null;



        if (validArea == null){
            MoZXingLog.Loge(TAG, "the validArea is null，this may be caused by the bad logic");
        }else {

            byte[] rotationData = null;
            // Rotation swaps the sides, e.g. a 640x480 frame becomes 480 wide and 640 high.
            int rotationDataWidth = dataHeight;
            int rotationDataHeight = dataWidth;

            if (isNeedRotate()){
                // do a 90° rotate; the rotated frame is dataHeight wide and dataWidth high
                rotationData = new byte[data.length];
                int newWidth = dataWidth;
                int newHeight = dataHeight;
                int oldWidth = dataWidth;
                int oldHeight = dataHeight;

                for (int h = 0; h < newHeight;h++){
                    for (int w =0; w < newWidth; w++){
                        // Source pixel (w,h) lands in row w, column dataHeight-h-1 of rows
                        // dataHeight wide, a clockwise turn; in a 4x3 frame pixel (0,0) goes to
                        // index 2 and pixel (3,2) to index 9, which is row 3, column 0.
                        rotationData[newHeight - h -1 + w * newHeight] = data[w + h * oldWidth];
                    }
                }

            }else {
                rotationData = data;
                rotationDataWidth = dataWidth;
                rotationDataHeight = dataHeight;
            }


            // The crop uses validArea's left, top, width and height, so a rect reaching past the
            // rotated frame makes this constructor throw; the last argument false means no
            // mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotationData,rotationDataWidth,rotationDataHeight, validArea.left, validArea.top,validArea.width(),validArea.height(),false);

            if (source != null) {

                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // A ReaderException means no code was found and leaves rawResult null, so the
                    // method returns null.
                    rawResult = multiFormatReader.decodeWithState(binaryBitmap);
                    Log.d(TAG,"decode result:" + rawResult.toString());

                }catch (ReaderException re){

                }finally {
                    // Resetting in finally clears the state this attempt left in the shared
                    // reader, whether or not it found a code.
                    multiFormatReader.reset();
                }

            }
            if (rawResult != null) {
                decodeResult = rawResult.getText();
            }
        }
        return decodeResult;
    }

    /**
     * Only validArea's width and height are read, so the array must start at the area's corner and
     * hold at least width*height ARGB values, row by row.
     */
    public String decodeCode(int[] pixelsInt,Rect validArea) {

        Result rawResult = null;
        String decodeResult = null;

        RGBLuminanceSource source = new RGBLuminanceSource(validArea.width(),validArea.height(),pixelsInt);

        if (source != null) {

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = multiFormatReader.decodeWithState(binaryBitmap);

                Log.d(TAG,"decode result:" + rawResult.toString());

            }catch (ReaderException re){

            }finally {
                multiFormatReader.reset();
            }

        }
        if (rawResult != null) {
            decodeResult = rawResult.getText();
        }
        return decodeResult;
    }

    public String decodeCode(String path){

        String decodeResult = null;

        // getPicInfo returns null only for an empty path; for a missing file it returns an object
        // whose fields are unset.
        PicDataInfo picDataInfo = MUtils.getPicInfo(path);
        if (picDataInfo == null) {
            return decodeResult;
        }

        int startX = 0;
        int startY = 0;
        int width = picDataInfo.width;
        int height = picDataInfo.height;
        // Rect takes left, top, right, bottom, so with a zero origin right and bottom equal the
        // picture's width and height.
        Rect validArea = new Rect(startX,startY,width,height);
        decodeResult = decodeCode(picDataInfo.pixData,validArea);
        return decodeResult;
    }

    public String decodeCode(Bitmap bitmap){

        String decodeResult = null;

        if (bitmap == null) {
            return decodeResult;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        // One ARGB int per pixel, row by row with stride width: a 3x2 bitmap yields 6 ints.
        int[] pixelsInt = new int[size];
        bitmap.getPixels(pixelsInt,0,width,0,0,width,height);

        Rect validArea = new Rect(0,0,width,height);
        decodeResult = decodeCode(pixelsInt,validArea);

        return decodeResult;
    }

    /**
     * Fixed to true, so the byte[] overload always rotates the frame.
     */
    private boolean isNeedRotate(){

        return true;
    }


    @SuppressWarnings("unchecked")
    private Map<DecodeHintType,Object> convertHints(Map<MDecodeHintType,Object> proxyHints){

        // When no proxy map is given this empty map is replaced by null, so setHints receives
        // null.
        Map<DecodeHintType,Object> realHints = new EnumMap<>(DecodeHintType.class);
        if (proxyHints == null){
            realHints = null;
        }else {

            if (proxyHints.containsKey(MDecodeHintType.TRY_HARDER)){
                realHints.put(DecodeHintType.TRY_HARDER,proxyHints.get(MDecodeHintType.TRY_HARDER));
            }

            // Formats are copied one by one between the two enums. A null collection leaves
            // POSSIBLE_FORMATS out, an empty one stores an empty set, and a value that is not a
            // Collection throws ClassCastException at the cast.
            if (proxyHints.containsKey(MDecodeHintType.POSSIBLE_FORMATS)){
                EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
                Collection<MBarcodeFormat> proxyFormats = (Collection<MBarcodeFormat>) proxyHints.get(MDecodeHintType.POSSIBLE_FORMATS);
                if (proxyFormats != null){
                    if (proxyFormats.contains(MBarcodeFormat.AZTEC)){
                        formats.add(BarcodeFormat.AZTEC);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.CODABAR)){
                        formats.add(BarcodeFormat.CODABAR);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.CODE_39)){
                        formats.add(BarcodeFormat.CODE_39);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.CODE_93)){
                        formats.add(BarcodeFormat.CODE_93);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.CODE_128)){
                        formats.add(BarcodeFormat.CODE_128);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.DATA_MATRIX)){
                        formats.add(BarcodeFormat.DATA_MATRIX);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.EAN_8)){
                        formats.add(BarcodeFormat.EAN_8);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.EAN_13)){
                        formats.add(BarcodeFormat.EAN_13);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.ITF)){
                        formats.add(BarcodeFormat.ITF);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.MAXICODE)){
                        formats.add(BarcodeFormat.MAXICODE);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.PDF_417)){
                        formats.add(BarcodeFormat.PDF_417);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.QR_CODE)){
                        formats.add(BarcodeFormat.QR_CODE);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.RSS_14)){
                        formats.add(BarcodeFormat.RSS_14);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.RSS_EXPANDED)){
                        formats.add(BarcodeFormat.RSS_EXPANDED);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.UPC_A)){
                        formats.add(BarcodeFormat.UPC_A);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.UPC_E)){
                        formats.add(BarcodeFormat.UPC_E);
                    }
                    if (proxyFormats.contains(MBarcodeFormat.UPC_EAN_EXTENSION)){
                        formats.add(BarcodeFormat.UPC_EAN_EXTENSION);
                    }
                    realHints.put(DecodeHintType.POSSIBLE_FORMATS,formats);

                }
            }

            if (proxyHints.containsKey(MDecodeHintType.CHARACTER_SET)){
                realHints.put(DecodeHintType.CHARACTER_SET,proxyHints.get(MDecodeHintType.CHARACTER_SET));
            }

            // These keys are not copied; each one present only logs an error and its value is
            // ignored.
            if (proxyHints.containsKey(MDecodeHintType.OTHER)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }

            if (proxyHints.containsKey(MDecodeHintType.PURE_BARCODE)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }

            if (proxyHints.containsKey(MDecodeHintType.ALLOWED_LENGTHS)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }

            if (proxyHints.containsKey(MDecodeHintType.ASSUME_CODE_39_CHECK_DIGIT)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }

            if (proxyHints.containsKey(MDecodeHintType.ASSUME_GS1)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }

            if (proxyHints.containsKey(MDecodeHintType.RETURN_CODABAR_START_END)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }

            if (proxyHints.containsKey(MDecodeHintType.NEED_RESULT_POINT_CALLBACK)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }

            if (proxyHints.containsKey(MDecodeHintType.ALLOWED_EAN_EXTENSIONS)){
                MoZXingLog.Loge(TAG,"unsupport DecodeHintType");
            }
        }
            return realHints;
    }

}
