/*
 * Checks under Robolectric that FaceFeatureModel scores a crop of the same face above 0.8 and a
 * different face below 0.65. It also checks that FaceModelVariantA and FaceModelVariantB give the
 * same compareFaces score within 1e-4, and that computeDistanceScore maps the squared distances 0,
 * 2 and 4 to 1, 0.5 and 0.
 */
package face.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceFeatureModelTest {

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    public static Bitmap load(String name) {
        // The leading slash makes the name resolve from the classpath root rather than from the
        // face.model package.
        return BitmapFactory.decodeStream(FaceFeatureModelTest.class.getResourceAsStream("/" + name));
    }

    @Test
    public void onePersonScoresClearlyAboveAnother() {
        FaceFeatureModel model = new FaceFeatureModel(assets);
        Bitmap astronaut = load("astronaut_face.jpg");
        // This crop starts at (10, 12) and is 150 by 160, so the image must be at least 160 wide
        // and 172 tall or createBitmap throws.
        Bitmap astronautCloser = Bitmap.createBitmap(astronaut, 10, 12, 150, 160);

        float same = model.compareFaces(astronaut, astronautCloser);
        float other = model.compareFaces(astronaut, load("camera_face.jpg"));

        assertTrue("same person " + same, same > 0.8f);
        assertTrue("other person " + other, other < 0.65f);
    }

    @Test
    public void variantsScoreAsFaceFeatureModel() {
        Bitmap astronaut = load("astronaut_face.jpg");
        Bitmap camera = load("camera_face.jpg");
        float expected = new FaceFeatureModel(assets).compareFaces(astronaut, camera);

        assertEquals(expected, new FaceModelVariantA(assets).compareFaces(astronaut, camera), 1e-4f);
        assertEquals(expected, new FaceModelVariantB(assets).compareFaces(astronaut, camera), 1e-4f);
    }

    @Test
    public void scoreCountsThresholdsAboveTheSquaredDistance() {
        FaceFeatureModel model = new FaceFeatureModel(assets);
        // These unit vectors give squared distances of 0 to themselves, 2 between unitX and unitY,
        // and 4 between unitX and minusX.
        float[] unitX = new float[192];
        float[] unitY = new float[192];
        float[] minusX = new float[192];
        unitX[0] = 1;
        unitY[1] = 1;
        minusX[0] = -1;

        assertEquals(1f, model.computeDistanceScore(new float[][]{unitX, unitX}), 1e-3f);
        // A squared distance of 2 passes the 200 thresholds from 2.01 to 4.00.
        assertEquals(0.5f, model.computeDistanceScore(new float[][]{unitX, unitY}), 1e-3f);
        // Opposite vectors reach squared distance 4.
        assertEquals(0f, model.computeDistanceScore(new float[][]{unitX, minusX}), 1e-3f);
    }
}
