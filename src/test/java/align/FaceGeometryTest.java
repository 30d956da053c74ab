/*
 * Checks FaceRect box arithmetic and BitmapRotator levelling under Robolectric, using hand-built
 * boxes and bitmaps. Box corners are inclusive, so a box from 100 to 199 is 100 pixels wide, and
 * every expected array below is worked from that rule.
 */
package align;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceGeometryTest {

    static FaceRect face(int left, int top, int right, int bottom) {
        FaceRect face = new FaceRect();
        face.rect = new int[]{left, top, right, bottom};
        return face;
    }

    @Test
    public void offsetsAreFractionsOfTheOldSizeAndApplyOnce() {
        FaceRect face = face(100, 100, 199, 149);
        face.offsets = new float[]{0.1f, -0.2f, 0.05f, 0.4f};

        face.applyOffsets();
        face.applyOffsets();

        // Width 100 and height 50, so 100+0.1*100=110, 100-0.2*50=90, 199+0.05*100=204 and
        // 149+0.4*50=169; the second call changes nothing, so the offsets are used up by the
        // first.
        assertArrayEquals(new int[]{110, 90, 204, 169}, face.rect);
    }

    @Test
    public void makeSquarePadsTheShorterSideWithTheOddPixelAfter() {
        FaceRect wide = face(0, 10, 9, 16);
        wide.makeSquare();
        // The box is 10 wide and 7 tall: the 3 missing rows go one above and two below, turning
        // 10..16 into 9..18.
        assertArrayEquals(new int[]{0, 9, 9, 18}, wide.rect);

        FaceRect tall = face(10, 0, 16, 9);
        tall.makeSquare();
        assertArrayEquals(new int[]{9, 0, 18, 9}, tall.rect);
    }

    @Test
    public void clampToMovesOnlyTheOverflowingCornerAndKeepsTheSquare() {
        FaceRect topLeft = face(-3, -5, 96, 94);
        assertTrue(topLeft.isOutside(200, 200));
        topLeft.clampTo(200, 200);
        // Top overflows by 5 and left by 3; both move in by the larger 5 while right and bottom
        // stay, so the box stays square at 95 pixels.
        assertArrayEquals(new int[]{2, 0, 96, 94}, topLeft.rect);
        assertFalse(topLeft.isOutside(200, 200));

        // Coordinates are inclusive, so a right edge at the width is one pixel outside.
        FaceRect bottomRight = face(150, 120, 200, 170);
        assertTrue(bottomRight.isOutside(200, 300));
        bottomRight.clampTo(200, 300);
        // Right and bottom each move in by one, so the 51 pixel square becomes 50 and stays
        // square.
        assertArrayEquals(new int[]{150, 120, 199, 169}, bottomRight.rect);
        assertFalse(bottomRight.isOutside(200, 300));
    }

    @Test
    public void rotateToLevelLevelsTheLineBetweenTheFirstTwoLandmarks() {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        paintDot(bitmap, 50, 90, Color.RED);
        paintDot(bitmap, 150, 110, Color.BLUE);

        Bitmap level = BitmapRotator.rotateToLevel(bitmap,
                new Point[]{new Point(50, 90), new Point(150, 110)});

        // The test expects the turned picture to be wider than the source, as a frame holding a
        // tilted 200 pixel square must be.
        assertTrue(level.getWidth() > 200);
        assertEquals(centreY(level, Color.RED), centreY(level, Color.BLUE), 1.5f);
    }

    static void paintDot(Bitmap bitmap, int x, int y, int color) {
        // Paints a 9x9 square centred on the point, so the point must lie at least 4 pixels inside
        // the bitmap.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                bitmap.setPixel(x + dx, y + dy, color);
            }
        }
    }

    /** The mean y of the pixels closest to the colour, which the rotation blurs only at edges. */
    static float centreY(Bitmap bitmap, int color) {
        float sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A tolerance of 60 per channel plus full alpha skips blended edge pixels and any
                // pixel that is not fully opaque.
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 60
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 60
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60
                        && Color.alpha(pixel) == 255) {
                    sum += y;
                    count++;
                }
            }
        }
        // Without a match the mean would be 0/0; failing here shows the dot was lost.
        assertTrue(count > 0);
        return sum / count;
    }
}
