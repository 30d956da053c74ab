package align;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.AI.FaceVerify.utils.AiUtil;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Three-stage cascade face detector. The proposal net (pnet) scans an image pyramid, the refine
 * net (rnet) and the output net (onet) rescore and move each candidate on 24 and 48 pixel crops,
 * and onet also places five landmarks: left eye, right eye, nose, left and right mouth corner.
 * The nets take RGB values (v - 127.5) / 128 with the image transposed, the first spatial index
 * being x; box offsets and landmarks come out as fractions of the box's width and height.
 */
public class FaceDetector {

    /**
     * Scores are the face probability in the second output channel, and a box is kept only when it
     * scores strictly above its stage's threshold.
     */
    public static final float PNET_THRESHOLD = 0.6f;
    public static final float RNET_THRESHOLD = 0.7f;
    public static final float ONET_THRESHOLD = 0.7f;

    /* 金字塔每层的缩放比例 */
    public static final float PYRAMID_FACTOR = 0.709f;

    public final Interpreter pnet;
    public final Interpreter rnet;
    public final Interpreter onet;

    public FaceDetector(AssetManager assetManager) throws IOException {
        Interpreter.Options options = new Interpreter.Options();
        // All three nets share these options.
        options.setNumThreads(4);
        pnet = new Interpreter(AiUtil.loadModelFile(assetManager, "pnet.tflite"), options);
        rnet = new Interpreter(AiUtil.loadModelFile(assetManager, "rnet.tflite"), options);
        onet = new Interpreter(AiUtil.loadModelFile(assetManager, "onet.tflite"), options);
    }

    /**
     * Finds the faces at least minFaceSize pixels wide, one FaceRect each.
     */
    public Vector<FaceRect> detect(Bitmap bitmap, int minFaceSize) {
        Vector<FaceRect> boxes = propose(bitmap, minFaceSize);
        // Order matters: rnet gets pnet's squared boxes, and onet gets rnet's squared boxes. Only
        // onet's boxes come out unsquared and with landmarks.
        boxes = refine(bitmap, boxes, rnet, 24, RNET_THRESHOLD, false);
        return refine(bitmap, boxes, onet, 48, ONET_THRESHOLD, true);
    }

    public final Vector<FaceRect> propose(Bitmap bitmap, int minFaceSize) {
        Vector<FaceRect> all = new Vector<>();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // pnet sees 12-pixel cells, so a face of minFaceSize is scaled down to 12 px first.
        for (float scale = 12f / minFaceSize; Math.min(width, height) * scale >= 12; scale *= PYRAMID_FACTOR) {
            int w = Math.round(width * scale), h = Math.round(height * scale);
            // Each level has a different size, so the input is resized every pass. The shape is
            // [1, w, h, 3], width first, to match toInput.
            pnet.resizeInput(0, new int[]{1, w, h, 3});
            // Output size of a 3x3 conv, a 2x2 pool of stride 2 (rounding up) and two 3x3 convs.
            int mapW = (w - 1) / 2 - 4, mapH = (h - 1) / 2 - 4;
            float[][][][] prob = new float[1][mapW][mapH][2];
            float[][][][] offsets = new float[1][mapW][mapH][4];
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, prob);
            outputs.put(1, offsets);
            pnet.runForMultipleInputsOutputs(
                    new Object[]{toInput(Bitmap.createScaledBitmap(bitmap, w, h, true))}, outputs);

            Vector<FaceRect> boxes = new Vector<>();
            for (int x = 0; x < mapW; x++) {
                for (int y = 0; y < mapH; y++) {
                    if (prob[0][x][y][1] > PNET_THRESHOLD) {
                        FaceRect box = new FaceRect();
                        // A map cell steps 2 px at this level and covers the 12 px window [2x, 2x
                        // + 11], inclusive. Dividing by scale maps it back to the bitmap, e.g. x =
                        // 5 at scale 0.3 gives 33..70.
                        box.rect[0] = Math.round(x * 2 / scale);
                        box.rect[1] = Math.round(y * 2 / scale);
                        box.rect[2] = Math.round((x * 2 + 11) / scale);
                        box.rect[3] = Math.round((y * 2 + 11) / scale);
                        box.weight = prob[0][x][y][1];
                        box.offsets = offsets[0][x][y];
                        box.valid = true;
                        boxes.add(box);
                    }
                }
            }
            // Suppression within a level runs at IoU 0.5, then across levels at 0.7 below.
            nms(boxes, 0.5f, false);
            all.addAll(boxes);
        }
        nms(all, 0.7f, false);
        for (FaceRect box : all) {
            // Offsets are applied only after suppression, so the nms calls compare the raw
            // windows. Squaring then gives the next stage an undistorted crop.
            box.applyOffsets();
            box.makeSquare();
        }
        return all;
    }

    /**
     * Runs rnet or onet on each box's crop and keeps the boxes that score above threshold, moved by
     * the net's offsets. The last stage also places the landmarks and suppresses boxes that lie
     * mostly inside a better one.
     */
    public final Vector<FaceRect> refine(Bitmap bitmap, Vector<FaceRect> boxes, Interpreter net,
                                         int size, float threshold, boolean last) {
        Vector<FaceRect> kept = new Vector<>();
        for (FaceRect box : boxes) {
            Bitmap crop = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The part of the box outside the bitmap stays transparent black.
            new Canvas(crop).drawBitmap(bitmap, box.toRect(), new Rect(0, 0, size, size),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            float[][] prob = new float[1][2];
            float[][] offsets = new float[1][4];
            float[][] landmarks = new float[1][10];
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, prob);
            outputs.put(1, offsets);
            if (last) {
                outputs.put(2, landmarks);
            }
            net.runForMultipleInputsOutputs(new Object[]{toInput(crop)}, outputs);
            if (prob[0][1] > threshold) {
                box.weight = prob[0][1];
                box.offsets = offsets[0];
                // Five x values, then five y values.
                for (int i = 0; last && i < 5; i++) {
                    box.landmarks[i] = new Point(
                            box.getLeft() + Math.round(box.getWidth() * landmarks[0][i]),
                            box.getTop() + Math.round(box.getHeight() * landmarks[0][i + 5]));
                }
                kept.add(box);
            }
        }
        // In the last stage, overlap is measured over the smaller box, so a box lying mostly
        // inside a better one is dropped even when its IoU is low.
        nms(kept, 0.7f, last);
        for (FaceRect box : kept) {
            box.applyOffsets();
            if (!last) {
                box.makeSquare();
            }
        }
        return kept;
    }

    /**
     * Non-maximum suppression: a box that overlaps a higher-scoring one by more than threshold is
     * marked invalid and removed. The overlap is over the union, or over the smaller box when
     * overMin is set.
     */
    public static void nms(Vector<FaceRect> boxes, float threshold, boolean overMin) {
        // Sorting by score, highest first, means each box is only suppressed by better ones. A box
        // already marked invalid suppresses nothing.
        boxes.sort((a, b) -> Float.compare(b.weight, a.weight));
        for (int i = 0; i < boxes.size(); i++) {
            FaceRect a = boxes.get(i);
            for (int j = i + 1; a.valid && j < boxes.size(); j++) {
                FaceRect b = boxes.get(j);
                // Coordinates are inclusive, hence + 1: for example, [0, 9] and [5, 14] overlap by
                // 5.
                int w = Math.min(a.rect[2], b.rect[2]) - Math.max(a.rect[0], b.rect[0]) + 1;
                int h = Math.min(a.rect[3], b.rect[3]) - Math.max(a.rect[1], b.rect[1]) + 1;
                if (!b.valid || w <= 0 || h <= 0) {
                    continue;
                }
                float overlap = w * h;
                float base = overMin ? Math.min(a.getArea(), b.getArea())
                        : a.getArea() + b.getArea() - overlap;
                if (overlap / base > threshold) {
                    b.valid = false;
                }
            }
        }
        // Boxes are removed only after the scan, so the indices stay stable while it runs.
        boxes.removeIf(box -> !box.valid);
    }

    /** The bitmap as the nets' input: one image of [x][y][R, G, B]. */
    public static float[][][][] toInput(Bitmap bitmap) {
        float[][][] pixels = AiUtil.normalizeImage(bitmap);
        // The loop transposes [y][x] to [x][y]. It shares the per-pixel arrays rather than copying
        // them.
        float[][][][] input = new float[1][bitmap.getWidth()][bitmap.getHeight()][];
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                input[0][x][y] = pixels[y][x];
            }
        }
        return input;
    }
}
