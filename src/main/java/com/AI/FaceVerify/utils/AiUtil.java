package com.AI.FaceVerify.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AiUtil {

    /**
     * The part of the bitmap inside the rect, whose right and bottom are exclusive.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // The rect must lie inside the bitmap, or createBitmap throws IllegalArgumentException.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * The asset's bytes in a direct buffer, as the Interpreter takes a model.
     */
    public static ByteBuffer loadModelFile(AssetManager assetManager, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assetManager.open(name)) {
            byte[] chunk = new byte[64 * 1024];
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
        }
        // The Interpreter takes a model buffer only when it is direct and in native byte order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        buffer.put(bytes.toByteArray());
        // put leaves the position at the end, and rewind returns it to 0 so the whole model is
        // visible.
        buffer.rewind();
        return buffer;
    }

    /**
     * Divides each row in place by its L2 norm; epsilon keeps an all-zero row from dividing by
     * zero.
     */
    public static void l2Normalize(float[][] embedding, double epsilon) {
        for (float[] row : embedding) {
            double sum = 0;
            for (float v : row) {
                sum += v * v;
            }
            double norm = Math.max(Math.sqrt(sum), epsilon);
            for (int i = 0; i < row.length; i++) {
                row[i] = (float) (row[i] / norm);
            }
        }
    }

    /**
     * The bitmap as [y][x][R, G, B], each value scaled to (v - 127.5) / 128.
     */
    public static float[][][] normalizeImage(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The pixels are row-major with stride width, so pixel (x, y) is at y * width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[][][] result = new float[height][width][3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // Alpha is dropped. Example: 255 maps to 0.996 and 0 maps to -0.996.
                result[y][x][0] = (((pixel >> 16) & 0xFF) - 127.5f) / 128f;
                result[y][x][1] = (((pixel >> 8) & 0xFF) - 127.5f) / 128f;
                result[y][x][2] = ((pixel & 0xFF) - 127.5f) / 128f;
            }
        }
        return result;
    }
}
