/*
 * Collects touch points as a Path plus a queue of integer points, draws that path on a canvas, and
 * later turns the queued points into a dense list of pixel positions relative to a bitmap rect.
 * addPoint feeds both the Path and the queue, and draw renders them shifted by the offsets.
 * getPathPoints drains the queue, so afterwards the line is no longer drawn, though the
 * first-point dot still is. reset clears the path, the queue and the first point so a new stroke
 * can start.
 */
package yo.lib.skyeraser.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import yo.lib.skyeraser.utils.Logger;

/**
 * Stores path drawn on the photo view
 */
public class ColorMarkerPathDrawable extends Drawable {
    public static final String LOG_TAG = "ColorMarkerPathDrawable";

    // first path point
    private Point myFirstPoint;
    // color, style and paint of path line
    private Paint myPaint = new Paint();
    // offset by x/y axis
    private int myHorizontalOffset;
    private int myVerticalOffset;
    // real image matrix
    private Matrix myInvertedMatrix;
    // drawn path
    private Path myPath = new Path();
    // path history for calculating flood fill strategy
    private ArrayDeque<Point> myPathHistory;
    // first path point paint
    private final Paint myFirstPointPaint;
    // if path was started
    private boolean myPathStarted;
    // step between two path point during calculation
    private int myPathCalculationStep = 1;
    // minimum distance between two points
    private int myMinimumPointDistance;
    // points outside of this rect are skipped
    private Rect myPointFilterRect;

    public ColorMarkerPathDrawable() {
        // Stroke width 0 makes Android draw a hairline one pixel wide whatever the canvas scale.
        myPaint.setAntiAlias(false);
        myPaint.setColor(Color.GREEN);
        myPaint.setStyle(Style.STROKE);
        myPaint.setStrokeWidth(0);

        myFirstPointPaint = new Paint();
        myFirstPointPaint.setColor(Color.GREEN);
        myFirstPointPaint.setStyle(Style.STROKE);
        myFirstPointPaint.setStrokeWidth(1);

        myPathHistory = new ArrayDeque<>();
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn before the first accepted point, and the line needs at least two queued
        // points, so a single tap shows only the dot.
        if (myFirstPoint != null) {
            canvas.drawPoint(myFirstPoint.x - myHorizontalOffset, myFirstPoint.y - myVerticalOffset, myFirstPointPaint);
            if (myPathHistory.size() > 1) {
                // Path.offset changes the path in place, so it is shifted into view space for
                // drawing and shifted back right after; without the second offset the stored path
                // would drift on every frame.
                myPath.offset(-myHorizontalOffset, -myVerticalOffset);
                canvas.drawPath(myPath, myPaint);
                myPath.offset(myHorizontalOffset, myVerticalOffset);
            }
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    // add new path point
    public void addPoint(float realX, float realY) {
        // The filter check and the queued Point use truncated int coordinates while the Path keeps
        // the floats. A point outside the filter rect is dropped entirely, so it can never become
        // the first point; Rect.contains excludes the right and bottom edges.
        if (myPointFilterRect != null && !myPointFilterRect.contains((int) realX, (int) realY)) {
            Logger.v(LOG_TAG, "addPoint: skipping. Not in rect");
        } else {
            if (!myPathStarted) {
                myFirstPoint = new Point((int) realX, (int) realY);
                myPath.moveTo(realX, realY);
                myPathStarted = true;
            } else {
                myPath.lineTo(realX, realY);
            }
            // Every accepted point is queued, including the first, so the queue holds one entry
            // per path vertex.
            myPathHistory.add(new Point((int) realX, (int) realY));
        }
    }

    // reset drawn path
    public void reset() {
        // Clearing myPathStarted makes the next accepted point open a fresh path with moveTo
        // instead of joining the old one.
        myPath.reset();
        myPathHistory.clear();
        myFirstPoint = null;
        myPathStarted = false;
    }

    public Paint getPaint() {
        return myPaint;
    }

    public Path getPath() {
        return myPath;
    }

    /**
     * Returns the live queue rather than a copy; getPathPoints empties it, and any caller that
     * polls it changes what draw shows.
     */
    public Deque<Point> getPathHistory() {
        return myPathHistory;
    }

    /**
     * Removes points from the front of the shared queue until one lies inside bitmapRect and,
     * shifted to rect-relative coordinates, is not yet in result. It returns that point in its
     * original coordinates, or null once the queue is empty; skipped points are lost from the
     * queue.
     */
    private Point getNextVisiblePoint(Rect bitmapRect, List<Point> result) {
        Deque<Point> pathHistory = getPathHistory();
        Point nextPoint;
        while (true) {
            nextPoint = pathHistory.pollFirst();
            if (nextPoint == null) {
                break;
            } else if (!bitmapRect.contains(nextPoint.x, nextPoint.y)) {
                Logger.v(LOG_TAG, "getNextVisiblePoint: %s skipping cause out of rect", nextPoint);
                continue;
            }

            Point addingPoint = new Point(nextPoint.x - bitmapRect.left, nextPoint.y - bitmapRect.top);
            if (result.contains(addingPoint)) {
                Logger.v(LOG_TAG, "getNextVisiblePoint: skipping %s cause already have such point", nextPoint);
                continue;
            }

            break;
        }

        return nextPoint;
    }

    // calculate strategy path points
    public List<Point> getPathPoints(Rect bitmapRect) {
        // Each accepted point is added rect-relative. The segment to the next queued point, which
        // is peeked rather than removed and not yet filtered, is then filled with interpolated
        // points, keeping only those inside bitmapRect. The segment end is added only later, as
        // the next point1, if it passes the checks. Interpolated points are not checked against
        // result, so duplicates can appear.
        Logger.v(LOG_TAG, "getPathPoints: path size=%d", getPathHistory().size());
        List<Point> result = new ArrayList<>();

        Deque<Point> pathHistory = getPathHistory();
        while (true) {
            Point point1 = getNextVisiblePoint(bitmapRect, result);
            if (point1 == null) {
                break;
            }
            Logger.v(LOG_TAG, "getPathPoints: processing point %s", point1);
            Point pathPoint1 = new Point(point1.x - bitmapRect.left, point1.y - bitmapRect.top);
            result.add(pathPoint1);

            Point point2 = pathHistory.peekFirst();
            // there is no next point
            if (point2 == null) {
                // The last point has no segment after it, so the loop goes round and ends when the
                // next poll returns null.
                continue;
            }

            // calculate subdraw points
            List<Point> pointsPath = calculatePathPoints(point1, point2);
            int addedPointsCount = 0;
            for (int i = 0; i < pointsPath.size(); i++) {
                Point point = pointsPath.get(i);
                if (bitmapRect.contains(point.x, point.y)) {
                    addedPointsCount++;
                    Logger.v(LOG_TAG, "getPathPoints: adding subpoint %s", point);
                    Point pathPoint = new Point(point.x - bitmapRect.left, point.y - bitmapRect.top);
                    result.add(pathPoint);
                }
            }
            Logger.v(LOG_TAG, "getPathPoints: added %d subpoints", addedPointsCount);
        }

        Logger.v(LOG_TAG, "getPathPoints: result size=%d", result.size());
        return result;
    }

    /**
     * Yields a point every myPathCalculationStep pixels along the line from start toward end, at
     * lengths strictly between zero and the distance, truncated to int. With step 1 from (0,0) to
     * (3,4): dist 5 and iterations 5, so lengths 1 to 4 give (0,0), (1,1), (1,2), (2,3). Equal
     * points give dist 0 and no points.
     */
    private List<Point> calculatePathPoints(Point startPoint, Point endPoint) {
        List<Point> points = new ArrayList<>();
        final float platformStep = myPathCalculationStep;
        final float dist = (float) calculateDistance(startPoint, endPoint);
        final int iterations = (int) (dist / platformStep);

        for (int i = 0; i < iterations; i++) {
            float length = platformStep * (i + 1);
            // When the distance is an exact multiple of the step, the last length equals dist;
            // this drops that point, which would be the end point itself.
            if (length >= dist) {
                break;
            }
            float x = startPoint.x + length / dist * (endPoint.x - startPoint.x);
            float y = startPoint.y + length / dist * (endPoint.y - startPoint.y);
            points.add(new Point((int) x, (int) y));
        }

        return points;
    }

    /**
     * Euclidean distance; the int operands are promoted to float before subtracting.
     */
    private double calculateDistance(int x1, int y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    private double calculateDistance(Point p1, Point p2) {
        return calculateDistance(p1.x, p1.y, p2.x, p2.y);
    }

    public void setPathCalculationStep(int pathCalculationStep) {
        myPathCalculationStep = pathCalculationStep;
    }

    public void setMinimumPointDistance(int minimumPointDistance) {
        myMinimumPointDistance = minimumPointDistance;
    }

    public void setStrokeWidth(float strokeWidth) {
        myPaint.setStrokeWidth(strokeWidth);
    }

    public void setInvertedMatrix(Matrix invertedMatrix) {
        myInvertedMatrix = invertedMatrix;
    }

    /**
     * Both offsets are subtracted in draw, turning stored coordinates into this drawable's canvas
     * coordinates.
     */
    public void setOffsets(int horizontalOffset, int verticalOffset) {
        myHorizontalOffset = horizontalOffset;
        myVerticalOffset = verticalOffset;
    }

    /**
     * Only later addPoint calls are filtered; points already queued are not re-checked, and null
     * turns filtering off.
     */
    public void setPointFilterRect(Rect rect) {
        myPointFilterRect = rect;
    }
}
