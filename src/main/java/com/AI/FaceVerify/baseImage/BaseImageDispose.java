/*
 * Turns a source bitmap into a cropped, levelled single-face image and reports the outcome through
 * BaseImageCallBack. dispose detects faces, rejects zero faces (tip -1) or several (tip -2),
 * rotates the image level from the first face's landmarks, and detects again (tip -4 if no face is
 * found). It then squares and clamps the face box and crops it, passing the crop to onCompleted
 * only if it is wider than 200 px, and otherwise gives tip -3. The busy and completed flags gate
 * every call, and after a success dispose ignores input until resetCompleted. saveScaledBitmap
 * separately writes a bitmap to disk as a 112x112 JPEG.
 */
package com.AI.FaceVerify.baseImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.AI.FaceVerify.utils.AiUtil;

import align.BitmapRotator;
import align.FaceDetector;
import align.FaceRect;
import storage.FileResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

public class BaseImageDispose {

    // 上下文引用
    public Context context;

    // 忙绿
    public boolean busy;

    // 完成 flag
    public boolean completed;

    /**
     * Built once in the constructor from the app's assets and reused for both detection passes of
     * every dispose call.
     */
    public FaceDetector faceDetector = null;

    public BaseImageCallBack callback;

    /**
     * Square side in pixels that saveScaledBitmap scales to before writing.
     */
    public static final int INPUT_SIZE = 112;

    // 构造
    public BaseImageDispose(Context context, BaseImageCallBack callback) {

        this.busy = false;

        this.completed = false;

        this.context = context;

        this.callback = callback;

        try {
            faceDetector = new FaceDetector(context.getAssets());

        } catch (IOException e) {
            // A detector whose models can't be read fails construction with its cause.
            throw new UncheckedIOException(e);
        }

    }


    /**
     * While set to true, dispose returns without doing anything, so the caller can pause
     * processing of incoming frames.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * completed stays true after a successful crop, and dispose ignores every bitmap until this
     * clears it.
     */
    public void resetCompleted() {
        this.completed = false;
    }


    // 处理
    public void dispose(Bitmap bitmap) {

        //  空闲且尚未完成时才处理
        if (!busy && !completed) {

            // Set before detection so that an overlapping call returns at once; each return path
            // below sets it back to false.
            busy = true;

            // 查找面部区域
            Vector<FaceRect> rects = faceDetector.detect(bitmap, bitmap.getWidth() / 3);

            // 为0则没有人脸图像
            if (rects.size() == 0) {

                Log.e("AI", "底片数据不含人脸或质量不达标");

                // 回调
                if (callback != null) {
                    // Tip codes used by this method: -1 means no face, -2 several faces, -4 the
                    // face was lost after levelling, -3 the crop is too small.
                    callback.onProcessTips(-1);
                }

                busy = false;

                return;
            }

            // 大于1说明有多个人
            if (rects.size() > 1) {

                Log.e("AI", "检测到有多个人脸出现");

                // 回调
                if (callback != null) {
                    callback.onProcessTips(-2);
                }

                busy = false;

                return;
            }

            //-------------------------------------- 校正
            Bitmap fixedBitmap = BitmapRotator.rotateToLevel(bitmap, rects.get(0).landmarks);

            // 查找面部区域
            Vector<FaceRect> levelledRects = faceDetector.detect(fixedBitmap, fixedBitmap.getWidth() / 3);

            // 为0则没有人脸图像
            if (levelledRects.size() == 0) {

                // 中断
                if (callback != null) {
                    callback.onProcessTips(-4);
                }

                busy = false;

                return;
            }

            // Only the first face in the levelled image is used; several faces are not rejected in
            // this second pass.
            FaceRect faceRect = levelledRects.get(0);

            faceRect.makeSquare();

            // Clamped after squaring so the rect handed to cropBitmap stays within the levelled
            // bitmap's width and height.
            faceRect.clampTo(fixedBitmap.getWidth(), fixedBitmap.getHeight());

            Bitmap tailorBitmap = AiUtil.cropBitmap(fixedBitmap, faceRect.toRect());

            if (tailorBitmap != null && callback != null) {

                // A 201 px wide crop passes and a 200 px crop gets -3; completed stays false on
                // failure, so the next frame is tried again.
                if (tailorBitmap.getWidth() > 200) {

                    callback.onCompleted(tailorBitmap);

                    completed = true;

                } else {
                    //质量达不到要求
                    callback.onProcessTips(-3);
                }


            }

            if (tailorBitmap != null) {
                Log.e("1NN1", "WIDTH:  " + tailorBitmap.getWidth());
            }

            // Also reached when the crop or the callback is null; completed stays false then, so
            // later calls process again.
            busy = false;

        }

    }


    /**
     * Scales to INPUT_SIZE on both sides whatever the aspect ratio, then writes a JPEG at quality
     * 100 to the name resolved inside folder; write errors are only printed.
     */
    public void saveScaledBitmap(Bitmap b, String folder, String name) {

        if (b == null) {
            return;
        }

        Bitmap bitmap = Bitmap.createScaledBitmap(b, INPUT_SIZE, INPUT_SIZE, true);

        if (bitmap != null) {

            FileResolver fileResolver = new FileResolver(folder);

            File file = fileResolver.resolve(name);

            // 将Bitmap压缩为JPEG写入文件
            try (FileOutputStream bos = new FileOutputStream(file)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                bos.flush();

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }


}
