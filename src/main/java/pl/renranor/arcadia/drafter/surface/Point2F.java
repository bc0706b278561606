/*
 * Represents a mutable 2D point with float coordinates, with in-place arithmetic, distance and
 * touch matching. The in-place methods such as addToPoint change the receiver. The static add,
 * subtract, multiply and divide copy the first point and run the in-place method on the copy,
 * leaving both arguments untouched. Conversion to Point2I goes through that class's rounding
 * constructor, and Parcelable support writes x then y and reads them back in that same order.
 */
package pl.renranor.arcadia.drafter.surface;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Point2F implements Parcelable {

    /**
     * This is one shared instance with public fields, so calling an in-place method on it changes
     * the origin for every holder; use the static helpers or a copy instead.
     */
    public static final Point2F Zero = new Point2F(0, 0);

    public float x;
    public float y;

    public Point2F() {
        this(0, 0);
    }

    public Point2F(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point2F(Point2F point2f) {
        this.x = point2f.x;
        this.y = point2f.y;
    }

    /**
     * Each int widens to float exactly only up to magnitude 16777216, and larger values may lose
     * their low bits.
     */
    public Point2F(Point2I point2i) {
        this.x = point2i.x;
        this.y = point2i.y;
    }

    public Point2I toPoint2I() {
        return new Point2I(this);
    }

    public static List<Float> getXList(List<Point2F> list) {
        List<Float> xs = new ArrayList<>();
        for (Point2F point2i : list) {
            xs.add(point2i.x);
        }
        return xs;
    }

    public static List<Float> getYList(List<Point2F> list) {
        List<Float> ys = new ArrayList<>();
        for (Point2F point2i : list) {
            ys.add(point2i.y);
        }
        return ys;
    }

    /**
     * Sorts the list in place by one coordinate only. Collections.sort is stable, so points with
     * equal keys keep their prior relative order.
     */
    public static void sortPoints(List<Point2F> list, boolean sortByX) {
        if (sortByX) {
            Collections.sort(list, new Comparator<Point2F>() {
                @Override
                public int compare(Point2F o1, Point2F o2) {
                    if (o1.x < o2.x) {
                        return -1;
                    } else if (o1.x == o2.x) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        } else {
            Collections.sort(list, new Comparator<Point2F>() {
                @Override
                public int compare(Point2F o1, Point2F o2) {
                    if (o1.y < o2.y) {
                        return -1;
                    } else if (o1.y == o2.y) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Using getClass rather than instanceof means a subclass instance never equals a Point2F.
        // Coordinates are compared exactly, so points that differ only by float rounding are
        // unequal; equalsForTouch gives tolerant matching.
        if (obj != null && getClass() == obj.getClass()) {
            Point2F other = (Point2F) obj;
            return this.x == other.x && this.y == other.y;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the coordinates as 0.5*(x+y)*(x+y+1)+y and truncates to int, so (1,2) gives
        // 0.5*3*4+2 = 8. Fractions are dropped, so (0.5,0.5) gives 1.5 and then 1. Nearby points
        // can share a hash, but equal points still hash equally.
        return (int) (0.5f * (x + y) * (x + y + 1) + y);
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator on any device locale, so (1.5,-2) prints
        // as (1.50, -2.00).
        return String.format(Locale.US,"(%.2f, %.2f)", this.x, this.y);
    }

    /**
     * Matches when the distance is within touchSensitivity, inclusive. For example, (0,0) against
     * (3,4) is 5 apart, so a sensitivity of 5 matches and 4.9 does not.
     */
    public boolean equalsForTouch(Point2F point, float touchSensitivity) {
        return this.calcEuclideanDistance(point) <= touchSensitivity;
    }

    public float calcEuclideanDistance(Point2F point) {
        float a = this.x - point.x;
        float b = this.y - point.y;
        return (float) Math.sqrt(a * a + b * b);
    }

    public void addToPoint(float addX, float addY) {
        x += addX;
        y += addY;
    }

    public void addToPoint(Point2F point) {
        this.x += point.x;
        this.y += point.y;
    }

    public void addToPoint(Point2I point) {
        this.x += point.x;
        this.y += point.y;
    }

    public void subtractFromPoint(float subtractX, float subtractY) {
        x -= subtractX;
        y -= subtractY;
    }

    public void subtractFromPoint(Point2F point) {
        this.x -= point.x;
        this.y -= point.y;
    }

    public void subtractFromPoint(Point2I point) {
        this.x -= point.x;
        this.y -= point.y;
    }

    public void multiplyPoint(float number) {
        this.x *= number;
        this.y *= number;
    }

    /**
     * This is float division, so dividing by zero yields Infinity or NaN components instead of
     * throwing.
     */
    public void dividePoint(float number) {
        this.x /= number;
        this.y /= number;
    }

    public static Point2F add(Point2F p1, Point2F p2) {
        Point2F p = new Point2F(p1);
        p.addToPoint(p2);
        return p;
    }

    public static Point2F subtract(Point2F p1, Point2F p2) {
        Point2F p = new Point2F(p1);
        p.subtractFromPoint(p2);
        return p;
    }

    public static Point2F multiply(Point2F p1, float number) {
        Point2F p = new Point2F(p1);
        p.multiplyPoint(number);
        return p;
    }

    public static Point2F divide(Point2F p1, float number) {
        Point2F p = new Point2F(p1);
        p.dividePoint(number);
        return p;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
    }

    private Point2F(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
    }

    public static final Creator<Point2F> CREATOR = new Creator<Point2F>() {
        @Override
        public Point2F createFromParcel(Parcel source) {
            return new Point2F(source);
        }

        @Override
        public Point2F[] newArray(int size) {
            return new Point2F[size];
        }
    };
}
