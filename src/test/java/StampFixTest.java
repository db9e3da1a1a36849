/*
 * Runs StampFix on synthetic scans written to a fresh temporary folder: a black canvas with one
 * light, filled, turned rectangle, so expected sizes follow from the rectangle and the padding.
 * Each test makes its own StampFix and calls it in the program's order: loadImage, then fix, then
 * optionally resize and saveImage or saveImageB. fixedImage is the state each step reads or
 * replaces. Sizes allow 4 pixels either way to absorb rounding from rotation and edge finding.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** StampFix through the calls that Main's Load, Save, Batch and Reprocess handlers make. */
class StampFixTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void loadNativeLibrary() throws Exception {
        // Without the native library, the Mat constructors below fail with UnsatisfiedLinkError.
        Class.forName("Main"); // its static block loads OpenCV, as when the program starts
    }

    /** A light w x h stamp turned by angle degrees, centred on a black scan of sw x sh. */
    private String scan(String name, int sw, int sh, int w, int h, double angle) {
        // Mat takes rows before columns, so height comes first; the fill colour is in BGR order,
        // and its first channel, 200, is what the pixel checks read.
        Mat image = new Mat(sh, sw, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Point[] corners = new Point[4];
        new RotatedRect(new Point(sw / 2.0, sh / 2.0), new Size(w, h), angle).points(corners);
        Imgproc.fillConvexPoly(image, new MatOfPoint(corners), new Scalar(200, 210, 220));
        String path = dir.resolve(name).toString();
        // The file format follows the name's extension, so "scan.v1.jpg" is written as JPEG.
        Imgcodecs.imwrite(path, image);
        return path;
    }

    private static void assertSize(double w, double h, Mat image) {
        assertEquals(w, image.width(), 4, "width");
        assertEquals(h, image.height(), 4, "height");
    }

    @Test
    void loadAndFixStraightensAndPadsTheStamp() {
        StampFix stampFix = new StampFix();
        stampFix.loadImage(scan("tilted.png", 800, 400, 700, 350, -5), "tilted.png");
        // Padding 10 on every side: the 700 x 350 stamp becomes 720 x 370.
        Mat fixed = stampFix.fix(10, 0, 0);
        assertSize(720, 370, fixed);
        assertSize(720, 370, stampFix.fixedImage);
        // Upright: the corners of the padding are black, the middle is the stamp.
        assertEquals(0, fixed.get(3, 3)[0], 30);
        // Row 185, column 360 is the centre of the 370 x 720 result, inside the stamp.
        assertEquals(200, fixed.get(185, 360)[0], 30);
    }

    @Test
    void fixThrowsForAFileThatIsNotAnImage() throws Exception {
        Path bad = Files.writeString(dir.resolve("bad.png"), "not an image");
        StampFix stampFix = new StampFix();
        stampFix.loadImage(bad.toString(), "bad.png");
        // Loading a text file raises nothing; the failure shows only when fix reads it.
        assertThrows(Exception.class, () -> stampFix.fix(10, 0, 0));
    }

    @Test
    void preRotationTurnsTheWholeStampOnAnOblongScan() {
        StampFix stampFix = new StampFix();
        stampFix.loadImage(scan("side.png", 800, 400, 700, 350, 0), "side.png");
        // The third argument turns the result a quarter turn, so 720 x 370 becomes 370 wide and
        // 720 high.
        assertSize(370, 720, stampFix.fix(10, 0, 90));
    }

    @Test
    void postRotationGoesThroughFix2() {
        StampFix stampFix = new StampFix();
        stampFix.loadImage(scan("post.png", 800, 400, 700, 350, -5), "post.png");
        // With the second argument set, fix returns null and the turned result is found only in
        // fixedImage.
        assertNull(stampFix.fix(10, 90, 0));
        assertSize(370, 720, stampFix.fixedImage);
    }

    @Test
    void resizeGivesTheDocumentedSizesAndSaveWritesThem() {
        StampFix stampFix = new StampFix();
        stampFix.fixedImage = new Mat(300, 400, CvType.CV_8UC3, new Scalar(90, 90, 90));
        // On 400 x 300: "N" ignores 500; "P" 50 halves to 200 x 150; "H" 150 and "W" 200 set one
        // side and keep 4:3; "L" 800 sets the long side, giving 800 x 600.
        assertSize(400, 300, stampFix.resize("N", 500));
        assertSize(200, 150, stampFix.resize("P", 50));
        assertSize(200, 150, stampFix.resize("H", 150));
        assertSize(200, 150, stampFix.resize("W", 200));
        assertSize(800, 600, stampFix.resize("L", 800));
        String out = dir.resolve("saved.png").toString();
        stampFix.saveImage(out);
        // The file holds the last resize, 800 x 600.
        assertSize(800, 600, Imgcodecs.imread(out));

        stampFix.fixedImage = new Mat(400, 300, CvType.CV_8UC3, new Scalar(90, 90, 90));
        // On a portrait 300 x 400, "L" sets the height: 600 x 800.
        assertSize(600, 800, stampFix.resize("L", 800));
    }

    @Test
    void batchSavesBesideTheSourceOrInTheTargetFolder() throws Exception {
        StampFix stampFix = new StampFix();
        stampFix.loadImage(scan("scan.v1.jpg", 400, 300, 300, 150, 4), "scan.v1.jpg");
        stampFix.fix(10, 0, 0);
        stampFix.resize("N", 500);

        // 300 x 150 plus 20 each way gives 320 x 170. Only the last extension is replaced:
        // "scan.v1" plus "_fixed" plus ".jpg", "Source" keeping the scan's format.
        stampFix.saveImageB("_fixed", "Source", false, "");
        assertSize(320, 170, Imgcodecs.imread(dir.resolve("scan.v1_fixed.jpg").toString()));

        Path target = Files.createDirectory(dir.resolve("out"));
        // The folder is passed with a trailing slash, and ".png" changes the extension.
        stampFix.saveImageB("_b", ".png", true, target + "/");
        assertTrue(Files.exists(target.resolve("scan.v1_b.png")));
    }

    @Test
    void reprocessReplacesTheFixedImage() {
        StampFix stampFix = new StampFix();
        String path = scan("again.png", 800, 400, 700, 350, -5);
        stampFix.loadImage(path, "again.png");
        Mat first = stampFix.fix(10, 0, 0);
        // Reloading with an empty name as reprocessing does; padding 30 gives 700 + 60 by 350 +
        // 60, that is 760 x 410, in a new Mat.
        stampFix.loadImage(path, "");
        stampFix.fix(30, 0, 0);
        assertNotSame(first, stampFix.fixedImage);
        assertSize(760, 410, stampFix.fixedImage);
    }
}
