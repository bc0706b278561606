/*
 * Converts points between screen space and abstract grid space, and tests touches, nodes, segments
 * and custom-object outlines for hits, overlaps and intersections. Screen space is float, has y
 * growing downward and is offset by the camera position and scaled by curL. Abstract space is
 * integer, has y growing upward and is scaled by gridFactor. Most hit and membership tests call
 * calcDistPointToLineSegment and compare the result with maxDist, while intersection tests combine
 * relativeCCW orientation signs. Nothing is stored between calls: camera data comes from the
 * CameraState or GridModel passed in, and door and text helpers build screen geometry from two
 * endpoints.
 */
package pl.renranor.arcadia.drafter.surface;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.CustomObject;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.model.Wall;
import pl.renranor.arcadia.drafter.surface.Grid.CameraState;
import pl.renranor.arcadia.drafter.surface.Grid.GridModel;
import pl.renranor.arcadia.drafter.utility.Pair;
import pl.renranor.arcadia.drafter.utility.Triplet;

import timber.log.Timber;

/**
 * Class responsible for coordinate transformations, hit testing and line segment operations.
 */

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class GeometryTools {

    // Coordinate transformation
    public static Point2I screenPointToAbstractPoint(Point2F screenPoint, CameraState cameraState) {
        // Adding the camera position gives world pixels, and dividing by curL and rounding snaps
        // to the nearest grid index. y is negated because screen y grows down and abstract y grows
        // up. Example: screen (10, 20), camera (90, 80), curL 50 gives (100, 100), then indices
        // (2, -2), then (20, -20) after multiplying by gridFactor 10.
        Point2F finalPoint = Point2F.add(screenPoint, cameraState.cameraPos);
        float abstractX = Math.round(finalPoint.x / cameraState.curL);
        float abstractY = Math.round(finalPoint.y / cameraState.curL) * -1;
        if (abstractX > Integer.MAX_VALUE || abstractY > Integer.MAX_VALUE) {
            Timber.e("Overflow occurred when transforming a screen point to abstract point");
            return null;
        }
        Point2I res = new Point2I((int) abstractX, (int) abstractY);
        Timber.v("Overflow ratio = %f %f", abstractX / Integer.MAX_VALUE, abstractY / Integer.MAX_VALUE);
        try {
            // Turns grid indices into abstract units. An ArithmeticException here yields null, so
            // callers must handle a null result.
            res.multiplyPoint(cameraState.gridFactor);
        } catch (ArithmeticException e) {
            Timber.e(e, "Overflow occurred when transforming a screen point to abstract point");
            return null;
        }
        Timber.v("Overflow ratio = %f %f", res.x / (float) Integer.MAX_VALUE, res.y / (float) Integer.MAX_VALUE);
        return res;
    }

    // Same transform, but gridFactor is applied before rounding, so the result is not snapped to a
    // grid multiple. Example: world x 75, curL 50, gridFactor 10 gives 1.5 * 10 = 15 here, while
    // screenPointToAbstractPoint gives round(1.5) * 10 = 20.
    public static Point2I screenPointToAbstractPointNoGrid(Point2F screenPoint, CameraState cameraState) {
        Point2F finalPoint = Point2F.add(screenPoint, cameraState.cameraPos);

        float abstractX = (finalPoint.x / cameraState.curL) * cameraState.gridFactor;
        float abstractY = ((finalPoint.y * -1) / cameraState.curL) * cameraState.gridFactor;
        if (abstractX > Integer.MAX_VALUE || abstractY > Integer.MAX_VALUE) {
            Timber.e("Overflow occurred when transforming a screen point to abstract point");
            return null;
        }
        return new Point2I(Math.round(abstractX), Math.round(abstractY));
    }

    // Inverse of the screen-to-abstract transform: negate y, divide by gridFactor, scale by curL,
    // then remove the camera offset. Example: (20, -20) with gridFactor 10, curL 50 and camera
    // (90, 80) becomes (20, 20), (2, 2), (100, 100) and finally (10, 20), the screen point it came
    // from.
    public static Point2F abstractPointToScreenPoint(Point2I abstractPoint, CameraState cameraState) {
        Point2F finalPoint = new Point2F(abstractPoint.x, abstractPoint.y * -1);
        finalPoint.dividePoint(cameraState.gridFactor);
        finalPoint.multiplyPoint(cameraState.curL);
        finalPoint = Point2F.subtract(finalPoint, cameraState.cameraPos);
        return finalPoint;
    }

    // A round trip through the snapping transform, so the result is the screen position of the
    // nearest grid point. A null from the first step is passed on.
    public static Point2F screenPointToClosestScreenGridPoint(Point2F screenPoint, CameraState cameraState) {
        Point2I absPoint = screenPointToAbstractPoint(screenPoint, cameraState);
        if (absPoint == null) {
            return null;
        }
        return abstractPointToScreenPoint(absPoint, cameraState);
    }

    // ceil picks the first grid line at or after the start on each axis, so each returned offset
    // lies in [0, gridL). Example: start (130, -70) and gridL 50 give indices 3 and -1, so the
    // offsets are 150 - 130 = 20 and -50 + 70 = 20.
    public static Point2F findStartingScreenPoint(Point2F startingPt, float gridL) {
        int abX = (int) Math.ceil((double) startingPt.x / gridL);
        int abY = (int) Math.ceil((double) startingPt.y / gridL);
        Timber.d("Abstract starting point x = %d, y = %d", abX, abY);

        float scrX = abX * gridL - startingPt.x;
        float scrY = abY * gridL - startingPt.y;
        return new Point2F(scrX, scrY);
    }

    // Mutates the given point, rounding each coordinate to the nearest multiple of gridFactor.
    // Math.round rounds halves up, so x = 15 becomes 20 but x = -15 becomes -10.
    public static void adjustToGrid(Point2I point, int gridFactor) {
        point.x = Math.round(point.x / (float) gridFactor) * gridFactor;
        point.y = gridFactor * Math.round(point.y / (float) gridFactor);
        Timber.i("Adjusted to grid: %s", point);
    }

    // Point on element collision tools
    public static boolean positionHasOverlapWith(Point2I position, List<? extends DrawElement2Point> elements, int skipIndex, float maxDist) {
        // Returns true at the first element within maxDist of the position, so an empty list gives
        // false. skipIndex -1 checks every element; another index skips that one element, such as
        // the one being moved.
        for (int i = 0; i < elements.size(); i++) {
            if (skipIndex != -1 && i == skipIndex) {
                continue;
            }
            DrawElement2Point element = elements.get(i);
            if (pointBelongsToLineSegment(element.getNode1Pos(), element.getNode2Pos(), position, maxDist)) {
                return true;
            }
        }
        return false;
    }

    // An element whose node equals curPos exactly is ignored, so resting on a shared node is not
    // an overlap. A position near a node but not equal to it still counts.
    public static boolean positionHasOverlapWithNoEndpoints(Point2I curPos, List<? extends DrawElement2Point> allElements, int skipIndex, float maxDist) {
        for (int i = 0; i < allElements.size(); i++) {
            if (skipIndex != -1 && i == skipIndex) {
                continue;
            }
            DrawElement2Point element = allElements.get(i);
            if (curPos.equals(element.getNode1Pos()) || curPos.equals(element.getNode2Pos())) {
                continue;
            }
            if (pointBelongsToLineSegment(element.getNode1Pos(), element.getNode2Pos(), curPos, maxDist)) {
                return true;
            }
        }
        return false;
    }

    // Both nodes must be within maxDist of the same wall. Distance to a segment is convex, so
    // every point between the nodes is then also within maxDist. Returns the first matching wall
    // index in list order, or -1.
    public static int elementBelongsToWall(Point2I node1, Point2I node2, List<Wall> walls, float maxDist) {
        for (int i = 0; i < walls.size(); i++) {
            Wall w = walls.get(i);
            Timber.i("Checking if element [%s, %s] belongs to wall: [%s, %s]", node1, node2, w.getNode1Pos(), w.getNode2Pos());
            if (pointBelongsToLineSegment(w.getNode1Pos(), w.getNode2Pos(), node1, maxDist)
                    && pointBelongsToLineSegment(w.getNode1Pos(), w.getNode2Pos(), node2, maxDist)) {
                return i;
            }
        }
        return -1;
    }

    // Same test as elementBelongsToWall, but collects every matching wall index in ascending
    // order; returns an empty list when none match.
    public static List<Integer> elementBelongsToWalls(Point2I node1, Point2I node2, List<Wall> walls, float maxDist) {
        List<Integer> walledElement = new ArrayList<>();
        for (int i = 0; i < walls.size(); i++) {
            Wall w = walls.get(i);
            Timber.i("Checking if element [%s, %s] belongs to wall: [%s, %s]", node1, node2, w.getNode1Pos(), w.getNode2Pos());
            if (pointBelongsToLineSegment(w.getNode1Pos(), w.getNode2Pos(), node1, maxDist)
                    && pointBelongsToLineSegment(w.getNode1Pos(), w.getNode2Pos(), node2, maxDist)) {
                walledElement.add(i);
            }
        }
        return walledElement;
    }

    // Overlap tools
    public static boolean elementsShareEndpoint(DrawElement2Point elem1 , DrawElement2Point elem2) {
        return lineSegmentsShareEndpoint(elem1.getNode1Pos(), elem1.getNode2Pos(), elem2.getNode1Pos(), elem2.getNode2Pos());
    }

    // Uses exact equals, so nodes that only lie within a touch tolerance of each other do not
    // count as shared.
    public static boolean lineSegmentsShareEndpoint(Point2I l1n1, Point2I l1n2, Point2I l2n1, Point2I l2n2) {
        return l1n1.equals(l2n1) || l1n1.equals(l2n2) ||
                l1n2.equals(l2n1) || l1n2.equals(l2n2);
    }

    public static boolean pointBelongsToLineSegment(final Point2F node1, final Point2F node2, Point2F point, float maxDist) {
        float dist = calcDistPointToLineSegment(node1, node2, point);
        Timber.i("Point %s to line segment [%s, %s], dist = %f", point, node1, node2, dist);
        // The comparison is inclusive, so a distance exactly equal to maxDist is a hit, and
        // maxDist 0 needs an exact hit.
        if (dist <= maxDist) {
            return true;
        }
        return false;
    }

    public static boolean pointBelongsToLineSegment(Point2I node1, Point2I node2, Point2I point, float maxDist) {
        return pointBelongsToLineSegment(node1.toPoint2F(), node2.toPoint2F(), point.toPoint2F(), maxDist);
    }

    // Orientation test: each segment's endpoints must lie on opposite sides of, or on, the other
    // segment's line (product <= 0). Touching endpoints count. Collinear but separate segments
    // give two equal nonzero signs and fail. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives 1 *
    // -1 and -1 * 1, so true.
    public static boolean lineSegmentsIntersect(Point2F l1_p1, Point2F l1_p2, Point2F l2_p1, Point2F l2_p2) {
        return relativeCCW(l1_p1.x, l1_p1.y, l1_p2.x, l1_p2.y, l2_p1.x, l2_p1.y)*
                relativeCCW(l1_p1.x, l1_p1.y, l1_p2.x, l1_p2.y, l2_p2.x, l2_p2.y) <= 0
                &&
                relativeCCW(l2_p1.x, l2_p1.y, l2_p2.x, l2_p2.y, l1_p1.x, l1_p1.y)*
                        relativeCCW(l2_p1.x, l2_p1.y, l2_p2.x, l2_p2.y, l1_p2.x, l1_p2.y) <= 0;
    }

    public static boolean lineSegmentsIntersect(Point2I l1n1, Point2I l1n2, Point2I l2n1, Point2I l2n2) {
        return lineSegmentsIntersect(l1n1.toPoint2F(), l1n2.toPoint2F(), l2n1.toPoint2F(), l2n2.toPoint2F());
    }

    public static boolean lineSegmentsIntersectNoEndpoints(Point2I l1Node1, Point2I l1Node2, Point2I l2Node1, Point2I l2Node2, float maxDist) {
        if (!lineSegmentsIntersect(l1Node1, l1Node2, l2Node1, l2Node2)) {
            return false;
        }
        // Counts how many of segment 2's nodes lie within maxDist of segment 1, and below the
        // reverse.
        int endpointsBelonging1 = 0;
        if (pointBelongsToLineSegment(l1Node1, l1Node2, l2Node1, maxDist)) {
            endpointsBelonging1++;
        }
        if (pointBelongsToLineSegment(l1Node1, l1Node2, l2Node2, maxDist)) {
            endpointsBelonging1++;
        }
        int endpointsBelonging2 = 0;
        if (pointBelongsToLineSegment(l2Node1, l2Node2, l1Node1, maxDist)) {
            endpointsBelonging2++;
        }
        if (pointBelongsToLineSegment(l2Node1, l2Node2, l1Node2, maxDist)) {
            endpointsBelonging2++;
        }
        // One node resting on the other segment with nothing resting back is a T junction, not a
        // crossing. Two segments each touching once at an exactly equal node meet at a corner.
        // Example: (0,0)-(10,0) and (10,0)-(10,10) give counts 1 and 1 with a shared node, so
        // false. A clean crossing (0, 0) and collinear overlap (2 and 2) return true.
        if ((endpointsBelonging1 == 1 && endpointsBelonging2 == 0) ||
                (endpointsBelonging1 == 0 && endpointsBelonging2 == 1)) {
            return false;
        } else if (endpointsBelonging1 == 1 && endpointsBelonging2 == 1 &&
                lineSegmentsShareEndpoint(l1Node1, l1Node2, l2Node1, l2Node2)){
            return false;
        }
        return true;
    }

    // Only the first wall in list order within maxDist is used, and curPos is projected onto it.
    // Returns null when no wall is close or the chosen wall has equal endpoints.
    public static Point2F findPointAnchoredToWall(Point2F curPos, List<Pair<Point2F, Point2F>> walls, float maxDist) {
        for (int i = 0; i < walls.size(); i++) {
            Pair<Point2F, Point2F> wall = walls.get(i);
            float dist = calcDistPointToLineSegment(wall.elem1, wall.elem2, curPos);
            if (dist <= maxDist) {
                Timber.i("Anchoring point to wall index = %d", i);
                return findClosestPointOnLineSegment(curPos, wall.elem1, wall.elem2);
            }
        }
        return null;
    }

    // Projects the point onto the segment, clamped to the segment's endpoints
    private static Point2F findClosestPointOnLineSegment(Point2F origPoint, Point2F l1, Point2F l2) {
        float a = origPoint.x - l1.x;
        float b = origPoint.y - l1.y;
        float c = l2.x - l1.x;
        float d = l2.y - l1.y;

        // A zero-length segment would make len_sq 0 and param undefined, so null is returned
        // instead.
        if (c == 0 && d == 0) {
            Timber.e("Segment endpoints are equal (findClosestPointOnLineSegment)");
            return null;
        }

        float dot = a * c + b * d;
        float len_sq = c * c + d * d;

        // param is the projection's position along the segment: 0 at l1 and 1 at l2. Example: l1
        // (0,0), l2 (10,0) and point (4,3) give dot 40, len_sq 100 and param 0.4, so (4,0). Point
        // (-2,3) gives -0.2 and clamps to l1.
        float param = dot / len_sq;

        float x, y;

        if (param < 0) {
            x = l1.x;
            y = l1.y;
        } else if (param > 1) {
            x = l2.x;
            y = l2.y;
        } else {
            x = l1.x + param * c;
            y = l1.y + param * d;
        }
        return new Point2F(x, y);
    }

    public static boolean lineSegmentsParallel(Point2F l1n1, Point2F l1n2, Point2F l2n1, Point2F l2n2) {
        // A vertical segment divides by zero, giving an infinite slope whose atan is a right
        // angle, so vertical lines still compare. A zero-length segment gives NaN, so the check
        // returns false.
        float m1 = (l1n2.y - l1n1.y) / (l1n2.x - l1n1.x);
        float m2 = (l2n2.y - l2n1.y) / (l2n2.x - l2n1.x);
        double angle = Math.abs((Math.atan(m1) - Math.atan(m2)));
        // atan values differ by less than PI. Folding angles above Constants.halfPi compares
        // undirected lines, so two steep slopes of opposite sign count as close.
        if (angle > Constants.halfPi)
            angle = Math.PI - angle;
        Timber.i("Line segments parallel check: l1 = (%s, %s), l2 = (%s, %s) ang dist = %f", l1n1, l1n2, l2n1, l2n2, angle);
        return angle <= Constants.equalityEps;
    }

    public static boolean lineSegmentsParallel(Point2I l1n1, Point2I l1n2, Point2I l2n1, Point2I l2n2) {
        return lineSegmentsParallel(l1n1.toPoint2F(), l1n2.toPoint2F(), l2n1.toPoint2F(), l2n2.toPoint2F());
    }

    /**
     * Returns the element index in the list with provided coordinates
     * @param curPos Current cursor position on the screen (touch position)
     * @param elements Elements to check
     * @param maxDist Maximum deviation to consider
     * @return Element index, if clicking inside an element's boundaries. -1 if not clicked inside
     */
    public static int checkElementHit(Point2F curPos, List<Pair<Point2F, Point2F>> elements, float maxDist) {
        // Returns the lowest index when several elements are within maxDist.
        for (int i = 0; i < elements.size(); i++) {
            Pair<Point2F, Point2F> element = elements.get(i);
            float dist = calcDistPointToLineSegment(element.elem1, element.elem2, curPos);
            if (dist <= maxDist) {
                return i;
            }
        }
        return -1;
    }

    // For each point, builds the outline segments of the matching custom object's symbol around
    // it, then hits when curPos is within maxDist / 2 of any segment. The threshold is stricter
    // than in checkElementHit.
    public static int checkElementHit1Point(Point2F curPos, List<Point2F> elements, float maxDist, GridModel gridModel) {
        for (int i = 0; i < elements.size(); i++) {
            Point2F gniazdo = elements.get(i);
            List<Pair<Point2F, Point2F>> boundaries = new ArrayList<>();
            Point2I gniazdoAbsolute = gniazdo.toPoint2I();

            // Recomputed for each element because the screen size depends on the camera state and
            // the point.
            float length = getCustomObjectLength(gridModel, gniazdoAbsolute);
            // farLowerPoint and farBottomPoint are the opposite corners of a square with half-side
            // length around the point.
            Point2F farLowerPoint = new Point2F(gniazdoAbsolute.x + length, gniazdoAbsolute.y + length);
            Point2F farBottomPoint = new Point2F(gniazdoAbsolute.x - length, gniazdoAbsolute.y - length);

            List<CustomObject> objects = gridModel.getRoom().getCustomObjects();
            // The shape comes from the object at the same index i, so elements must follow the
            // order of the room's custom objects.
            CustomObject object = objects.get(i);
            switch (object.getSymbol()) {
                case Circle:
                    // An octagon: each side of the square keeps a middle piece from -m to +m,
                    // where m = length / 3, and diagonal segments join neighbouring pieces.
                    float m = length / 3;
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, gniazdoAbsolute.y + m), new Point2F(farBottomPoint.x, gniazdoAbsolute.y - m)));
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, gniazdoAbsolute.y - m), new Point2F(gniazdoAbsolute.x - m, farBottomPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(gniazdoAbsolute.x - m, farBottomPoint.y), new Point2F(gniazdoAbsolute.x + m, farBottomPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(gniazdoAbsolute.x + m, farBottomPoint.y), new Point2F(farLowerPoint.x, gniazdoAbsolute.y - m)));
                    boundaries.add(new Pair<>(new Point2F(farLowerPoint.x, gniazdoAbsolute.y - m), new Point2F(farLowerPoint.x, gniazdoAbsolute.y + m)));
                    boundaries.add(new Pair<>(new Point2F(gniazdoAbsolute.x + m, farLowerPoint.y), new Point2F(farLowerPoint.x, gniazdoAbsolute.y + m)));
                    boundaries.add(new Pair<>(new Point2F(gniazdoAbsolute.x + m, farLowerPoint.y), new Point2F(gniazdoAbsolute.x - m, farLowerPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(gniazdoAbsolute.x - m, farLowerPoint.y), new Point2F(farBottomPoint.x, gniazdoAbsolute.y + m)));
                    break;
                case Triangle:
                    // A triangle with one edge along the y + length side and its apex at (x, y -
                    // length).
                    boundaries.add(new Pair<>(new Point2F(farLowerPoint.x, farLowerPoint.y), new Point2F(farBottomPoint.x, farLowerPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(farLowerPoint.x, farLowerPoint.y), new Point2F(gniazdoAbsolute.x, gniazdoAbsolute.y - length)));
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, farLowerPoint.y), new Point2F(gniazdoAbsolute.x, gniazdoAbsolute.y - length)));
                    break;
                case Star:
                    // The two diagonals of the square plus a vertical line through the centre.
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, farLowerPoint.y), new Point2F(farLowerPoint.x, farBottomPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, farBottomPoint.y), new Point2F(farLowerPoint.x, farLowerPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(gniazdoAbsolute.x, farBottomPoint.y), new Point2F(gniazdoAbsolute.x, farLowerPoint.y)));
                    break;
                case Cross:
                    // Only the two diagonals of the square.
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, farLowerPoint.y), new Point2F(farLowerPoint.x, farBottomPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, farBottomPoint.y), new Point2F(farLowerPoint.x, farLowerPoint.y)));
                    break;
                default:
                    // Default symbols are hit-tested as the four edges of the square.
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, farLowerPoint.y), new Point2F(farLowerPoint.x, farLowerPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(farLowerPoint.x, farLowerPoint.y), new Point2F(farLowerPoint.x, farBottomPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(farLowerPoint.x, farBottomPoint.y), new Point2F(farBottomPoint.x, farBottomPoint.y)));
                    boundaries.add(new Pair<>(new Point2F(farBottomPoint.x, farBottomPoint.y), new Point2F(farBottomPoint.x, farLowerPoint.y)));
                    break;
            }

            for (int a = 0; a < boundaries.size(); a++) {
                float dist = calcDistPointToLineSegment(boundaries.get(a).elem1, boundaries.get(a).elem2, curPos);
                if (dist <= maxDist / 2) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Maps two abstract points offset by plus and minus 3500 on both axes to the screen and
    // returns half the distance between them. Each axis then spans 7000 * curL / gridFactor
    // pixels, so the result is 3500 * curL / gridFactor * sqrt(2) and scales with zoom.
    private static float getCustomObjectLength(GridModel gridModel, Point2I gniazdoAbsolute) {
        Point2I p1 = new Point2I(gniazdoAbsolute.x + 3500, gniazdoAbsolute.y + 3500);
        Point2I p2 = new Point2I(gniazdoAbsolute.x - 3500, gniazdoAbsolute.y - 3500);
        Point2F scrP1 = abstractPointToScreenPoint(p1, gridModel.getCameraState());
        Point2F scrP2 = abstractPointToScreenPoint(p2, gridModel.getCameraState());
        return Math.abs((float) (Math.sqrt(Math.pow(scrP1.x - scrP2.x, 2) + Math.pow(scrP2.y - scrP1.y, 2)) / 2));
    }

    /**
     *
     * @param curPos Current touch position
     * @param roomWalls Line segments whose endpoints are checked
     * @param maxDist Maximum deviation to consider
     * @return List of [line no, if curP touches line's first endpoint] structure. Sorted by line no automatically.
     */
    public static Map<Integer, Boolean> checkNodeHits(Point2F curPos, List<Pair<Point2F, Point2F>> roomWalls, float maxDist) {
        Map<Integer, Boolean> nodesTouched = new TreeMap<>();
        // The first endpoint found within maxDist becomes the reference. Later walls are recorded
        // only if their endpoint equals it exactly, so a touch near two distinct nodes selects the
        // node on the lowest-index wall.
        Point2F pointTouched = null;
        for (int i = 0; i < roomWalls.size(); i++) {
            Pair<Point2F, Point2F> wall = roomWalls.get(i);
            // elem1 is checked first, and elem2 is examined only when elem1 is out of range, so
            // each wall gets at most one entry: true for its first node, false for its second.
            if (wall.elem1.equalsForTouch(curPos, maxDist)) {
                if (pointTouched == null) {
                    nodesTouched.put(i, true);
                    pointTouched = wall.elem1;
                } else if (pointTouched.equals(wall.elem1)) {
                    nodesTouched.put(i, true);
                }
            } else if (wall.elem2.equalsForTouch(curPos, maxDist)) {
                if (pointTouched == null) {
                    nodesTouched.put(i,false);
                    pointTouched = wall.elem2;
                } else if (pointTouched.equals(wall.elem2)) {
                    nodesTouched.put(i,false);
                }
            }
        }
        return nodesTouched;
    }

    // Standard rotation about rotationCenter by totalAngle in radians, turning +x toward +y.
    // Example: (10, 0) about (0, 0) by PI / 2 gives about (0, 10).
    public static Point2F calcRotatedPoint(Point2F pointToRotate, Point2F rotationCenter, float totalAngle) {
        float sin = (float) Math.sin(totalAngle);
        float cos = (float) Math.cos(totalAngle);
        Point2F rotatedPoint = new Point2F(pointToRotate);
        rotatedPoint.subtractFromPoint(rotationCenter);
        float newX = rotatedPoint.x *  cos - rotatedPoint.y * sin;
        float newY = rotatedPoint.x * sin + rotatedPoint.y * cos;
        rotatedPoint = new Point2F(newX, newY);
        rotatedPoint.addToPoint(rotationCenter);
        Timber.d("Rotated endpoint: %s -> %s = %s", pointToRotate, rotationCenter, rotatedPoint);
        return rotatedPoint;
    }

    // The path always runs toward increasing x. A vertical segment runs from the larger y to the
    // smaller y, and equal points give a zero-length path from endP.
    public static Path calcTextPath(Point2F startP, Point2F endP) {
        Path textPath = new Path();
        if (startP.x < endP.x) {
            textPath.moveTo(startP.x, startP.y);
            textPath.lineTo(endP.x, endP.y);
        } else if (startP.x == endP.x) {
            if (startP.y <= endP.y) {
                textPath.moveTo(endP.x, endP.y);
                textPath.lineTo(startP.x, startP.y);
            } else {
                textPath.moveTo(startP.x, startP.y);
                textPath.lineTo(endP.x, endP.y);
            }
        } else {
            textPath.moveTo(endP.x, endP.y);
            textPath.lineTo(startP.x, startP.y);
        }
        return textPath;
    }

    public static Point2F getDoorOpeningStart(Point2F intNode1, Point2F intNode2, Constants.DoorOpeningType doorOpeningType) {
        // Left types hinge at intNode1 and right types at intNode2; an unknown value logs an error
        // and falls back to intNode1. A null type throws NullPointerException from the switch.
        switch (doorOpeningType) {
            case OutwardLeft:
                return intNode1;
            case OutwardRight:
                return intNode2;
            case InwardLeft:
                return intNode1;
            case InwardRight:
                return intNode2;
            default:
                Timber.e("Bad door opening type");
                return intNode1;
        }
    }

    public static Point2F getDoorOpeningEnd(Point2F intNode1, Point2F intNode2, Constants.DoorOpeningType doorOpeningType) {
        // Rotates the node opposite the hinge from getDoorOpeningStart about that hinge by
        // doorOpeningAngleRad. OutwardLeft and InwardRight use the negative angle, so inward and
        // outward on the same side turn in opposite directions.
        switch (doorOpeningType) {
            case OutwardLeft:
                return calcRotatedPoint(intNode2, intNode1, -Constants.doorOpeningAngleRad);
            case OutwardRight:
                return calcRotatedPoint(intNode1, intNode2, Constants.doorOpeningAngleRad);
            case InwardLeft:
                return calcRotatedPoint(intNode2, intNode1, Constants.doorOpeningAngleRad);
            case InwardRight:
                return calcRotatedPoint(intNode1, intNode2, -Constants.doorOpeningAngleRad);
            default:
                Timber.e("Bad door opening type");
                return intNode2;
        }
    }

    // Other

    /**
     * Calculates the euclidean distances of the intersect element's endpoints from the matching endpoints of
     * elementStart. The endpoint of elementStart closer to the intersect element's first node is matched with it.
     * @param elementStart Element whose endpoints are measured
     * @param intersectElement Element at which the drawing line terminated
     * @return Triplet with computed distances and whether elementStart's first node was the closer one
     */
    public static Triplet<Float, Float, Boolean> calcOffsets(DrawElement2Point elementStart, DrawElement2Point intersectElement) {
        // The intersect element's node1 is matched to whichever elementStart node is nearer, with
        // ties going to node1. Example: elementStart (0,0)-(100,0) and intersect (10,0)-(80,0)
        // give sn1 10 and sn2 90, so reverse is true and the offsets are 10 and 20.
        float sn1 = intersectElement.getNode1Pos().calcEuclideanDistance(elementStart.getNode1Pos());
        float sn2 = intersectElement.getNode1Pos().calcEuclideanDistance(elementStart.getNode2Pos());
        float toSecondOffset, toFirstOffset;
        boolean reverse;
        if (sn1 <= sn2) {
            reverse = true;
            float en2 = intersectElement.getNode2Pos().calcEuclideanDistance(elementStart.getNode2Pos());
            toFirstOffset = sn1;
            toSecondOffset = en2;
        } else {
            reverse = false;
            float en1 = intersectElement.getNode2Pos().calcEuclideanDistance(elementStart.getNode1Pos());
            toFirstOffset = sn2;
            toSecondOffset = en1;
        }
        return new Triplet<>(toFirstOffset, toSecondOffset, reverse);
    }


    // Linear interpolation with scaleV = offset / |p1p2|, measured from p1 when reverseOffset is
    // true and from p2 otherwise. This matches the reverse flag from calcOffsets. Example: p1
    // (0,0), p2 (100,0), offset 10 gives (10,0), or (90,0) when not reversed. p1 and p2 must
    // differ, and offsets beyond the length extrapolate past the far end.
    public static Point2I calcPointOnOffset(float offset, boolean reverseOffset, Point2I p1, Point2I p2) {
        float scaleV = offset / p1.calcEuclideanDistance(p2);
        int newX, newY;
        if (reverseOffset) {
            newX = Math.round(p1.x * (1 - scaleV) + p2.x * scaleV);
            newY = Math.round(p1.y * (1 - scaleV) + p2.y * scaleV);
        } else {
            newX = Math.round(p2.x * (1 - scaleV) + p1.x * scaleV);
            newY = Math.round(p2.y * (1 - scaleV) + p1.y * scaleV);
        }
        return new Point2I(newX, newY);
    }

    public static float calcDistToFarthestPosition(Point2F curPos, List<Point2F> otherPositions) {
        if (otherPositions.isEmpty()) {
            return -1;
        }
        // -1 marks "no distance yet", so the first point is always taken; every later point
        // replaces it only if strictly farther.
        float dist = -1;
        for (Point2F pos : otherPositions) {
            float tempDist = curPos.calcEuclideanDistance(pos);
            if (dist != -1 && !(tempDist > dist)) {
                continue;
            }
            dist = tempDist;
        }
        return dist;
    }

    // Same maximum search on one dimension using floatValue. An empty list skips the loop and
    // returns -1.
    public static <T extends Number> float calcDistToFarthestElement(float curElem, List<T> otherElements) {
        float dist = -1;
        for (T elem : otherElements) {
            float tempDist = Math.abs(curElem - elem.floatValue());
            if (dist != -1 && !(tempDist > dist)) {
                continue;
            }
            dist = tempDist;
        }
        return dist;
    }

    private static float calcDistPointToLineSegment(final Point2F node1, final Point2F node2, Point2F point) {
        final double x2 = node2.x - node1.x, y2 = node2.y - node1.y;
        double dx = point.x - node1.x, dy = point.y - node1.y;
        Timber.d("Dist to line segment x2 = %f, y2 = %f", x2, y2);
        // dot <= 0 means the point projects before node1, so dx and dy stay relative to node1 and
        // the result is the distance to node1. A zero-length segment also takes this branch, so no
        // division by zero occurs.
        double dot = x2 * dx + y2 * dy;
        Timber.d("Dist to line segment dotprod1 = %f", dot);
        double dot2 = 0, dot3 = 0;
        if (!(dot <= 0)) {
            // Re-bases the vector on node2. dot2 <= 0 means the point projects past node2, so the
            // result is the distance to node2.
            dx = x2 - dx; dy = y2 - dy;
            dot2 = x2 * dx + y2 * dy;
            Timber.d("Dist to line segment dotprod2 = %f", dot2);
            if (!(dot2 <= 0)) {
                // dot3 is the squared length of the projection onto the segment. Subtracting it
                // from the squared distance to node2 leaves the squared perpendicular distance.
                // Example: (0,0)-(10,0) and point (4,3) give dot2 60, dot3 36 and 36 + 9 - 36 = 9,
                // so 3.
                dot3 = dot2 / (x2 * x2 + y2 * y2) * dot2;
            }
        }
        double ddSqr = -dot3 + dx * dx + dy * dy;
        // Rounding can push the difference slightly below zero, and sqrt of a negative would give
        // NaN.
        if (ddSqr < 0) {
            ddSqr = 0;
        }
        double dist = Math.sqrt(ddSqr);
        Timber.i("Dist to line segment = %f", dist);
        return (float) dist;
    }

    // Basic geometric functions operating on Cartesian coordinates system

    /**
     * Returns -1, 0 or 1 depending on which side of the line through (x1, y1) and (x2, y2)
     * the point (x0, y0) lies. For colinear points 0 is returned when the point lies on the
     * segment, otherwise -1 or 1 depending on which end it lies beyond.
     */
    private static int relativeCCW(double x1, double y1, double x2, double y2, double x0, double y0) {
        x2 -= x1; y2 -= y1;
        x0 -= x1; y0 -= y1;
        double c = x0*y2 - y0*x2;
        // use determinant to determine if point is left or right of the line
        if (c == 0.0) {
            // point is colinear
            c = x2*x0 + y2*y0;
            // A positive value means the point lies beyond node1 toward node2, so it is
            // re-measured from node2 and a negative value means it lies between the ends. Example
            // with the line (0,0)-(10,0): x 5 gives 50, then -50, clamped to 0; x 15 gives 1; x -5
            // gives -1.
            if (c > 0.0) {
                c = (x0 - x2)*x2 + (y0 - y2)*y2;
                if (c < 0.0) {
                    c = 0.0;
                }
            }
        }
        return (c < 0.0) ? -1 : (c > 0.0) ? 1 : 0;
    }

    private GeometryTools() {}
}
