/*
 * Builds every Paint the drawing surface uses from colour and dimension resources, once, in the
 * constructor. Selected and overlapping variants are made with the Paint copy constructor from a
 * fully configured base paint and then recoloured. They therefore inherit anti-aliasing, style,
 * stroke width and dash effect, so a base paint must be finished before it is copied. All fields
 * are final, so the set of paints is fixed after construction.
 */
package pl.renranor.arcadia.drafter.surface.DrawerSurface;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import pl.renranor.arcadia.drafter.R;

class Paints {
    final Paint gridDotPaint, gridLinePaint, scalePaint, scaleLengthPaint, textPaint,
            selectedTextPaint, wallPaint, selectedWallPaint, eraserPaint, overlappingPaint,
            doorSolidPaint, doorContourPaint, selectedDoorSolidPaint, selectedDoorContourPaint,
            holePaint, selectedHolePaint, windowPaint, selectedWindowPaint,
            noTypeElementPaint, selectedNoTypeElementPaint, customObjectPaint,
            selectedCustomObjectPaint, overlappingCustomObjectPaint;

    Paints(Context context) {
        // STROKE style makes the grid dot circle that DrawCache draws an outline of this stroke
        // width rather than a filled disc.
        gridDotPaint = new Paint();
        gridDotPaint.setAntiAlias(true);
        gridDotPaint.setColor(ContextCompat.getColor(context, R.color.grid_dot_color));
        gridDotPaint.setStyle(Paint.Style.STROKE);
        gridDotPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.grid_dot_stroke_width));

        gridLinePaint = new Paint();
        gridLinePaint.setAntiAlias(true);
        gridLinePaint.setColor(ContextCompat.getColor(context, R.color.grid_line_color));
        gridLinePaint.setStyle(Paint.Style.STROKE);
        gridLinePaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.grid_line_stroke_width));

        scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
        scalePaint.setColor(ContextCompat.getColor(context, R.color.scale_color));
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.scale_stroke_width));

        // The scale length label is filled text sized from the scale text dimension, in the
        // primary text colour.
        scaleLengthPaint = new Paint();
        scaleLengthPaint.setAntiAlias(true);
        scaleLengthPaint.setColor(ContextCompat.getColor(context, R.color.primary_text));
        scaleLengthPaint.setTextSize(
                context.getResources().getDimension(R.dimen.scale_text_size));
        scaleLengthPaint.setStyle(Paint.Style.FILL);

        // No text size is set here, so it stays at the Paint default until a caller changes it.
        // CENTER alignment makes the x given to drawText the horizontal middle of the string.
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(context, R.color.primary_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        // The copy is taken after textPaint is configured, so the selected variant keeps the
        // centre alignment and fill and differs only in the accent colour.
        selectedTextPaint = new Paint(textPaint);
        selectedTextPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        // FILL style fills closed shapes such as the node circle in DrawCache. Canvas.drawLine
        // ignores the style, so the stroke width still sets the thickness of lines drawn with this
        // paint.
        wallPaint = new Paint();
        wallPaint.setAntiAlias(true);
        wallPaint.setColor(ContextCompat.getColor(context, R.color.wall_color));
        wallPaint.setStyle(Paint.Style.FILL);
        wallPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.wall_stroke_width));

        selectedWallPaint = new Paint(wallPaint);
        selectedWallPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        // The eraser uses the same background colour resource as DrawCache.backgroundColor, so
        // shapes drawn with it blend into the background.
        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setColor(ContextCompat.getColor(context, R.color.background));
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.eraser_stroke_width));

        // Overlapping elements reuse the wall settings but get the bad-element colour and their
        // own stroke width, set after the copy so they replace the inherited values.
        overlappingPaint = new Paint(wallPaint);
        overlappingPaint.setColor(ContextCompat.getColor(context, R.color.bad_element_color));
        overlappingPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.overlapping_stroke_width));

        doorSolidPaint = new Paint();
        doorSolidPaint.setAntiAlias(true);
        doorSolidPaint.setColor(ContextCompat.getColor(context, R.color.door_color));
        doorSolidPaint.setStyle(Paint.Style.FILL);
        doorSolidPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.door_solid_stroke_width));

        // The door contour is drawn dashed.
        doorContourPaint = new Paint();
        doorContourPaint.setAntiAlias(true);
        doorContourPaint.setColor(ContextCompat.getColor(context, R.color.door_color));
        doorContourPaint.setStyle(Paint.Style.FILL);
        doorContourPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.door_contour_stroke_width));
        float dashLength = context.getResources().getDimension(R.dimen.door_dash_length);
        // An array of {on, off} with phase 0 starts with a dash. With a dash length of 10 px, this
        // draws 10 px, skips 10 px and repeats.
        doorContourPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));

        selectedDoorSolidPaint = new Paint(doorSolidPaint);
        selectedDoorSolidPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        selectedDoorContourPaint = new Paint(doorContourPaint);
        selectedDoorContourPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        // The hole paint reuses the dashLength variable, reloaded from the hole resource, so each
        // dashed paint has its own dash length.
        holePaint = new Paint();
        holePaint.setAntiAlias(true);
        holePaint.setColor(ContextCompat.getColor(context, R.color.hole_color));
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.hole_stroke_width));
        dashLength = context.getResources().getDimension(R.dimen.hole_dash_length);
        holePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));

        // Copying holePaint carries the dash effect over, so the selected hole is dashed too.
        selectedHolePaint = new Paint(holePaint);
        selectedHolePaint.setColor(ContextCompat.getColor(context, R.color.accent));

        windowPaint = new Paint();
        windowPaint.setAntiAlias(true);
        windowPaint.setColor(ContextCompat.getColor(context, R.color.window_color));
        windowPaint.setStyle(Paint.Style.FILL);
        windowPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.window_stroke_width));

        selectedWindowPaint = new Paint(windowPaint);
        selectedWindowPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        // The no-type element is also dashed, with its own dash length resource.
        noTypeElementPaint = new Paint();
        noTypeElementPaint.setAntiAlias(true);
        noTypeElementPaint.setColor(ContextCompat.getColor(context, R.color.no_type_element_color));
        noTypeElementPaint.setStyle(Paint.Style.FILL);
        noTypeElementPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.no_type_element_stroke_width));
        dashLength = context.getResources().getDimension(R.dimen.no_type_element_dash_length);
        noTypeElementPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));

        selectedNoTypeElementPaint = new Paint(noTypeElementPaint);
        selectedNoTypeElementPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        // Custom objects use STROKE, so closed shapes drawn with this paint appear as outlines.
        // The selected and overlapping copies below inherit that style.
        customObjectPaint = new Paint();
        customObjectPaint.setAntiAlias(true);
        customObjectPaint.setColor(ContextCompat.getColor(context, R.color.custom_object_color));
        customObjectPaint.setStyle(Paint.Style.STROKE);
        customObjectPaint.setStrokeWidth(
                context.getResources().getDimension(R.dimen.custom_object_stroke_width));

        selectedCustomObjectPaint = new Paint(customObjectPaint);
        selectedCustomObjectPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        overlappingCustomObjectPaint = new Paint(customObjectPaint);
        overlappingCustomObjectPaint
                .setColor(ContextCompat.getColor(context, R.color.bad_element_color));
    }
}
