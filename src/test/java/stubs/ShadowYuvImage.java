/*
 * Stand-in for the native JPEG encoder behind android.graphics.YuvImage, which Robolectric, the
 * Android host of these tests, leaves out: there compressToJpeg only returns false. This shadow
 * turns the NV21 data inside the rectangle into colours with the JPEG (BT.601 full range)
 * equations and lets Bitmap.compress write the JPEG. robolectric.properties registers it.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // A rectangle outside the image is not checked here, unlike Android, which throws
        // IllegalArgumentException.
        byte[] data = yuvImage.getYuvData();
        int[] strides = yuvImage.getStrides();
        int chromaStart = strides[0] * yuvImage.getHeight();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        int i = 0;
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                float luma = data[y * strides[0] + x] & 0xFF;
                // NV21: one V and one U byte for each 2x2 block.
                int chroma = chromaStart + y / 2 * strides[1] + (x & ~1);
                float v = (data[chroma] & 0xFF) - 128f;
                float u = (data[chroma + 1] & 0xFF) - 128f;
                colors[i++] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344136f * u - 0.714136f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
