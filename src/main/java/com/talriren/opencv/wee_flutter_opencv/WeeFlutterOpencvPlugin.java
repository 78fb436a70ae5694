/*
 * Loads OpenCV when the plugin attaches to the engine, then answers three image calls on the
 * "wee_flutter_opencv" channel. "drawE" reads an image file and returns it eroded, dilated or
 * unchanged as PNG bytes. "hardEdge" turns a file into gray Canny line art on a transparent
 * background. "similarityImage" compares how many non-black pixels two encoded images have. The
 * two file cases catch any exception and answer null, but "similarityImage" has no such guard.
 */
package com.talriren.opencv.wee_flutter_opencv;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class WeeFlutterOpencvPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  final String TAG = "WeeOpenCV";

  MethodChannel channel;
  Context context;

  BaseLoaderCallback mLoaderCallBack;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();

    // The callback only logs the load status, and no call case waits on it.
    mLoaderCallBack = new BaseLoaderCallback(context) {

      @Override
      public void onManagerConnected(int status) {

        if (status != SUCCESS) {
          Log.e(TAG, "Load OpenCV error");
        } else {
          Log.e(TAG, "OpenCV loaded successfully");
        }
      }
    };

    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wee_flutter_opencv");
    channel.setMethodCallHandler(this);

    // initDebug tries the OpenCV native library packaged with the app; only when that fails is the
    // asynchronous loader asked for version 3.0.0, which reports later through the same callback.
    if (!OpenCVLoader.initDebug()) {
      Log.e(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
      OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this.context, mLoaderCallBack);

    } else {
      Log.e(TAG, "OpenCV library found inside package. Using it!");
      mLoaderCallBack.onManagerConnected(LoaderCallbackInterface.SUCCESS);
    }
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "drawE":
        try {
          HashMap<String, Object> arg = (HashMap<String, Object>) call.arguments;
          String file = (String) arg.get("file");
          // Dart may send an int or a double, so the value is parsed from its string form and
          // truncated toward zero, e.g. 7.9 becomes 7.
          int edge = (new Double(arg.get("edge").toString())).intValue();
          double noise = (new Double(arg.get("noise").toString())).doubleValue();
          Log.e("HardEdge2", "Args: Edge:" + edge + " noise:" + noise);

          Mat src = Imgcodecs.imread(file, Imgcodecs.IMREAD_UNCHANGED);
          // Edge 5 is the neutral point: edge 8 gives width 3 and a 3x3 dilation, edge 2 gives
          // width -3 and a 3x3 erosion, and edge 5 returns the image unchanged; noise is only
          // logged here.
          int width = edge - 5;
          MatOfByte buff = new MatOfByte();

          Mat dst = new Mat(src.height(), src.width(), CvType.CV_8UC4);

          if (width == 0) {
            Imgcodecs.imencode(".png", src, buff);
            result.success(buff.toArray());
            return;
          }

          Mat kernel;
          if (width < 0) {
            width = -width;
            kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(width, width));
            // Erode and dilate give dst the size and type of src, so the four-channel
            // preallocation does not set the output format.
            Imgproc.erode(src, dst, kernel);
          } else if (width > 0) {
            kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(width, width));
            Imgproc.dilate(src, dst, kernel);
          }
          Imgcodecs.imencode(".png", dst, buff);
          result.success(buff.toArray());
        } catch (Exception e) {
          // A missing key, a bad cast or an OpenCV error ends here, and Dart receives null instead
          // of an error.
          e.printStackTrace();
          result.success(null);
        }
        break;
      case "hardEdge":
        try {
          HashMap<String, Object> arg = (HashMap<String, Object>) call.arguments;
          String file = (String) arg.get("file");
          int edge = (new Double(arg.get("edge").toString())).intValue();
          // GaussianBlur needs an odd kernel size, so an even edge drops by one, e.g. 6 becomes 5.
          if (edge % 2 == 0) {
            edge--;
          }
          double noise = (new Double(arg.get("noise").toString())).doubleValue();
          Log.e("HardEdge", "Args: Edge:" + edge + " noise:" + noise);
          Mat src = Imgcodecs.imread(file, Imgcodecs.IMREAD_UNCHANGED);
          Mat gray = new Mat();

          Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
          Mat inverted = new Mat(src.height(), src.width(), CvType.CV_8UC4);

          Core.bitwise_not(gray, inverted);
          Mat blurred = new Mat(src.height(), src.width(), CvType.CV_8UC4);

          Imgproc.GaussianBlur(inverted, blurred, new Size(edge, edge), 0);

          Mat canny = new Mat(src.height(), src.width(), CvType.CV_8UC1);

          // Canny runs on the source image with a fixed low threshold of 100 and the Dart noise
          // value as high threshold, marking edges 255 on 0.
          Imgproc.Canny(src, canny, 100, noise);
          // For edge 5 and above, a 2x2 dilation thickens each edge by about a pixel.
          if (edge >= 5) {
            Mat thickenKernel = new Mat(2, 2, CvType.CV_8UC1, Scalar.all(1));
            Imgproc.dilate(canny, canny, thickenKernel);
          }

          Imgproc.threshold(canny, canny, 127, 255, Imgproc.THRESH_BINARY_INV);
          Mat lines = canny.clone();
          // Inverted to dark lines on white, then blurred so line borders become gray steps.
          Imgproc.GaussianBlur(canny, lines, new Size(3, 3), 0);

          Mat offset = new Mat(canny.height(), canny.width(), CvType.CV_8UC1, Scalar.all(100));

          // Saturating subtraction lowers every pixel by 100, so pure background becomes 155 and
          // line cores stay 0.
          Core.subtract(lines, offset, lines);
          Mat alpha = new Mat(canny.height(), canny.width(), CvType.CV_8UC1);

          // Pixels above 150 become transparent and the rest opaque: background at 155 gets alpha
          // 0, while a border pixel blurred to 240 becomes 140 and stays as opaque gray.
          Imgproc.threshold(lines, alpha, 150, 255, Imgproc.THRESH_BINARY_INV);

          Mat out = new Mat(src.height(), src.width(), CvType.CV_8UC1);
          // The gray lines are used for all three color channels, with alpha as the fourth
          // channel.
          List<Mat> listMat = Arrays.asList(lines, lines, lines, alpha);
          Core.merge(listMat, out);
          MatOfByte buff = new MatOfByte();
          Imgcodecs.imencode(".png", out, buff);

          result.success(buff.toArray());
          for (Mat mat : Arrays.asList(src, gray, inverted, blurred, canny, lines, offset, alpha, out, buff)) {
            mat.release();
          }

        } catch (Exception e) {
          e.printStackTrace();
          result.success(null);
        }
        break;
      case "similarityImage":
        HashMap<String, Object> arg = call.arguments();
        byte[] root = (byte[]) arg.get("root");
        byte[] mirror = (byte[]) arg.get("mirror");

        Mat rootImage = Imgcodecs.imdecode(new MatOfByte(root), Imgcodecs.IMREAD_UNCHANGED);
        Mat rootGray = new Mat();
        // COLOR_RGBA2GRAY expects a four-channel decode and ignores alpha, so the counts depend
        // only on color.
        Imgproc.cvtColor(rootImage, rootGray, Imgproc.COLOR_RGBA2GRAY);

        Mat mirrorImage = Imgcodecs.imdecode(new MatOfByte(mirror), Imgcodecs.IMREAD_UNCHANGED);
        Mat mirrorGray = new Mat();
        Imgproc.cvtColor(mirrorImage, mirrorGray, Imgproc.COLOR_RGBA2GRAY);

        double rootNonZero = Core.countNonZero(rootGray);
        double mirrorNonZero = Core.countNonZero(mirrorGray);

        // Ratio of non-black pixels, e.g. 8000 over 10000 gives 0.8; if root has none, double
        // division yields Infinity, or NaN when mirror has none either.
        result.success(mirrorNonZero / rootNonZero);
        break;
      // Unknown methods are logged and answered with notImplemented.
      default:
        Log.e(TAG, "Method " + call.method + " not implemented");
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared, and the loaded OpenCV library stays in the process.
    channel.setMethodCallHandler(null);
  }
}
