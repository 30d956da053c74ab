/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter, whose native library is built
 * only for Android and does not load on the JVM that hosts the Robolectric tests. It keeps the real
 * API's signatures for the members this library calls and hands the work to the TensorFlow Lite
 * C API of org.bytedeco:tensorflow-lite: the Java float arrays are copied into the input tensors,
 * the model is invoked, and the output tensors are copied back into the output arrays.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.tensorflowlite.TfLiteInterpreterOptions;
import org.bytedeco.tensorflowlite.TfLiteModel;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class Interpreter {

    public static class Options {

        int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    // Kept as fields so that the native model memory lives as long as the interpreter.
    private final BytePointer modelData;
    private final TfLiteModel model;
    private final org.bytedeco.tensorflowlite.TfLiteInterpreter interpreter;
    private boolean allocated;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("Model ByteBuffer should not be null");
        }
        // The bytes are copied, so any ByteBuffer works here, while real TensorFlow Lite requires
        // a direct or memory-mapped buffer.
        ByteBuffer buffer = byteBuffer.duplicate();
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        modelData = new BytePointer(bytes);
        model = TfLiteModelCreate(modelData, bytes.length);
        if (model == null || model.isNull()) {
            throw new IllegalArgumentException("ByteBuffer is not a valid TensorFlow Lite model");
        }
        TfLiteInterpreterOptions interpreterOptions = TfLiteInterpreterOptionsCreate();
        TfLiteInterpreterOptionsSetNumThreads(interpreterOptions, options.numThreads);
        interpreter = TfLiteInterpreterCreate(model, interpreterOptions);
        TfLiteInterpreterOptionsDelete(interpreterOptions);
    }

    public void run(Object input, Object output) {
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, output);
        runForMultipleInputsOutputs(new Object[]{input}, outputs);
    }

    public void resizeInput(int idx, int[] dims) {
        check(TfLiteInterpreterResizeInputTensor(interpreter, idx, dims, dims.length), "resize input " + idx);
        allocated = false;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (!allocated) {
            check(TfLiteInterpreterAllocateTensors(interpreter), "allocate tensors");
            allocated = true;
        }
        for (int i = 0; i < inputs.length; i++) {
            // Only float arrays of the tensor's exact size work here, while real TensorFlow Lite
            // also takes other types and resizes inputs to the array shape.
            float[] values = new float[count(inputs[i])];
            copy(inputs[i], values, 0, true);
            check(TfLiteTensorCopyFromBuffer(TfLiteInterpreterGetInputTensor(interpreter, i),
                    new FloatPointer(values), values.length * 4L), "copy input " + i);
        }
        check(TfLiteInterpreterInvoke(interpreter), "invoke");
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            float[] values = new float[count(output.getValue())];
            FloatPointer pointer = new FloatPointer(values.length);
            check(TfLiteTensorCopyToBuffer(TfLiteInterpreterGetOutputTensor(interpreter, output.getKey()),
                    pointer, values.length * 4L), "copy output " + output.getKey());
            pointer.get(values);
            copy(output.getValue(), values, 0, false);
        }
    }

    private static void check(int status, String what) {
        if (status != kTfLiteOk) {
            throw new IllegalArgumentException("TensorFlow Lite failed to " + what
                    + " (status " + status + "); check the shapes of the arrays");
        }
    }

    /** The number of floats in a float array of any depth. */
    private static int count(Object array) {
        if (array instanceof float[]) {
            return ((float[]) array).length;
        }
        int total = 0;
        for (int i = 0; i < Array.getLength(array); i++) {
            total += count(Array.get(array, i));
        }
        return total;
    }

    /** Copies between a float array of any depth and a flat one in row-major order. */
    private static int copy(Object array, float[] flat, int offset, boolean toFlat) {
        if (array instanceof float[]) {
            float[] row = (float[]) array;
            if (toFlat) {
                System.arraycopy(row, 0, flat, offset, row.length);
            } else {
                System.arraycopy(flat, offset, row, 0, row.length);
            }
            return offset + row.length;
        }
        for (int i = 0; i < Array.getLength(array); i++) {
            offset = copy(Array.get(array, i), flat, offset, toFlat);
        }
        return offset;
    }
}
