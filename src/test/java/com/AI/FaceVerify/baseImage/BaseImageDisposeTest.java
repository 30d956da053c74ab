/*
 * Feeds BaseImageDispose white photos with face images drawn into chosen rectangles and records
 * its callbacks, checking when it crops, which tip code it gives for a refused photo, and what its
 * saved file holds.
 */
package com.AI.FaceVerify.baseImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import face.model.FaceFeatureModelTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseImageDisposeTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Keeps each tip and crop in call order, so tests can count calls as well as check their
     * values.
     */
    static class Recorder implements BaseImageCallBack {
        final List<Integer> tips = new ArrayList<>();
        final List<Bitmap> crops = new ArrayList<>();

        @Override
        public void onProcessTips(int tip) {
            tips.add(tip);
        }

        @Override
        public void onCompleted(Bitmap bitmap) {
            crops.add(bitmap);
        }
    }

    private final Recorder recorder = new Recorder();
    /**
     * JUnit makes a new instance of the class for each test method, so every test gets a fresh
     * dispose object and an empty Recorder.
     */
    private final BaseImageDispose dispose = new BaseImageDispose(RuntimeEnvironment.getApplication(), recorder);

    /** A white picture of the given size with the test faces drawn into the given places. */
    static Bitmap photo(int width, int height, Object... facesAndPlaces) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        // Arguments alternate a face image name and its target Rect; the null source rectangle
        // draws the whole image scaled into the target.
        for (int i = 0; i < facesAndPlaces.length; i += 2) {
            canvas.drawBitmap(FaceFeatureModelTest.load((String) facesAndPlaces[i]), null,
                    (Rect) facesAndPlaces[i + 1], new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return photo;
    }

    @Test
    public void oneLargeFaceIsCroppedOnceUntilReset() {
        Bitmap photo = photo(600, 600, "astronaut_face.jpg", new Rect(0, 0, 600, 600));

        dispose.dispose(photo);
        dispose.dispose(photo);

        // The second call before a reset adds no crop and no tip, and busy is false once dispose
        // returns.
        assertEquals(1, recorder.crops.size());
        assertTrue(recorder.tips.isEmpty());
        Bitmap crop = recorder.crops.get(0);
        assertEquals(crop.getWidth(), crop.getHeight());
        assertTrue("crop width " + crop.getWidth(), crop.getWidth() > 200);
        assertFalse(dispose.busy);

        // After resetCompleted the same photo is cropped again, so the completed state is what
        // holds back repeat crops.
        dispose.resetCompleted();
        dispose.dispose(photo);
        assertEquals(2, recorder.crops.size());
    }

    @Test
    public void refusedPhotosGiveTheirTips() {
        dispose.dispose(photo(600, 600));
        dispose.dispose(photo(900, 450, "astronaut_face.jpg", new Rect(0, 0, 450, 450),
                "camera_face.jpg", new Rect(450, 0, 900, 450)));
        // The face fills the picture, but its square crop is under 200 px wide.
        dispose.dispose(photo(300, 300, "astronaut_face.jpg", new Rect(0, 0, 300, 300)));

        // One tip per photo in call order: the blank photo gives -1, the two-face photo -2 and the
        // small face -3.
        assertEquals(List.of(-1, -2, -3), recorder.tips);
        assertTrue(recorder.crops.isEmpty());
        assertFalse(dispose.completed);
    }

    @Test
    public void savedCropIsA112PixelJpegInANewFolder() throws Exception {
        File folder = new File(temporaryFolder.getRoot(), "base/images");

        dispose.saveScaledBitmap(photo(300, 300, "astronaut_face.jpg", new Rect(0, 0, 300, 300)),
                folder.getPath(), "base.jpg");

        File saved = new File(folder, "base.jpg");
        try (InputStream in = new FileInputStream(saved)) {
            // Every JPEG file begins with the bytes FF D8.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        try (InputStream in = new FileInputStream(saved)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The 300 pixel face photo is scaled to 112 square, and the nested folder, absent
            // beforehand, exists after the save.
            assertEquals(112, bitmap.getWidth());
            assertEquals(112, bitmap.getHeight());
        }
    }
}
