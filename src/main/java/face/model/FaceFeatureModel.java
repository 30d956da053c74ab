/*
 * Compares two face bitmaps with the mfn.tflite TensorFlow Lite model in one standalone class.
 * loadModel reads the model from assets, sets 4 threads, and builds the interpreter, so a newly
 * constructed object can run at once. compareFaces scales both images to 112x112, builds a batch
 * of two with toInputTensors, and runs it to get two 192-value embeddings. It then L2-normalizes
 * them in place and passes them to computeDistanceScore, which turns their squared distance into a
 * score from 0 to 1.
 */
package face.model;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.AI.FaceVerify.utils.AiUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.tensorflow.lite.Interpreter;

public class FaceFeatureModel {

    // 模型参数
    public static final String MODEL_FILE = "mfn.tflite"; // 模型名称

    // TF 成员
    public Interpreter interpreter; // Tf推理器
    public ByteBuffer modelBuffer;
    public Interpreter.Options options;

    public FaceFeatureModel(AssetManager assetManager) {

        // 加载模型
        loadModel(assetManager);

    }


    // 模型加载
    public void loadModel(AssetManager assetManager) {

        options = new Interpreter.Options();
        options.setNumThreads(4);

        try {

            modelBuffer = AiUtil.loadModelFile(assetManager, MODEL_FILE);

        } catch (IOException e) {
            // A model that can't be read fails construction with its cause.
            throw new UncheckedIOException(e);
        }

        // Built last, after the model bytes and options are ready; a model that can't be read
        // stops construction before this line.
        interpreter = new Interpreter(modelBuffer, options);

    }


    // 人脸比对
    public float compareFaces(Bitmap src, Bitmap dis) {

        // 缩放到模型输入尺寸
        src = Bitmap.createScaledBitmap(src,
                112, 112, true);
        dis = Bitmap.createScaledBitmap(dis
                , 112, 112, true);


        float[][][][] input = toInputTensors(src, dis);

        // Row 0 receives the embedding of src and row 1 that of dis, in batch order.
        float[][] embedding = new float[2][192]; // 192


        // 推理
        interpreter.run(input, embedding);

        // 归一化（原地修改 embedding）
        double epsilon = 1e-10;

        // After normalizing, each embedding has length 1, so their squared distance lies between 0
        // and 4, which is the range the score thresholds cover.
        AiUtil.l2Normalize(embedding, epsilon);

        return computeDistanceScore(embedding);

    }


    // 计算距离得分
    public final float computeDistanceScore(float[][] embedding) {

        float total_diff = 0f;

        float[] embedding1 = embedding[0];
        float[] embedding2 = embedding[1];

        // 计算高纬度距离
        for (int i = 0; i < 192; i++) {

            total_diff += Math.pow(embedding1[i] - embedding2[i], 2);
        }

        float currentScore = 0f;

        // Counts the 0.01-spaced thresholds up to 4.00 that lie above total_diff; at 1.2,
        // thresholds 1.21 to 4.00 give 280 × 0.0025 = 0.7, identical vectors give 1.0, and a
        // distance of 4 or more gives 0.
        for (int i = 0; i < 400; i++) {

            float compNum = (i + 1) * (0.01f);

            if (total_diff < compNum) {

                currentScore += 0.0025;
            }
        }

        return currentScore;
    }


    // 转换为输入张量
    public final float[][][][] toInputTensors(Bitmap src, Bitmap dis) {

        Bitmap[] bitmaps = new Bitmap[]{src, dis};

        // 转换Bitmap为输入格式
        int[] arrInputTensorShape = new int[]{2, 112, 112, 3};

        float[][][][] result = new float[arrInputTensorShape[0]][arrInputTensorShape[1]
                ][arrInputTensorShape[2]][arrInputTensorShape[3]];

        // 将取到的图片转换为input
        for (int i = 0; i < arrInputTensorShape[0]; i++) {

            // Each batch slot is replaced by AiUtil.normalizeImage's array, so src must be slot 0
            // and dis slot 1.
            result[i] = AiUtil.normalizeImage(bitmaps[i]);
        }

        return result;

    }

}
