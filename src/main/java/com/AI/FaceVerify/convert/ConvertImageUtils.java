/*
 * Converts CameraX frames to Bitmaps and converts bitmaps to raw byte arrays. imageProxy2Bitmap
 * packs the three YUV_420_888 planes into one NV21 buffer with yuv420ToNv21. That method
 * bulk-copies when isNv21Layout finds U and V already interleaved, and otherwise copies each plane
 * with copyPlane. nv21ToBitmap then encodes the buffer as JPEG, decodes it back, and passes it to
 * rotateAndFlip with the frame's rotation and a horizontal mirror. bitmapToRgb drops every fourth
 * byte of a 4-byte-per-pixel bitmap.
 */
package com.AI.FaceVerify.convert;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ConvertImageUtils {

    /**
     * 将NV21转换为Bitmap，并处理旋转和翻转
     * <p>
     * NV21是一种YUV图像格式使用YUV采样和平面分量。 它通过首先使用YUV采样存储8位Y采样的块然后存储8b的采样交错的VU采样的块。 这个U和V颜色组件的采样是水平和垂直分辨率的一半
     * <p>
     *
     * @param data          NV21格式的byte数组
     * @param width         图像宽度
     * @param height        图像高度
     * @param rotationDegree 旋转角度
     * @return 如果转换失败则返回null Bitmap
     */
    @Nullable
    public static Bitmap nv21ToBitmap(ByteBuffer data, int width, int height, int rotationDegree) {
        // rewind将位置重置为0，这样我们可以重新读取字节。
        data.rewind();
        // Sized to the limit after the rewind, so everything from index 0 to the limit is copied,
        // whatever the caller's position was.
        byte[] imageBuffer = new byte[data.limit()];
        // 读取ByteBuffer中的字节
        data.get(imageBuffer, 0, imageBuffer.length);
        try {
            // 格式支持 NV21 和 YUY2
            YuvImage yuvImage = new YuvImage(imageBuffer, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // 以80%的质量压缩为JPEG
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, stream);
            // 解码图像数据到一个位图
            Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            // 关闭流
            stream.close();
            // Return
            return rotateAndFlip(bmp, rotationDegree, true, false);
        } catch (Exception e) {
            // Any failure while encoding or decoding is logged and turned into a null result.
            Log.e("VisionProcessorBase", "Error: " + e.getMessage());
        }
        return null;
    }

    @ExperimentalGetImage
    @Nullable
    public static Bitmap imageProxy2Bitmap(ImageProxy imageProxy) {
        // A proxy without a backing Image yields null rather than an exception.
        if (imageProxy.getImage() == null) {
            return null;
        }
        ByteBuffer nv21Buffer = yuv420ToNv21(imageProxy.getImage().getPlanes(), imageProxy.getWidth(), imageProxy.getHeight());
        return nv21ToBitmap(nv21Buffer, imageProxy.getWidth(),
                imageProxy.getHeight(), imageProxy.getImageInfo().getRotationDegrees());
    }

    /**
     * 将Bitmap转换为RGB
     */
    public static byte[] bitmapToRgb(Bitmap bitmap) {
        // Assumes 4 bytes per pixel, as in ARGB_8888, whose buffer order is R,G,B,A; the loop
        // keeps the first three of each group, so a 2x1 bitmap goes from 8 bytes to 6.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] data = buffer.array();
        byte[] pixels = new byte[data.length / 4 * 3];
        for (int i = 0; i < data.length / 4; i++) {
            pixels[i * 3] = data[i * 4];
            pixels[i * 3 + 1] = data[i * 4 + 1];
            pixels[i * 3 + 2] = data[i * 4 + 2];
        }
        return pixels;
    }

    /**
     * Rotation is applied first and mirroring second; the input is recycled whenever a new bitmap
     * is produced, so callers must not use it afterwards.
     */
    public static Bitmap rotateAndFlip(Bitmap bitmap, int rotationDegree, boolean flipHorizontal, boolean flipVertical) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegree);
        matrix.postScale(flipHorizontal ? -1.0f : 1.0f, flipVertical ? -1.0f : 1.0f);
        Bitmap rotatedBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotatedBitmap != bitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }


    @RequiresApi(19)
    public static ByteBuffer yuv420ToNv21(Image.Plane[] planes, int width, int height) {
        // The Y plane fills the first width*height bytes, and the chroma bytes start at this
        // index.
        int bufferIndex = width * height;

        // Y plus two quarter-size chroma planes; for 640x480 that is 307200 + 153600 = 460800
        // bytes.
        final byte[] total = new byte[width * height + width * height / 4 * 2];

        if (isNv21Layout(planes, width, height)) {
            // U/V 已交错：直接复制Y，再复制第一个V字节和U缓冲区
            planes[0].getBuffer().get(total, 0, bufferIndex);
            // In the interleaved layout the U buffer already reads U,V,U,V…, so one V byte first
            // and then the U buffer gives NV21's V,U order; for 640x480 the U copy is 153599
            // bytes.
            planes[2].getBuffer().get(total, bufferIndex, 1);
            planes[1].getBuffer().get(total, bufferIndex + 1, width * height * 2 / 4 - 1);
        } else {
            // Y is copied densely; U then goes to odd chroma offsets and V to even ones, which
            // yields NV21's V-first interleave.
            copyPlane(planes[0], width, height, total, 0, 1);
            // 复制u和v的位面。 从技术上讲，YUV420相当于在帧的v位面上交织u位面像素。
            copyPlane(planes[1], width, height, total, bufferIndex + 1, 2);
            copyPlane(planes[2], width, height, total, bufferIndex, 2);
        }
        return ByteBuffer.wrap(total);
    }

    @RequiresApi(19)
    public static boolean isNv21Layout(Image.Plane[] planes, int width, int height) {
        // Checks whether the V buffer, shifted by one byte, equals the U buffer without its last
        // byte, which means both planes view the same interleaved memory.
        ByteBuffer uPlane = planes[1].getBuffer();
        ByteBuffer vPlane = planes[2].getBuffer();

        // Backup buffer properties.
        int vPos = vPlane.position();
        int uLim = uPlane.limit();

        // vPlane前移一个字节，uPlane去掉最后一个字节。
        vPlane.position(vPos + 1);
        uPlane.limit(uLim - 1);

        // 检查错开一个字节后两个缓冲区内容是否相同（即已交错）。
        boolean isNV21 = vPlane.remaining() == width * height * 2 / 4 - 2 && vPlane.compareTo(uPlane) == 0;

        // 重置位置属性。
        vPlane.position(vPos);
        // The position and limit are restored so that yuv420ToNv21's later bulk gets read from the
        // planes' original start and end.
        uPlane.limit(uLim);
        return isNV21;
    }

    @TargetApi(19)
    public static void copyPlane(Image.Plane plane, int width, int height, byte[] data, int offset, int pixelStride) {
        ByteBuffer buffer = plane.getBuffer();

        buffer.rewind();

        // Rounds up, because the last row may lack its padding; a limit of 153599 with a row
        // stride of 640 gives 240 rows.
        int numRow = (buffer.limit() + plane.getRowStride() - 1) / plane.getRowStride();
        if (numRow == 0) {
            return;
        }
        // Derived from the row count: 480/480 gives 1 for Y and 480/240 gives 2 for chroma, so a
        // 640-wide chroma plane has 320 columns.
        int scaleFactor = height / numRow;
        int numCol = width / scaleFactor;

        int bufferIndex = 0;

        for (int row = 0; row < numRow; row++) {
            // Runs from the first sample to the last one inclusive, so padding after the last
            // pixel of a row is never read; col steps by the plane's stride, and the output steps
            // by the caller's.
            int length = (numCol - 1) * plane.getPixelStride() + 1;
            for (int col = 0; col < length; col += plane.getPixelStride()) {
                data[offset] = buffer.get(bufferIndex + col);
                offset += pixelStride;
            }
            bufferIndex += plane.getRowStride();
        }
    }


}
