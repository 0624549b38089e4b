/*
 * Runs face detection through the shared FaceMarkKits singleton and turns its key-point list into
 * the geometry stored in a FaceInfo. detectFace must be called first: it re-centres every point on
 * the result bitmap. getAlphaBitmap and getRgbaBitmap only read what that last detection left in
 * the singleton. The helpers pick or average points at fixed indices of the list, and getKeyPoint
 * numbers them 1 to 9 so that getArchPoints can collect them in a fixed order.
 */
package com.renterel.app.util;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.garvenor.imageprocessingkit.kits.FaceMarkKits;
import com.renterel.app.data.source.local.model.FaceInfo;

import java.util.ArrayList;
import java.util.List;

public class FaceLandmarks {
    public static Bitmap detectFace(Bitmap bitmap,Bitmap bitmapAlpha, final FaceInfo faceInfo){
        FaceMarkKits.getInstance().detectFace(bitmap,bitmapAlpha);
        Bitmap bitmapResult=FaceMarkKits.getInstance().getResult();
        List<Point> list = FaceMarkKits.getInstance().getResultFaceKeyPoint();
        // A null point list means no face was found; the method then returns null and leaves
        // faceInfo untouched.
        if (list==null){
            bitmapResult=null;
        }else{
            // Points are changed in place to be relative to the bitmap centre: in a 400x300
            // result, (250, 100) becomes (50, -50).
            for (Point pt:list){
                pt.x=pt.x-bitmapResult.getWidth()/2;
                pt.y=pt.y-bitmapResult.getHeight()/2;
            }
            faceInfo.setArchPoints(FaceLandmarks.getArchPoints(list));
            faceInfo.setFaceWidth(getFaceWidth(list));
            faceInfo.setRotation(getRollAngle(list));
            // The sort key is the detection time in milliseconds, written as a decimal string.
            faceInfo.setSort(""+System.currentTimeMillis());
        }
        return bitmapResult;
    }

    public static Bitmap getAlphaBitmap(){
        return FaceMarkKits.getInstance().getResultAlpha();
    }

    public static Bitmap getRgbaBitmap(){
        return FaceMarkKits.getInstance().getResultRgba();
    }

    public static Point getChin(List<Point> list) {
        Point pt = new Point(list.get(8));
        return pt;
    }

    // Get roll rotation angle
    public static float getRollAngle(List<Point> list) {
        Point nosePointTop = list.get(27);
        Point nosePointBottom = list.get(30);
        // The ratio is the horizontal offset over the vertical drop between the two nose points.
        // Top (10, 0) and bottom (0, 20) give 10/20 = 0.5, and atan turns that into about 26.6
        // degrees. Equal y values divide by zero in float, giving plus or minus 90 degrees, or NaN
        // if the x values also match.
        float ratio = (float)(nosePointTop.x-nosePointBottom.x)*(1.0f)/(float)(nosePointBottom.y-nosePointTop.y);
        double arc = Math.atan(ratio);
        float delta = (float)Math.toDegrees(arc);
        return delta;
    }

    public static Point getLeftBrowInner(List<Point> list) {
        Point pt = new Point(list.get(21));
        return pt;
    }

    public static Point getRightBrowInner(List<Point> list) {
        Point pt = new Point(list.get(22));
        return pt;
    }

    public static Point getLeftEyeCenter(List<Point> list) {
        // Integer division truncates toward zero, which matters because centred points can be
        // negative: (-3 + 0) / 2 is -1.
        int x = (list.get(40).x + list.get(41).x) / 2;
        int y = (list.get(40).y + list.get(41).y) / 2;
        Point pt = new Point(x, y);
        return pt;
    }

    public static Point getRightEyeCenter(List<Point> list) {
        int x = (list.get(46).x + list.get(47).x) / 2;
        int y = (list.get(46).y + list.get(47).y) / 2;
        Point pt = new Point(x, y);
        return pt;
    }

    public static Point getUpperLipTop(List<Point> list) {
        Point pt = new Point(list.get(51));
        return pt;
    }

    public static Point getLowerLipBottom(List<Point> list) {
        Point pt = new Point(list.get(57));
        return pt;
    }

    public static Point getNoseCenter(List<Point> list) {
        Point leftEye = getLeftEyeCenter(list);
        Point rightEye = getRightEyeCenter(list);
        Point centerEye = new Point((int)((leftEye.x + rightEye.x)*0.5), (int)((leftEye.y + rightEye.y)*0.5));
        Point upperLip = getUpperLipTop(list);
        // The result lies halfway between the midpoint of the two eye centres and the top of the
        // upper lip.
        Point nose = new Point((int)(0.5*centerEye.x + 0.5*upperLip.x), (int)(0.5*centerEye.y + 0.5*upperLip.y));
        return nose;
    }

    public static Point getNoseBottom(List<Point> list) {
        Point pt = new Point(list.get(30));
        return pt;
    }

    public static Point getKeyPoint(List<Point> list, int type) {
        Point pt = null;
        // Any type outside 1 to 9 leaves pt null.
        switch (type) {
            case 1:
                pt = getChin(list);
                break;
            case 2:
                pt = getLeftBrowInner(list);
                break;
            case 3:
                pt = getRightBrowInner(list);
                break;
            case 4:
                pt = getLeftEyeCenter(list);
                break;
            case 5:
                pt = getRightEyeCenter(list);
                break;
            case 6:
                pt = getUpperLipTop(list);
                break;
            case 7:
                pt = getLowerLipBottom(list);
                break;
            case 8:
                pt = getNoseCenter(list);
                break;
            case 9:
                pt = getNoseBottom(list);
                break;
        }
        return pt;
    }

    public static int getFaceWidth(List<Point> list) {
        // The width is the straight-line distance between points 0 and 16, truncated: (0, 0) and
        // (30, 40) give 50.
        int width = (int)Math.sqrt( (list.get(16).x - list.get(0).x)*(list.get(16).x - list.get(0).x) + (list.get(16).y - list.get(0).y)*(list.get(16).y - list.get(0).y) );
        return width;
    }

    public static List<Point> getArchPoints(List<Point> list) {
        List<Point> lstPoints = new ArrayList<Point>();
        // Element i - 1 of the result is key point type i, so the chin always comes first and the
        // nose bottom last.
        for (int i = 1; i<=9; i++) {
            lstPoints.add(getKeyPoint(list, i));
        }
        return lstPoints;
    }
}
