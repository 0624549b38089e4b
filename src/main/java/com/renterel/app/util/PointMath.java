/*
 * 2D point transforms built on one rotation, rotatePoint, with scale and translate steps composed
 * in a fixed order. The Point overloads convert to PointF, do the float math and truncate the
 * result toward zero with an int cast.
 */
package com.renterel.app.util;

import android.graphics.Point;
import android.graphics.PointF;

public class PointMath {

    /**
     * Standard rotation by delta degrees: (1, 0) rotated by 90 becomes about (0, 1), with float
     * rounding leaving tiny non-zero parts.
     */
    public static PointF rotatePoint(PointF pointF, float delta){
        double arc=Math.toRadians(delta);
        double x1= pointF.x* Math.cos(arc)- pointF.y* Math.sin(arc);
        double y1= pointF.x* Math.sin(arc)+ pointF.y* Math.cos(arc);
        PointF result=new PointF((float)x1,(float)y1);
        return result;
    }

    // Rotates the point, scales it and subtracts it from nextpoint
    public static PointF transformPoint(PointF pointF, float scale,float rotationAngle,PointF nextpoint){
        PointF source=rotatePoint(pointF,rotationAngle);
        // With p (1, 0), scale 2, angle 0 and nextpoint (10, 10), the result is (8, 10).
        double x1=nextpoint.x- source.x*scale;
        double y1=nextpoint.y- source.y*scale;
        PointF result=new PointF((float)x1,(float)y1);
        return result;
    }

    public static Point transformPoint(Point pointF, float scale,float rotationAngle,Point nextpoint){
        PointF ptf=new PointF(pointF);
        PointF nextF=new PointF(nextpoint);
        PointF rpoint= transformPoint(ptf,scale,rotationAngle,nextF);
        Point result=new Point((int)rpoint.x,(int)rpoint.y);
        return result;
    }


    /**
     * The anchor is rotationCenter rotated by rotationAngle2, scaled by scale2 and moved by
     * nextpoint. pointF is then rotated, scaled and subtracted from that anchor.
     */
    public static PointF transformPoint(PointF pointF, float scale, float rotationAngle, PointF rotationCenter, PointF nextpoint, float scale2, float rotationAngle2){
        PointF rotationCenterpoint=rotatePoint(rotationCenter,rotationAngle2);
        PointF newptf= transformPoint(pointF,scale,rotationAngle,new PointF(rotationCenterpoint.x*scale2+nextpoint.x,rotationCenterpoint.y*scale2+nextpoint.y));
        return newptf;
    }

    public static Point transformPoint(Point pointF, float scale, float rotationAngle, Point rotationCenter, Point nextpoint, float scale2, float rotationAngle2){
        PointF ptf=new PointF(pointF);
        PointF rcf=new PointF(rotationCenter);
        PointF ntf=new PointF(nextpoint);
        PointF rpoint= transformPoint(ptf,scale,rotationAngle,rcf,ntf,scale2,rotationAngle2);
        Point result=new Point((int)rpoint.x,(int)rpoint.y);
        return result;
    }

   // Moves start relative to nextpoint, undoes the scale, then undoes the rotation
   public static PointF inverseTransform(float scale,float rotationAngle, PointF nextpoint,PointF start){
       PointF s1=new PointF(start.x-nextpoint.x,start.y-nextpoint.y);
       // A zero scale gives infinite or NaN coordinates. For example, start (12, 10), nextpoint
       // (10, 10), scale 2 and angle 0 give (1, 0).
       s1.x=s1.x*1.0f/scale;
       s1.y=s1.y*1.0f/scale;
       PointF s2=rotatePoint(s1,-rotationAngle);
       return s2;
   }

    /**
     * This runs in the reverse order of inverseTransform: scale, then rotate by rotationAngle,
     * then add offset; offset changes only the new point.
     */
    public static PointF scaleRotateOffset(PointF start,PointF offset,float scale,float rotationAngle){
        PointF s1=new PointF(start.x*scale,start.y*scale);
        PointF s2=rotatePoint(s1,rotationAngle);
        s2.offset(offset.x,offset.y);
        return s2;
    }

    public static PointF inverseTransformFull(PointF start, PointF offset, float scale, float rotationAngle, PointF rotationCenter, float scale2, float rotationAngle2){
            // rotationCenter serves as the translation that inverseTransform removes.
            PointF s1=scaleRotateOffset(start,offset,scale,rotationAngle);
            return inverseTransform(scale2,rotationAngle2,rotationCenter,s1);
    }

    public static Point inverseTransformFull(Point start, Point offset, float scale, float rotationAngle, Point rotationCenter, float scale2, float rotationAngle2){
        PointF s1=new PointF(start);
        PointF o1=new PointF(offset);
        PointF rc=new PointF(rotationCenter);
        PointF result=inverseTransformFull(s1,o1, scale,  rotationAngle, rc ,scale2,rotationAngle2);
        return new Point((int)result.x,(int)result.y);
    }


}
