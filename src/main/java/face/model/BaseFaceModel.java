/*
 * Shared base for comparing two faces with a TensorFlow Lite model. The constructor loads
 * mfn.tflite from assets into modelBuffer and sets 4 threads in options, but leaves interpreter
 * null. Each subclass must build the interpreter after super returns, before compareFaces can run.
 * compareFaces scales both bitmaps to 112x112, runs them as one batch of two, L2-normalizes the
 * two 192-value embeddings, and maps their squared distance to a score from 0 to 1.
 */
package face.model;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.AI.FaceVerify.utils.AiUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.tensorflow.lite.Interpreter;

public abstract class BaseFaceModel {

    // 模型参数
    public static final String MODEL_FILE = "mfn.tflite"; // 模型名称

    // TF 成员
    public Interpreter interpreter; // Tf推理器
    public ByteBuffer modelBuffer;
    public Interpreter.Options options;

    public BaseFaceModel(AssetManager assetManager) {

        // Runs before the subclass constructor body, so modelBuffer and options are already set
        // when a subclass builds its interpreter.
        loadModel(assetManager);

    }


    // 模型加载（推理器由子类创建）
    public void loadModel(AssetManager assetManager) {

        //设置配置项
        options = new Interpreter.Options();

        //设置线程数
        options.setNumThreads(4);

        try {

            modelBuffer = AiUtil.loadModelFile(assetManager, MODEL_FILE);

        } catch (IOException e) {
            // A model that can't be read fails construction with its cause.
            throw new UncheckedIOException(e);
        }

    }

    // 人脸比对
    public float compareFaces(Bitmap src, Bitmap dis) {

        // 缩放到模型输入尺寸
        src = Bitmap.createScaledBitmap(src, 112, 112, true);
        dis = Bitmap.createScaledBitmap(dis, 112, 112, true);

        float[][][][] input = toInputTensors(src, dis);
        // The output must match the model: one 192-value row for src and one for dis.
        float[][] embedding = new float[2][192]; // 192

        // 推理
        interpreter.run(input, embedding);

        // 归一化（原地修改 embedding）
        double epsilon = 1e-10;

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

        // Adds 0.0025 for each threshold from 0.01 to 4.00 that total_diff falls below; with
        // total_diff 0.5, thresholds 0.51 through 4.00 count (350 of them), giving about 0.875.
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

            // Each slot is replaced by the array that normalizeImage returns, so the arrays
            // allocated above for the slots go unused.
            result[i] = AiUtil.normalizeImage(bitmaps[i]);
        }

        return result;

    }

}
