package com.AI.FaceVerify.baseImage;

import android.graphics.Bitmap;

/**
 * Receives the outcome of BaseImageDispose.dispose: a tip code when the photo is refused, or the
 * square face crop once it is accepted.
 */
public interface BaseImageCallBack {

    /**
     * Tips seen: -1 for no face, -2 for two faces, -3 for a crop under 200 px.
     */
    void onProcessTips(int tip);

    void onCompleted(Bitmap bitmap);
}
