/*
 * Turns a drawing element type into the localized message shown for one kind of edit outcome. The
 * outcomes are an opening whose start or body lies outside a wall, partial or full overlap,
 * intersection, restore, removal, node edits and node flips. Every method is static and
 * independent, with no shared state. Each one that takes a type logs the query through Timber at
 * info level, switches on the type and resolves a string resource through the caller's Context.
 * Each method accepts its own set of types, and any type it does not list yields an empty string.
 */
package pl.renranor.arcadia.drafter.surface;

import android.content.Context;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;

import timber.log.Timber;

public class ModificationMessageFactory {

    /**
     * Only Door, Window and Hole are covered, so Wall, NoTypeElement, CustomObject or any other
     * type returns an empty string, which a caller may need to check before showing it. A null
     * type throws NullPointerException at the switch, as switching on a null enum reference always
     * does.
     */
    public static String getOverlayElementStartNotInWallMsg(Context context, Constants.DrawElementType overlayType) {
        Timber.i("Queried element start not in wall msg: %s", overlayType);
        String msg;
        switch (overlayType) {
            case Door:
                msg = context.getString(R.string.door_start_not_in_wall);
                break;
            case Window:
                msg = context.getString(R.string.window_start_not_in_wall);
                break;
            case Hole:
                msg = context.getString(R.string.hole_start_not_in_wall);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Takes the same types as the start-not-in-wall lookup (Door, Window and Hole) but resolves
     * the not_in_wall resources rather than the start_not_in_wall ones.
     */
    public static String getOverlayElementNotInWallMsg(Context context, Constants.DrawElementType overlayType) {
        Timber.i("Queried element not in wall msg: %s", overlayType);
        String msg;
        switch (overlayType) {
            case Door:
                msg = context.getString(R.string.door_not_in_wall);
                break;
            case Window:
                msg = context.getString(R.string.window_not_in_wall);
                break;
            case Hole:
                msg = context.getString(R.string.hole_not_in_wall);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Adds Wall to the three opening types and picks the start_partial_overlap resources. For
     * example, Wall yields wall_start_partial_overlap, while CustomObject falls to the default and
     * yields an empty string.
     */
    public static String getElementIsOverlappingMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried element overlapping msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_start_partial_overlap);
                break;
            case Window:
                msg = context.getString(R.string.window_start_partial_overlap);
                break;
            case Hole:
                msg = context.getString(R.string.hole_start_partial_overlap);
                break;
            case Wall:
                msg = context.getString(R.string.wall_start_partial_overlap);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Takes the same four types as the partial-overlap lookup (Door, Window, Hole and Wall), each
     * mapped to its full_overlap resource, so the two differ only in which resources they pick.
     */
    public static String getElementIsFullyOverlappingMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried element fully overlapping msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_full_overlap);
                break;
            case Window:
                msg = context.getString(R.string.window_full_overlap);
                break;
            case Hole:
                msg = context.getString(R.string.hole_full_overlap);
                break;
            case Wall:
                msg = context.getString(R.string.wall_full_overlap);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Door, Window, Hole and Wall map to their intersecting resources, and every other type gives
     * an empty string.
     */
    public static String getElementIsIntersectingMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried element intersecting msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_intersecting);
                break;
            case Window:
                msg = context.getString(R.string.window_intersecting);
                break;
            case Hole:
                msg = context.getString(R.string.hole_intersecting);
                break;
            case Wall:
                msg = context.getString(R.string.wall_intersecting);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Extends the four drawable types with NoTypeElement. CustomObject is not listed here, so
     * asking for its restored message returns an empty string.
     */
    public static String getElementRestoredMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried element restored msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_restored);
                break;
            case Window:
                msg = context.getString(R.string.window_restored);
                break;
            case Hole:
                msg = context.getString(R.string.hole_restored);
                break;
            case Wall:
                msg = context.getString(R.string.wall_restored);
                break;
            case NoTypeElement:
                msg = context.getString(R.string.no_type_element_restored);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * This is the widest single-element set: Door, Window, Hole, Wall, NoTypeElement and
     * CustomObject each resolve to a removed message, and any type not listed gives an empty
     * string.
     */
    public static String getElementRemovedMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried element removed msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_removed);
                break;
            case Window:
                msg = context.getString(R.string.window_removed);
                break;
            case Hole:
                msg = context.getString(R.string.hole_removed);
                break;
            case Wall:
                msg = context.getString(R.string.wall_removed);
                break;
            case NoTypeElement:
                msg = context.getString(R.string.no_type_element_removed);
                break;
            case CustomObject:
                msg = context.getString(R.string.custom_object_removed);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Takes no element type and, unlike the typed lookups, logs nothing and always returns the
     * elements_removed resource.
     */
    public static String getElementsMultipleRemovedMsg(Context context) {
        return context.getString(R.string.elements_removed);
    }

    /**
     * Covers the same six types as the removed lookup. CustomObject maps to
     * custom_object_modified, a resource without node in its name, while the other five use their
     * node_modified resources.
     */
    public static String getNodeManipulatedMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried node manipulated msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_node_modified);
                break;
            case Window:
                msg = context.getString(R.string.window_node_modified);
                break;
            case Hole:
                msg = context.getString(R.string.hole_node_modified);
                break;
            case Wall:
                msg = context.getString(R.string.wall_node_modified);
                break;
            case NoTypeElement:
                msg = context.getString(R.string.no_type_element_node_modified);
                break;
            case CustomObject:
                msg = context.getString(R.string.custom_object_modified);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Covers the same six types as node manipulation, each with its node_restored resource,
     * CustomObject included.
     */
    public static String getNodeRestoredMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried node restored msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_node_restored);
                break;
            case Window:
                msg = context.getString(R.string.window_node_restored);
                break;
            case Hole:
                msg = context.getString(R.string.hole_node_restored);
                break;
            case Wall:
                msg = context.getString(R.string.wall_node_restored);
                break;
            case NoTypeElement:
                msg = context.getString(R.string.no_type_element_node_restored);
                break;
            case CustomObject:
                msg = context.getString(R.string.custom_object_node_restored);
                break;
            default:
                msg = "";
        }
        return msg;
    }

    /**
     * Covers Door, Window, Hole, Wall and NoTypeElement. CustomObject is not listed, so a flip
     * message for it comes back as an empty string.
     */
    public static String getNodesFlippedMsg(Context context, Constants.DrawElementType element) {
        Timber.i("Queried nodes flipped msg: %s", element);
        String msg;
        switch (element) {
            case Door:
                msg = context.getString(R.string.door_nodes_flipped);
                break;
            case Window:
                msg = context.getString(R.string.window_nodes_flipped);
                break;
            case Hole:
                msg = context.getString(R.string.hole_nodes_flipped);
                break;
            case Wall:
                msg = context.getString(R.string.wall_nodes_flipped);
                break;
            case NoTypeElement:
                msg = context.getString(R.string.no_type_element_nodes_flipped);
                break;
            default:
                msg = "";
        }

        return msg;
    }
}
