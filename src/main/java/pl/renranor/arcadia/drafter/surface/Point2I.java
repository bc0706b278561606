/*
 * Represents a mutable 2D point with int coordinates, ordered by x then y so it can be sorted or
 * kept in sorted collections. Addition, subtraction and multiplication delegate to MathUtil and
 * are declared to throw ArithmeticException. The static add and subtract work on a copy of the
 * first argument. A Point2F converts in by rounding, and Parcelable support writes x then y as
 * ints and reads them back in the same order.
 */
package pl.renranor.arcadia.drafter.surface;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.renranor.arcadia.drafter.utility.MathUtil;

public class Point2I implements Comparable<Point2I>, Parcelable {

    /**
     * This is one shared instance with public mutable fields, so in-place methods must not be
     * called on it.
     */
    public static final Point2I Zero = new Point2I(0, 0);

    public int x;
    public int y;

    public Point2I() {
        this(0, 0);
    }

    public Point2I(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point2I(Point2I point2i) {
        this.x = point2i.x;
        this.y = point2i.y;
    }

    public Point2I(Point2F point2f) {
        // Math.round rounds half toward positive infinity, so 2.5f becomes 3 and -2.5f becomes -2.
        this.x = Math.round(point2f.x);
        this.y = Math.round(point2f.y);
    }

    public Point2F toPoint2F() {
        return new Point2F(this);
    }

    public static List<Integer> getXList(List<Point2I> list) {
        List<Integer> xs = new ArrayList<>();
        for (Point2I point2i : list) {
            xs.add(point2i.x);
        }
        return xs;
    }

    public static List<Integer> getYList(List<Point2I> list) {
        List<Integer> ys = new ArrayList<>();
        for (Point2I point2i : list) {
            ys.add(point2i.y);
        }
        return ys;
    }

    public static void sortPoints(List<Point2I> list, boolean sortByX) {
        if (sortByX) {
            Collections.sort(list, new Comparator<Point2I>() {
                @Override
                public int compare(Point2I o1, Point2I o2) {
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
            Collections.sort(list, new Comparator<Point2I>() {
                @Override
                public int compare(Point2I o1, Point2I o2) {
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
        if (obj != null && getClass() == obj.getClass()) {
            Point2I other = (Point2I) obj;
            return this.x == other.x && this.y == other.y;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same pairing as Point2F: (1,2) gives 0.5*3*4+2 = 8 and (2,1) gives 7, so
        // swapped coordinates hash apart.
        return (int) (0.5f * (x + y) * (x + y + 1) + y);
    }

    @Override
    public int compareTo(Point2I o) {
        if (this.x != o.x)
            return (this.x < o.x ? -1 : 1);

        if (this.y != o.y)
            return (this.y < o.y ? -1 : (this.y > o.y ? 1 : 0));

        return 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,"(%d, %d)", this.x, this.y);
    }

    public float calcEuclideanDistance(Point2I point) {
        // Casting to float before subtracting keeps a large difference, such as Integer.MAX_VALUE
        // minus a negative value, from overflowing int.
        float a = (float) this.x - point.x;
        float b = (float) this.y - point.y;
        return (float) Math.sqrt(a * a + b * b);
    }

    public void addToPoint(Point2I point) throws ArithmeticException {
        // x is assigned before the y step runs, so if the y step throws, the receiver keeps its
        // already changed x; subtractFromPoint and multiplyPoint behave the same way. The static
        // add and subtract work on a copy, so their inputs stay intact.
        this.x = MathUtil.addExact(this.x, point.x);
        this.y = MathUtil.addExact(this.y, point.y);
    }

    public void subtractFromPoint(Point2I point) throws ArithmeticException {
        this.x = MathUtil.subtractExact(this.x, point.x);
        this.y = MathUtil.subtractExact(this.y, point.y);
    }

    public void multiplyPoint(int number) throws ArithmeticException {
        this.x = MathUtil.multiplyExact(this.x, number);
        this.y = MathUtil.multiplyExact(this.y, number);
    }

    public static Point2I add(Point2I p1, Point2I p2) throws ArithmeticException {
        Point2I p = new Point2I(p1);
        p.addToPoint(p2);
        return p;
    }

    public static Point2I subtract(Point2I p1, Point2I p2) throws ArithmeticException {
        Point2I p = new Point2I(p1);
        p.subtractFromPoint(p2);
        return p;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor below, x then y.
        dest.writeInt(this.x);
        dest.writeInt(this.y);
    }

    private Point2I(Parcel in) {
        this.x = in.readInt();
        this.y = in.readInt();
    }

    public static final Creator<Point2I> CREATOR = new Creator<Point2I>() {
        @Override
        public Point2I createFromParcel(Parcel source) {
            return new Point2I(source);
        }

        @Override
        public Point2I[] newArray(int size) {
            return new Point2I[size];
        }
    };
}
