/*
 * Holds a face box as inclusive left, top, right, bottom pixel coordinates, along with five
 * landmark points, a score and fractional per-edge offsets. applyOffsets, makeSquare and clampTo
 * change the box in place, and isOutside tests it against an image of a given width and height.
 */
package align;

import android.graphics.Point;
import android.graphics.Rect;

/*
 * Face rectangle representation. Remember facial landmarks (5 points) in addition
 * to face bounds.
 */
public class FaceRect {

    public int[] rect; // left, top, right, bottom
    public float weight;

    public Point[] landmarks;

    /* 偏移offsets */
    public float[] offsets;

    /* 判断是否有效 */
    public boolean valid;

    public int getLeft() {
        return (rect[0]);
    }

    public int getRight() {
        return (rect[2]);
    }

    public int getTop() {
        return (rect[1]);
    }

    public int getRightBound() {
        return (rect[2]);
    }

    public int getWidth() {
        // Bounds are inclusive, so left 10 and right 19 give width 10.
        return (rect[2] - rect[0] + 1);
    }

    public int getHeight() {
        return (rect[3] - rect[1] + 1);
    }

    public Rect toRect(){
        Rect rect1 = new Rect();
        rect1.left = rect[0];
        rect1.top = rect[1];
        rect1.right = rect[2];
        rect1.bottom = rect[3];
        return rect1;
    }

    public int getArea() {
        return (getWidth() * getHeight());
    }

    public FaceRect() {
        rect = new int[4];
        offsets = new float[4];
        valid = false;
        landmarks = new Point[5];
    }

    public void applyOffsets() {
        int left = rect[0], top = rect[1], right = rect[2], bottom = rect[3];
        int width = getWidth(), height = getHeight();
        // Offsets are scaled by the box size before the move: width 100 and offsets[0] 0.1 shift
        // left by 10, with the cast truncating toward zero.
        rect[0] = (int) (left + width * offsets[0]);
        rect[1] = (int) (top + height * offsets[1]);
        rect[2] = (int) (right + width * offsets[2]);
        rect[3] = (int) (bottom + height * offsets[3]);
        // Reset offsets:
        for (int i = 0; i < 4; i++) {
            // Zeroing the offsets makes a repeat call a no-op.
            offsets[i] = 0.0f;
        }
    }

    public void makeSquare() {
        int width = getWidth(), height = getHeight();
        if (width > height) {
            // The short side grows about its center, and an odd difference puts the extra pixel at
            // the bottom or right: width 10 and height 7 move top up 1 and bottom down 2.
            int diff = width - height;
            rect[1] -= diff / 2;
            rect[3] += (diff + 1) / 2;
        } else {
            int diff = height - width;
            rect[0] -= diff / 2;
            rect[2] += (diff + 1) / 2;
        }
    }

    public void clampTo(int width, int height) {
        // Both corner coordinates move inward by the larger overshoot, so a square stays square:
        // left -3 and top -1 raise both by 3.
        if (rect[0] < 0 || rect[1] < 0) {
            int offX = Math.max(-rect[0], -rect[1]);
            rect[0] += offX;
            rect[1] += offX;
        }
        if (rect[2] >= width || rect[3] >= height) {
            int offX = Math.max(rect[2] - width + 1, rect[3] - height + 1);
            rect[2] -= offX;
            rect[3] -= offX;
        }
    }

    public boolean isOutside(int width, int height) {
        return rect[0] < 0 || rect[1] < 0 || rect[2] >= width || rect[3] >= height;
    }

}
