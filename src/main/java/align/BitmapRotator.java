/*
 * Rotates a bitmap so the line from the first to the second landmark comes out level, returning a
 * new filtered bitmap of the rotated content.
 */
package align;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

public class BitmapRotator {

    public static Bitmap rotateToLevel(Bitmap bitmap, Point[] landmarks) {

        float dx = landmarks[1].x - landmarks[0].x;
        float dy = landmarks[1].y - landmarks[0].y;
        float ang;
        if(Math.abs(dy) < 1.0e-7){
            /* 两个像素点在一条水平线上，就无需旋转了 */
            ang = 0f;
        } else {
            // dx 100 and dy 10 give about 5.7 degrees of tilt, which the matrix undoes by rotating
            // -5.7.
            ang = (float) (Math.atan(dy / dx) * 180.0 / Math.PI);
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(- ang);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
