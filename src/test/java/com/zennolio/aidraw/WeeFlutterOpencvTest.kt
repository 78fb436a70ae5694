/*
 * Checks the OpenCV plugin on small PNGs written to a temporary folder. square() draws the input
 * image. Each call's byte reply is decoded back into a Mat and measured by white-pixel count,
 * alpha channel or returned ratio.
 */
package com.zennolio.aidraw

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WeeFlutterOpencvTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var dart: DartSide

    @Before
    fun start() {
        dart = DartSide()
    }

    /** A black image with a white square of the given side, as a PNG file. */
    private fun square(side: Int, channels: Int = 3): File {
        val image = Mat.zeros(40, 40, CvType.CV_8UC(channels))
        // Thickness -1 fills the rectangle from 10 to 10 + side - 1 inclusive, so it covers
        // exactly side × side pixels of the 40 × 40 image.
        Imgproc.rectangle(image, Point(10.0, 10.0), Point(10.0 + side - 1, 10.0 + side - 1), Scalar.all(255.0), -1)
        return folder.newFile("square$side-$channels.png").also { Imgcodecs.imwrite(it.path, image) }
    }

    private fun decode(bytes: Any?) = Imgcodecs.imdecode(MatOfByte(*(bytes as ByteArray)), Imgcodecs.IMREAD_UNCHANGED)

    /**
     * COLOR_BGR2GRAY needs three channels, so this helper suits replies decoded as BGR, such as
     * drawE's here.
     */
    private fun whitePixels(bytes: Any?) = Mat().also { Imgproc.cvtColor(decode(bytes), it, Imgproc.COLOR_BGR2GRAY) }.let { Core.countNonZero(it) }

    @Test
    fun erodesAndDilates() {
        val file = square(10).path
        val counts = listOf(2, 5, 8).map { whitePixels(dart.call("wee_flutter_opencv", "drawE", hashMapOf("file" to file, "edge" to it, "noise" to 1.0))) }
        // Starting from a 10 × 10 square, edge 2 shrinks it to 8 × 8 = 64 pixels, edge 5 leaves
        // 100, and edge 8 grows it to 12 × 12 = 144.
        assertEquals(listOf(64, 100, 144), counts)
    }

    @Test
    fun hardEdgeDrawsOpaqueLinesOnATransparentBackground() {
        val image = Mat(40, 40, CvType.CV_8UC3, Scalar.all(255.0))
        Imgproc.line(image, Point(20.0, 0.0), Point(20.0, 39.0), Scalar.all(0.0), 3)
        val file = folder.newFile("line.png").also { Imgcodecs.imwrite(it.path, image) }
        // The input is a white image with a black vertical line, 3 pixels thick, along column 20.
        val out = decode(dart.call("wee_flutter_opencv", "hardEdge", hashMapOf("file" to file.path, "edge" to 6, "noise" to 50.0)))
        assertEquals(4, out.channels())
        // Mat.get takes the row first and the column second. Pixel (20, 19) lies on the line and
        // must be opaque, while (20, 2) is background and must be fully transparent.
        assertEquals(255.0, out.get(20, 19)[3], 0.0)
        assertEquals(0.0, out.get(20, 2)[3], 0.0)
    }

    @Test
    fun similarityIsTheRatioOfNonZeroPixels() {
        val ratio = dart.call("wee_flutter_opencv", "similarityImage", hashMapOf("root" to square(10, 4).readBytes(), "mirror" to square(5, 4).readBytes()))
        // A 5 × 5 square has 25 white pixels and a 10 × 10 square has 100, which gives 0.25.
        assertEquals(0.25, ratio)
    }

    @Test
    fun anUnreadableFileGivesNull() {
        val args = hashMapOf("file" to File(folder.root, "missing.png").path, "edge" to 5, "noise" to 1.0)
        assertNull(dart.call("wee_flutter_opencv", "drawE", args))
        assertNull(dart.call("wee_flutter_opencv", "hardEdge", args))
    }
}
