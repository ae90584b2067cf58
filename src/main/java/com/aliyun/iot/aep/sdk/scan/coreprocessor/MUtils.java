/*
 * Loads an image file for the decoder: reads the whole file into memory, keeps the raw bytes,
 * decodes them to a Bitmap and records its size and ARGB pixels in a PicDataInfo.
 */
package com.aliyun.iot.aep.sdk.scan.coreprocessor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.aliyun.iot.aep.sdk.scan.manager.PicDataInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class MUtils {

    /**
     * Returns null only for an empty path; a missing file gives an object with nothing filled in,
     * and a read or decode failure is printed and leaves the fields set before it.
     */
    public static PicDataInfo getPicInfo(String picPath){

        if (TextUtils.isEmpty(picPath)){
            return null;
        }

        PicDataInfo result = new PicDataInfo();


        try {
            File file = new File(picPath);
            if (file.exists()){
                FileInputStream fileInputStream = new FileInputStream(file);

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024*10];
                int len;
                while((len = fileInputStream.read(buffer)) !=-1){
                    bs.write(buffer, 0, len);
                }
                fileInputStream.close();
                bs.flush();
                byte[] data = bs.toByteArray();
                result.data = data;
                bs.close();

                Bitmap bitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // decodeByteArray returns null for data it cannot decode, so getHeight then throws
                // and the catch leaves pixData unset.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                int picHeight = bitmap.getHeight();
                int picWidth = bitmap.getWidth();
                result.height = picHeight;
                result.width = picWidth;
                int size = picWidth * picHeight;
                int [] pixels = new int[size];

                bitmap.getPixels(pixels,0,picWidth,0,0,picWidth,picHeight);
                result.pixData = pixels;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Returning from finally hands back result even after an exception.
            return result;
        }
    }
}
