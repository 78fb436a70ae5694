// Stand-in for OpenCV's Android BaseLoaderCallback.
package org.opencv.android;

import android.content.Context;

/**
 * Unlike OpenCV's class, this drops the context and leaves onManagerConnected to subclasses.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    public BaseLoaderCallback(Context appContext) {
    }
}
