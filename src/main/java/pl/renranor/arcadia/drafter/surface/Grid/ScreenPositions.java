/*
 * Mutable, package-visible lists of float point pairs, one per element category plus overlapping
 * segments. Custom objects keep a single point each. Every list starts empty.
 */
package pl.renranor.arcadia.drafter.surface.Grid;

import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.surface.Point2F;
import pl.renranor.arcadia.drafter.utility.Pair;

public class ScreenPositions {
    List<Pair<Point2F, Point2F>> walls = new ArrayList<>();
    List<Pair<Point2F, Point2F>> doors = new ArrayList<>();
    List<Pair<Point2F, Point2F>> holes = new ArrayList<>();
    List<Pair<Point2F, Point2F>> windows = new ArrayList<>();
    List<Pair<Point2F, Point2F>> noTypeElements = new ArrayList<>();
    List<Point2F> customObjects = new ArrayList<>();
    List<Pair<Point2F, Point2F>> overlapping = new ArrayList<>();
}
