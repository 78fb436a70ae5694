// Stand-in for OpenCV's Android loader callback (the served Android package lacks the calls used).
package org.opencv.android;

/**
 * Only SUCCESS and INIT_FAILED are here, while OpenCV also defines other statuses and
 * onPackageInstall.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
