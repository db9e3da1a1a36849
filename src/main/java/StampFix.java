/*
 * Straightens a dark object on a lighter background, crops it out of an image, then resizes and
 * saves the result. loadImage fills originalImage. fix pads and pre-rotates that image, thresholds
 * a blurred copy, and fits a minimum-area rectangle around the contour points that are not near
 * the edges. It then levels and crops that rectangle from the unblurred copy, or hands off to fix2
 * when an extra rotation is asked for. Both methods store their crop in fixedImage; resize scales
 * it into resizedImage, which saveImage and saveImageB write, so calls must run load, fix, resize,
 * save in that order.
 */
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;


public class StampFix {
    /**
     * Image read by loadImage; fix clones it, so this source is never altered.
     */
    public Mat originalImage = new Mat();
    /**
     * Stays null until fix or fix2 runs, so calling resize before then throws a
     * NullPointerException.
     */
    public Mat fixedImage;
    public Mat resizedImage;

    private String originalImagePath;
    private String originalFilename;

    /**
     * Pixel distance from any edge within which contour points are ignored.
     */
    final static double boundingThreshold = 3;
    /**
     * Median blur aperture; medianBlur needs an odd value above 1.
     */
    final static int blurRange = 11;
    /**
     * Gray levels at or below 100 become 255 (foreground) under the inverted threshold; brighter
     * pixels become 0.
     */
    final static double binaryImageThreshold = 100;


    /**
     * imread returns an empty Mat instead of throwing when the file can't be read; fName is kept
     * for saveImageB's alternate directory.
     */
    public void loadImage( String filename, String fName) {
        originalImage = Imgcodecs.imread(filename);
        originalImagePath = filename;
        originalFilename = fName;
    }

    /**
     * Picks the target size by mode: N keeps the size, P scales both sides by dblX percent, H or W
     * sets that side to dblX and scales the other proportionally, and L sets the longer side.
     * Example: L with dblX 400 on an image 800 tall and 600 wide gives 300 wide by 400 tall.
     */
    public Mat resize(String strX, double dblX) {
        Mat image = fixedImage.clone();
        final Mat resized = new Mat();
        double iH = image.height();
        double iW = image.width();
        final Size sz;
        if (strX.equals("N")) {
            sz = new Size(iW, iH);
        } else if (strX.equals("P")) {
            sz = new Size(iW * dblX / 100, iH * dblX / 100);
        } else if (strX.equals("H")) {
            sz = new Size(iW * dblX / iH, dblX);
        } else if (strX.equals("W")) {
            sz = new Size(dblX, iH * dblX / iW);
        } else if (strX.equals("L")) {
            if (iH > iW) {
                sz = new Size(iW * dblX / iH, dblX);
            } else {
                sz = new Size(dblX, iH * dblX / iW);
            }
        } else {
            // Any other mode passes an empty Size with no scale factors to resize.
            sz = new Size();
        }

        Imgproc.resize(image, resized, sz);
        resizedImage = resized;
        return resized;
    }

    /**
     * Splits the name at its last dot only, so "a.b.jpg" gives "a.b" and "jpg". An ext containing
     * "Source" keeps the original extension; any other ext is appended verbatim and so needs its
     * own dot. With dPath, PathB is prefixed with no separator added. A name without a dot yields
     * one token, and the Source branch then throws ArrayIndexOutOfBoundsException.
     */
    public void saveImageB( String suff, String ext, boolean dPath, String PathB) {
        if(dPath){
        String[] tokens = originalFilename.split("\\.(?=[^\\.]+$)");
        String savedFileName = "";
        if (ext.matches("(.*)Source(.*)")) {
            savedFileName = PathB + tokens[0] + suff + "." + tokens[1];
        } else {
            savedFileName = PathB + tokens[0] + suff + ext;
        }
        Imgcodecs.imwrite(savedFileName, resizedImage);
        }else {
            String[] tokens = originalImagePath.split("\\.(?=[^\\.]+$)");
            String savedFileName = "";
            if (ext.matches("(.*)Source(.*)")) {
                savedFileName = tokens[0] + suff + "." + tokens[1];
            } else {
                savedFileName = tokens[0] + suff + ext;
            }
            Imgcodecs.imwrite(savedFileName, resizedImage);
        }

    }

    /**
     * Writes resizedImage, so resize must run first; the extension in filename chooses the format.
     */
    public void saveImage(String filename) {
        Imgcodecs.imwrite(filename, resizedImage);
    }


    /**
     * The test is strict: with width 1000, x 998.5 is 1.5 from the edge and counts, but x 997 is
     * exactly 3 away and does not.
     */
    private boolean isOnBoundary( Point p, Mat image ) {
        double x = p.x;
        double y = p.y;

        if ( Math.abs(x) < boundingThreshold || Math.abs(x - image.width()) < boundingThreshold )
            return true;

        if ( Math.abs(y) < boundingThreshold || Math.abs(y - image.height()) < boundingThreshold )
            return true;

        return false;
    }

    /**
     * A nonzero rot delegates to fix2, and then this method returns null, leaving the result only
     * in fixedImage.
     */
    public Mat fix( double pad, double rot, double prerot ) {
        Mat image = originalImage.clone();
        double oH = image.rows();
        double oW = image.cols();
        Mat image2 = new Mat();
        double rect_diag1 = Math.sqrt(oH * oH + oW * oW); //calculate diagonal length
        // Padding by the diagonal minus each side keeps the content on the canvas at any rotation.
        // Example: 300 rows by 400 cols has a diagonal of 500, so 200 rows go on top and bottom
        // and 100 cols on each side, giving 700 by 600.
        int diffH = (int) rect_diag1 - (int) oH; //calculate vertical pad length
        int diffW = (int) rect_diag1 - (int) oW; //calculate horizontal pad length
        Core.copyMakeBorder(image, image2, diffH, diffH, diffW, diffW, Core.BORDER_CONSTANT, new Scalar(0)); // pad image on all sides

        oH = image2.rows();
        oW = image2.cols();
        Point center = new Point(oW / 2.0, oH / 2.0); // rotate image by interested angle
        // Positive angles in getRotationMatrix2D turn counterclockwise, so the negation makes a
        // positive prerot turn clockwise.
        prerot = -prerot;
        Mat rotImage = Imgproc.getRotationMatrix2D(center, prerot, 1);
        Size pyt_size1 = new Size(image2.width(), image2.height());
        Imgproc.warpAffine(image2, image2, rotImage, pyt_size1, Imgproc.INTER_CUBIC);

        // Unblurred copy, kept for the final crop.
        Mat image3 = image2.clone();
        Imgproc.medianBlur(image2, image2, blurRange);
        Mat binary = new Mat();
        binary.create(new Size(image2.cols(), image2.rows()), CvType.CV_8UC1); // create empty result image
        binary.setTo(new Scalar(0));
        Mat temp = new Mat();
        Imgproc.cvtColor(image2, temp, Imgproc.COLOR_BGR2GRAY);
        // The constant padding is 0, so it also becomes foreground here.
        Imgproc.threshold(temp, binary, binaryImageThreshold, 255.0, Imgproc.THRESH_BINARY_INV); //To Convert Image to binary image
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        // All contours are pooled into one point set, so the rectangle spans every dark region
        // except points near the canvas edge.
        List<Point> pt = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            Imgproc.contourArea(contours.get(i));
            for (int j = 0; j < contours.get(i).toArray().length; j++) {
                Point p = contours.get(i).toArray()[j];
                if(!isOnBoundary(p, image2)){
                    pt.add(p);
                }
            }
        }
        MatOfPoint2f pts = new MatOfPoint2f();
        pts.fromList(pt);

        RotatedRect minRect = Imgproc.minAreaRect(pts);//Get bounding rectangle

        Point[] point = new Point[4];
        minRect.points(point);

        for (int i = 0; i < 4; i++) {
            Imgproc.line(image2, point[i], point[(i + 1) % 4], new Scalar(255, 0, 0));//Draw contour around object
        }
        Mat rotated = new Mat();
        Mat cropped = new Mat();
        double angle = minRect.angle;
        final Size rect_size = minRect.size;
// rotated rectangle
        if (minRect.angle < -45) {
            angle += 90.0;
            double tmp = rect_size.width;
            rect_size.width = rect_size.height;
            rect_size.height = tmp;
        }
// Perform the affine transformation
        Mat M = Imgproc.getRotationMatrix2D(minRect.center, angle, 1);
        // Rotating about the rectangle center leaves that center fixed, so it can serve directly
        // as the crop center.
        Imgproc.warpAffine(image3, rotated, M, image3.size(), Imgproc.INTER_CUBIC);
        if (rot == 0){
            // getRectSubPix takes a full size around a center, so adding pad twice extends each
            // side by pad.
            rect_size.width += pad * 2;
            rect_size.height += pad * 2;
            Imgproc.getRectSubPix(rotated, rect_size, minRect.center, cropped);
            fixedImage = cropped;

            return cropped;
        }else {
            fix2(rotated, pad, rot);
        }

        return null;
    }

    /**
     * Applies rot, negated like prerot, on a square canvas whose side equals the input diagonal,
     * then re-detects the object as fix does. It crops the upright bounding box of the found
     * rectangle without leveling it, so the crop keeps its tilt.
     */
    public Mat fix2( Mat rotated, double pad, double rot) {
        final Mat image = rotated.clone();
        rot = -rot;
        double oH = image.rows();
        double oW = image.cols();
        Point center = new Point(oW / 2.0, oH / 2.0); // rotate image by interested angle
        Mat rotImage = Imgproc.getRotationMatrix2D(center, rot, 1);
        Mat image2 = new Mat();
        double rect_diag1 = Math.sqrt(oH * oH + oW * oW); //calculate diagonal length
        Size pyt_size1 = new Size(rect_diag1, rect_diag1); //New image size
        Imgproc.warpAffine(image, image2, rotImage, pyt_size1, Imgproc.INTER_CUBIC); //Rotate image to get infinity view

        Mat image3 = image2.clone();
        Imgproc.medianBlur(image2, image2, blurRange);
        Mat binary = new Mat();
        binary.create(new Size(image2.cols(), image2.rows()), CvType.CV_8UC1); // create empty result image
        binary.setTo(new Scalar(0));
        Mat temp = new Mat();
        Imgproc.cvtColor(image2, temp, Imgproc.COLOR_BGR2GRAY);
        Imgproc.threshold(temp, binary, binaryImageThreshold, 255.0, Imgproc.THRESH_BINARY_INV); //To Convert Image to binary image
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        List<Point> pt = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            Imgproc.contourArea(contours.get(i));
            for (int j = 0; j < contours.get(i).toArray().length; j++) {
                Point p = contours.get(i).toArray()[j];
                if(!isOnBoundary(p, image2)){
                    pt.add(p);
                }
            }
        }
        MatOfPoint2f pts = new MatOfPoint2f();
        pts.fromList(pt);

        RotatedRect minRect = Imgproc.minAreaRect(pts); //Get bounding rectangle

        Point[] point = new Point[4];
        minRect.points(point);

        for (int i = 0; i < 4; i++) {
            Imgproc.line(image2, point[i], point[(i + 1) % 4], new Scalar(255, 0, 0)); //Draw contour around object
        }
        Mat cropped = new Mat();
        final Size rect_size = minRect.size;
        double angle = minRect.angle;
        double w = rect_size.width;
        double h = rect_size.height;
        double theta = angle;
// find the new w and h bounding box dimensions
        double bbw = Math.abs(w * Math.cos(Math.toRadians(theta))) + Math.abs(h * Math.sin(Math.toRadians(theta))) + pad * 2;
        double bbh = Math.abs(w * Math.sin(Math.toRadians(theta))) + Math.abs(h * Math.cos(Math.toRadians(theta)))+pad*2;
// Cropping Bounding-Box After Pad
        Size bb_size = new Size(bbw, bbh);
        System.out.println("w - " + w);
        System.out.println("h - " + h);
        System.out.println("bbw - " + bbw);
        System.out.println("bbh - " + bbh);
        // Crops from the unblurred image3, centered on the detected rectangle.
        Imgproc.getRectSubPix(image3, bb_size, minRect.center, cropped);
        fixedImage = cropped;

        return cropped;
    }


}
