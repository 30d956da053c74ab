package face.model;

import android.content.res.AssetManager;

import org.tensorflow.lite.Interpreter;

/**
 * Builds its interpreter from the base class's loaded model and options, completing BaseFaceModel.
 */
public class FaceModelVariantB extends BaseFaceModel {

    public FaceModelVariantB(AssetManager assetManager) {

        super(assetManager);

        interpreter = new Interpreter(modelBuffer, options);

    }

}
