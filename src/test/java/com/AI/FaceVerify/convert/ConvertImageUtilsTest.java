/*
 * Checks ConvertImageUtils on a 16x8 picture of four coloured quadrants, built as NV21 bytes and
 * served through hand-made Image planes inside a reflective ImageProxy. The tests cover turning a
 * YUV_420_888 frame into a rotated, mirrored bitmap and packed RGB bytes, telling the two chroma
 * layouts apart and converting both to NV21, and rotating and flipping a bitmap. Colours are
 * compared with a tolerance of 40 per channel, since YUV rounding loses precision.
 */
package com.AI.FaceVerify.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ConvertImageUtilsTest {

    /**
     * Both sizes and their halves are even, so every 2x2 chroma block lies inside one quadrant and
     * subsampling mixes no colours.
     */
    static final int W = 16, H = 8;

    /**
     * Top left magenta, top right green, bottom left white, bottom right black. Red and blue are
     * equal in each, since Robolectric's bitmaps hold ARGB_8888 as B, G, R, A where a device holds
     * R, G, B, A (Robolectric issue 8372).
     */
    static int colourAt(int x, int y) {
        return y < H / 2 ? (x < W / 2 ? Color.MAGENTA : Color.GREEN) : (x < W / 2 ? Color.WHITE : Color.BLACK);
    }

    /**
     * Full-range BT.601 luma, as in JFIF; u and v below use the matching chroma weights around
     * 128.
     */
    static byte y(int c) {
        return toByte(0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c));
    }

    static byte u(int c) {
        return toByte(128 - 0.168736 * Color.red(c) - 0.331264 * Color.green(c) + 0.5 * Color.blue(c));
    }

    static byte v(int c) {
        return toByte(128 + 0.5 * Color.red(c) - 0.418688 * Color.green(c) - 0.081312 * Color.blue(c));
    }

    /**
     * Rounds to nearest and caps at 255; the byte cast stores 128..255 as negatives, which readers
     * undo with & 0xFF.
     */
    static byte toByte(double value) {
        return (byte) Math.min(255, Math.round(value));
    }

    /** The picture as NV21: the Y plane, then V and U interleaved for each 2x2 block. */
    static byte[] nv21() {
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) {
            nv21[i] = y(colourAt(i % W, i / W));
        }
        for (int i = 0; i < W * H / 4; i++) {
            // Chroma sample i sits at column i % 8 and row i / 8 of the half-size grid and takes
            // the colour of its block's top-left pixel, e.g. i = 9 reads (2, 2).
            int c = colourAt(i % (W / 2) * 2, i / (W / 2) * 2);
            nv21[W * H + 2 * i] = v(c);
            nv21[W * H + 2 * i + 1] = u(c);
        }
        return nv21;
    }

    static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    /** Separate U and V planes with a pixel stride of 1. */
    static Image.Plane[] planarFrame() {
        byte[] nv21 = nv21();
        byte[] u = new byte[W * H / 4], v = new byte[W * H / 4];
        for (int i = 0; i < u.length; i++) {
            // Even chroma offsets hold V and odd ones U, so splitting them gives two 8x4 planes
            // with row stride W / 2.
            v[i] = nv21[W * H + 2 * i];
            u[i] = nv21[W * H + 2 * i + 1];
        }
        // slice makes the Y view start at index 0 with a limit of W * H, as a standalone plane.
        return new Image.Plane[]{plane(ByteBuffer.wrap(nv21, 0, W * H).slice(), W, 1),
                plane(ByteBuffer.wrap(u), W / 2, 1), plane(ByteBuffer.wrap(v), W / 2, 1)};
    }

    /** U and V planes over one interleaved VU buffer, V one byte ahead, pixel stride 2. */
    static Image.Plane[] interleavedFrame() {
        byte[] nv21 = nv21();
        // Each view is 63 bytes: U starts one byte after V and ends on the last U, V ends one byte
        // before it, so both read the same VU bytes with row stride W (8 pairs of 2 bytes).
        int chroma = W * H / 2 - 1;
        return new Image.Plane[]{plane(ByteBuffer.wrap(nv21, 0, W * H).slice(), W, 1),
                plane(ByteBuffer.wrap(nv21, W * H + 1, chroma).slice(), W, 2),
                plane(ByteBuffer.wrap(nv21, W * H, chroma).slice(), W, 2)};
    }

    static ImageProxy imageProxy(Image.Plane[] planes, int rotationDegrees) {
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return W; }
            @Override public int getHeight() { return H; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
        // Answers every call with rotationDegrees, so only getRotationDegrees can be used; a
        // method with another return type would throw ClassCastException.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(),
                new Class<?>[]{ImageInfo.class}, (proxy, method, args) -> rotationDegrees);
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (proxy, method, args) -> {
                    // Any other ImageProxy method throws, so the conversion can use only these
                    // four without failing the test.
                    switch (method.getName()) {
                        case "getImage": return image;
                        case "getWidth": return W;
                        case "getHeight": return H;
                        case "getImageInfo": return info;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static void assertColour(int expected, int r, int g, int b) {
        String rgb = r + "," + g + "," + b;
        assertEquals(rgb, Color.red(expected), r, 40);
        assertEquals(rgb, Color.green(expected), g, 40);
        assertEquals(rgb, Color.blue(expected), b, 40);
    }

    @Test
    public void cameraFrameBecomesRotatedMirroredRgb() {
        Bitmap bitmap = ConvertImageUtils.imageProxy2Bitmap(imageProxy(planarFrame(), 90));
        byte[] rgb = ConvertImageUtils.bitmapToRgb(bitmap);

        // Turned a quarter clockwise and mirrored, the picture is transposed.
        assertEquals(H, bitmap.getWidth());
        assertEquals(W, bitmap.getHeight());
        assertEquals(W * H * 3, rgb.length);
        for (int[] at : new int[][]{{1, 1}, {6, 2}, {1, 13}, {6, 13}}) {
            // The output is H wide, so pixel (x, y) starts at byte (y * H + x) * 3; the transpose
            // maps it to source (y, x), e.g. (6, 2) reads source (2, 6), the white quadrant.
            int i = (at[1] * H + at[0]) * 3;
            assertColour(colourAt(at[1], at[0]), rgb[i] & 0xFF, rgb[i + 1] & 0xFF, rgb[i + 2] & 0xFF);
        }
    }

    @Test
    public void bothPlaneLayoutsGiveTheSameNv21() {
        Image.Plane[] interleaved = interleavedFrame();
        // Only the overlapping interleaved views count as NV21 layout; separate planes with pixel
        // stride 1 do not.
        assertTrue(ConvertImageUtils.isNv21Layout(interleaved, W, H));
        assertFalse(ConvertImageUtils.isNv21Layout(planarFrame(), W, H));

        // array() needs a buffer backed by an accessible array, and its whole length must match
        // the 192 byte image.
        assertArrayEquals(nv21(), ConvertImageUtils.yuv420ToNv21(interleaved, W, H).array());
        assertArrayEquals(nv21(), ConvertImageUtils.yuv420ToNv21(planarFrame(), W, H).array());
    }

    @Test
    public void rotateAndFlipTurnsClockwiseThenMirrors() {
        Bitmap source = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                source.setPixel(x, y, colourAt(x, y));
            }
        }

        // rotateAndFlip recycles its input, as the last assertion shows, so the first call gets a
        // copy and source stays live for the second.
        Bitmap turned = ConvertImageUtils.rotateAndFlip(source.copy(Bitmap.Config.ARGB_8888, false), 90, false, false);
        Bitmap upsideDown = ConvertImageUtils.rotateAndFlip(source, 0, false, true);

        // Turned a quarter clockwise, the magenta top-left goes to the top-right corner and the
        // white bottom-left to the origin; the flipped picture also shows white there.
        assertEquals(Color.MAGENTA, turned.getPixel(H - 1, 0));
        assertEquals(Color.WHITE, turned.getPixel(0, 0));
        assertEquals(Color.WHITE, upsideDown.getPixel(0, 0));
        assertTrue(source.isRecycled());
    }
}
