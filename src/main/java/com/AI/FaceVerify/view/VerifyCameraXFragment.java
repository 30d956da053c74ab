/*
 * Shows the front camera's preview and hands each analysis frame to a registered listener, either
 * as the raw ImageProxy or as RGB bytes, chosen by the type string passed to newInstance. onCreate
 * reads that type from the arguments, and onCreateView inflates the layout and binds the camera.
 * The binding completes asynchronously on the main thread once the camera provider is ready.
 * Frames are analyzed on a single-thread executor that onDestroyView shuts down.
 */
package com.AI.FaceVerify.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.AI.FaceVerify.R;
import com.AI.FaceVerify.convert.ConvertImageUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VerifyCameraXFragment extends Fragment {

    public static final String RGB_BYTE_KEY = "CAMERA_RGB_BYTE";

    public static final String ORIGINAL_KEY = "CAMERA_ORIGINAL";

    public static final String DATA_TYPE_KEY = "CAMERA_DATA_TYPE";

    /**
     * This default is kept when the fragment has no arguments; if arguments exist without
     * DATA_TYPE_KEY, getString yields null here.
     */
    public String dataType = ORIGINAL_KEY;

    /**
     * Only one overload is called per frame, picked by dataType.
     */
    public interface onAnalyzeData {

        void analyze(@NonNull ImageProxy image);

        void analyze(byte[] rgb);
    }

    public onAnalyzeData analyzer;

    public Rect cropRect = null;

    public int frameInterval = 15;

    public ExecutorService analyzerExecutor;

    public static VerifyCameraXFragment newInstance(String type){
        VerifyCameraXFragment fragment = new VerifyCameraXFragment();
        Bundle args = new Bundle();
        args.putString(DATA_TYPE_KEY, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener can be set before or after binding; frames arriving while it is null are closed
     * and dropped.
     */
    public void setOnAnalyzerListener(onAnalyzeData analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dataType = getArguments().getString(DATA_TYPE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify,
                container, false);
        bindCamera(view);
        return view;
    }

    public final void bindCamera(View view) {

        PreviewView previewView = view.findViewById(R.id.previewView);
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(requireContext());

        cameraProviderFuture.addListener(() -> {

            try {

                // This listener runs only after the future completes, so get does not block.
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder()
                        .setTargetAspectRatio(AspectRatio.RATIO_16_9).build();

                // Keep-only-latest drops frames that arrive while analyze is busy, so a slow
                // listener sees only the newest frame.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                        .build();
                // A new executor is created for each binding, and onDestroyView shuts it down.
                analyzerExecutor = Executors.newSingleThreadExecutor();
                imageAnalysis.setAnalyzer(analyzerExecutor,
                        new ImageAnalysis.Analyzer() {
                    @SuppressLint("UnsafeOptInUsageError")
                    @Override
                    public void analyze(@NonNull ImageProxy image) {
                        if (image.getFormat() == ImageFormat.YUV_420_888) {

                            // Each image must be closed so CameraX can deliver the next one.
                            if (null == analyzer) {
                                image.close();
                                return;
                            }

                            // The image is closed right after analyze returns, so the listener
                            // must finish with it synchronously and not keep it; a dataType
                            // matching neither key closes the frame unused.
                            if (dataType.equals(ORIGINAL_KEY)) {

                                analyzer.analyze(image);
                            } else if (dataType.equals(RGB_BYTE_KEY)) {
                                // The frame is converted through a Bitmap into a byte array; a
                                // null bitmap throws instead of reaching the listener.
                                Bitmap bitmap = ConvertImageUtils.imageProxy2Bitmap(image);
                                Objects.requireNonNull(bitmap);
                                byte[] rgb = ConvertImageUtils.bitmapToRgb(bitmap);

                                analyzer.analyze(rgb);
                            }
                            image.close();
                        } else {
                            // Frames in any other format throw on the analyzer thread.
                            throw new IllegalArgumentException("Invalid image format");
                        }
                    }
                });

                CameraSelector cameraSelector =
                        new CameraSelector.Builder()
                                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                                .build();

                // The camera opens and closes with this fragment's view, so a recreated view binds
                // anew.
                cameraProvider.bindToLifecycle(getViewLifecycleOwner(), cameraSelector, preview,
                        imageAnalysis);

                preview.setSurfaceProvider(previewView.getSurfaceProvider());
            } catch (ExecutionException | InterruptedException e) {
                // On failure the camera stays unbound, and only a log entry records it.
                Log.e("AI", "Camera provider failed", e);
            }
        }, ContextCompat.getMainExecutor(requireContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The executor is null if the view is destroyed before the provider became ready.
        if (analyzerExecutor != null) {
            // shutdown lets an analysis already queued finish but accepts no new frames.
            analyzerExecutor.shutdown();
        }
    }

}
