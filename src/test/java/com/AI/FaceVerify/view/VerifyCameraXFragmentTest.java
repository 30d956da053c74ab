/*
 * Registers a fake front camera through Robolectric's camera shadows, adds VerifyCameraXFragment
 * to an activity and waits for CameraX to report that camera open. Tests check the data type the
 * fragment reads from its arguments, that the preview view receives a surface, and that moving to
 * the back stack shuts the analyzer executor while coming back opens the camera again. The camera
 * provider is shared across the process, so every test ends by shutting it down.
 */
package com.AI.FaceVerify.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.AI.FaceVerify.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class VerifyCameraXFragmentTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void registerFrontCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // LENS_FACING_FRONT is what CameraSelector.DEFAULT_FRONT_CAMERA matches, so this camera is
        // the one the fragment and state() find.
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // JPEG, PRIVATE and YUV_420_888, in the internal codes the map takes.
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            for (Size size : new Size[]{new Size(320, 240), new Size(640, 480), new Size(1280, 720)}) {
                sizes.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        // Registers the camera under id "1" with the shadow CameraManager, and the next line
        // grants CAMERA so opening it is not refused.
        shadowOf(application.getSystemService(CameraManager.class)).addCamera("1", characteristics);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void shutDownCameraX() throws Exception {
        ProcessCameraProvider.getInstance(application).get().shutdownAsync();
        // Idling after shutdownAsync lets its main-thread callbacks run before the next test.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ignores both frame callbacks, so analysis does no work during the tests.
     */
    static class NoFrames implements VerifyCameraXFragment.onAnalyzeData {
        @Override
        public void analyze(@NonNull ImageProxy image) {
        }

        @Override
        public void analyze(byte[] rgb) {
        }
    }

    private VerifyCameraXFragment show(String dataType) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VerifyCameraXFragment fragment = VerifyCameraXFragment.newInstance(dataType);
        fragment.setOnAnalyzerListener(new NoFrames());
        // commitNow attaches the fragment and creates its view before the wait starts.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        awaitOpenCamera();
        return fragment;
    }

    private void awaitOpenCamera() throws Exception {
        // Polls up to 50 times, about a second, idling the main looper each time, since camera
        // state reaches the LiveData through main-thread work; it does not fail itself, the
        // callers assert the state.
        for (int i = 0; i < 50 && state() != CameraState.Type.OPEN; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private CameraState.Type state() throws Exception {
        CameraState state = ProcessCameraProvider.getInstance(application).get()
                .getCameraInfo(CameraSelector.DEFAULT_FRONT_CAMERA).getCameraState().getValue();
        // getValue is null until the first state has been posted.
        return state == null ? null : state.getType();
    }

    @Test
    public void showsThePreviewAndOpensTheFrontCamera() throws Exception {
        VerifyCameraXFragment fragment = show(VerifyCameraXFragment.ORIGINAL_KEY);

        PreviewView previewView = fragment.requireView().findViewById(R.id.previewView);
        assertEquals(VerifyCameraXFragment.ORIGINAL_KEY, fragment.dataType);
        assertEquals(CameraState.Type.OPEN, state());
        // The preview's surface request has reached the view, which now shows a surface.
        assertTrue(previewView.getChildCount() > 0);
    }

    @Test
    public void readsTheRgbDataTypeFromItsArguments() throws Exception {
        VerifyCameraXFragment fragment = show(VerifyCameraXFragment.RGB_BYTE_KEY);

        assertEquals(VerifyCameraXFragment.RGB_BYTE_KEY, fragment.dataType);
        assertEquals(CameraState.Type.OPEN, state());
    }

    @Test
    public void opensTheCameraAgainWhenItsViewComesBackFromTheBackStack() throws Exception {
        VerifyCameraXFragment fragment = show(VerifyCameraXFragment.ORIGINAL_KEY);
        FragmentManager fragments = fragment.getParentFragmentManager();
        // Replacing the fragment with an empty one on the back stack destroys its view but keeps
        // the fragment, and the executor is expected to be shut down by then.
        fragments.beginTransaction().replace(android.R.id.content, new Fragment())
                .addToBackStack(null).commit();
        fragments.executePendingTransactions();
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.analyzerExecutor.isShutdown());

        // Popping the back stack recreates the view; the executor is then live again, which needs
        // a new instance, since a shut-down executor cannot restart.
        fragments.popBackStackImmediate();
        awaitOpenCamera();

        assertEquals(CameraState.Type.OPEN, state());
        assertFalse(fragment.analyzerExecutor.isShutdown());
    }
}
