/*
 * Shows FaceCoverView at 400 by 400 in a Robolectric activity with a 20 px circle margin and a red
 * tip text, waits for its opening animation to stop, then draws it into bitmaps to check the
 * circle, cover, ring and tip band, and steps its sweep by hand.
 */
package com.AI.FaceVerify.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import com.AI.FaceVerify.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FaceCoverViewTest {

    private FaceCoverView view;
    private int primary;

    @Before
    public void showView() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FaceCoverView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circle_margin, "20px")
                .addAttribute(R.attr.tip_text_color, "#FFFF0000")
                .addAttribute(R.attr.tip_text_size, "30px")
                .build());
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        // Runs pending main-thread work so the view is attached and laid out before the wait.
        ShadowLooper.idleMainLooper();
        // Visible and measured, the animation opens the circle in a few 50 ms ticks, then stops.
        for (int i = 0; i < 100 && !view.stopped; i++) {
            Thread.sleep(20);
        }
        primary = activity.getResources().getColor(R.color.colorPrimary);
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void opensTheCircleInsideTheCoverAndDrawsTheSweptRing() {
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
        // 180 is half of 400 less the 20 px margin.
        assertEquals(180f, view.radius, 0f);

        view.completeSweep();
        Bitmap bitmap = draw();

        // The centre and a point 175 px right, inside the 180 px radius, are fully transparent.
        assertEquals(0, bitmap.getPixel(200, 200));
        assertEquals(0, bitmap.getPixel(200 + 175, 200));
        // A corner point, outside the circle, shows the half-transparent cover.
        int cover = bitmap.getPixel(5, 5);
        assertEquals(0x80, Color.alpha(cover), 2);
        assertEquals(0xFF, Color.red(cover), 2);
        // The ring's inner edge lies on the circle, 15 px wide, from the top clockwise over 330°.
        assertEquals(primary, bitmap.getPixel(200 + 187, 200));
        // 187 is 180 plus 7, the middle of the 15 px ring; the right point lies 90° and the bottom
        // one 180° clockwise from the top, both inside the 330° sweep.
        assertEquals(primary, bitmap.getPixel(200, 200 + 187));
    }

    @Test
    public void resetClearsTheRingAndSweepStepsFollowTheDirection() {
        view.completeSweep();
        view.reset();
        // After reset the ring's pixel shows only the cover again.
        assertEquals(0x80, Color.alpha(draw().getPixel(200 + 187, 200)), 2);

        view.startIncreasing();
        view.updateAnimation();
        // One update step after startIncreasing gives 6°.
        assertEquals(6f, view.sweepAngle, 0f);
        view.restart();
        view.updateAnimation();
        view.updateAnimation();
        assertEquals(0f, view.sweepAngle, 0f);
        view.completeSweep();
        view.stopSpin();
        view.updateAnimation();
        // With the spin stopped, an update leaves the completed 330° sweep.
        assertEquals(330f, view.sweepAngle, 0f);
    }

    @Test
    public void tipTextIsDrawnOnAWhiteBandInItsColour() {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.setTipText("Look here");
        view.drawTipText(new Canvas(bitmap));

        // The band runs from the margin across the width, a quarter of the inner width high.
        assertEquals(Color.WHITE, bitmap.getPixel(22, 200 - 180 + 2));
        assertEquals(0, bitmap.getPixel(22, 200 - 180 + 92));
        int red = 0;
        for (int x = 20; x < 380; x++) {
            for (int y = 200 - 180; y < 200 - 180 + 90; y++) {
                if (y >= 0 && bitmap.getPixel(x, y) == Color.RED) {
                    red++;
                }
            }
        }
        // Counts exact red pixels inside the band; more than 20 shows the text itself was drawn.
        assertTrue("red pixels " + red, red > 20);
    }
}
