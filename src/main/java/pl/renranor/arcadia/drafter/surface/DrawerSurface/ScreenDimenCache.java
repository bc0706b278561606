/*
 * Computes, once, the pixel measurements the surface draws with: the screen size from GridModel,
 * the scale indicator position and length, grid and node marker sizes, text size bounds and the
 * touch tolerance. It mixes values derived from the screen size with fixed dimension resources.
 * All fields are final.
 */
package pl.renranor.arcadia.drafter.surface.DrawerSurface;

import android.content.Context;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Grid.GridModel;
import pl.renranor.arcadia.drafter.surface.Point2F;

public class ScreenDimenCache {
    final float screenWidth, screenHeight;
    final float scaleLengthX, scaleEndX, scaleTextSizeThird;
    final Point2F scaleStartPos, scaleStartPosHorizontal;
    final float gridDotRadius, nodeCircleRadius, selectedNodeCircleRadius, followNodeSideHalf;
    final float maxTextSize, minTextSize;
    final float touchEqualityMargin;

    public ScreenDimenCache(GridModel gridModel, Context context) {
        // Both sizes carry a 0.001 offset. Whole-pixel uses, such as the int casts in DrawCache,
        // truncate it away.
        screenHeight = gridModel.getScreenHeight() + 0.001f;
        screenWidth = gridModel.getScreenWidth() + 0.001f;

        // x is the screen width divided by the X margin divisor. y is measured up from the bottom
        // by the height divided by the Y divisor.
        scaleStartPos = new Point2F(
                screenWidth / Constants.scaleIndicatorMarginXDivisor,
                screenHeight - screenHeight / Constants.scaleIndicatorMarginYDivisor);
        // The horizontal variant is shifted left by half the scale stroke width.
        scaleStartPosHorizontal = new Point2F(scaleStartPos);
        scaleStartPosHorizontal.addToPoint(-1f * context.getResources()
                        .getDimension(R.dimen.scale_stroke_width) / 2, 0f);
        // With a width of 1000, a factor of 0.1 and a start x of 50, scaleEndX is 150 and
        // scaleLengthX is 250, because the latter adds twice the length.
        final float scaleLengthXHelper = Constants.scaleIndicatorLengthFactor * screenWidth;
        scaleEndX = scaleStartPos.x + scaleLengthXHelper;
        scaleLengthX = scaleStartPos.x + 2 * scaleLengthXHelper;

        scaleTextSizeThird = context.getResources().getDimension(R.dimen.scale_text_size) / 3.f;

        gridDotRadius = context.getResources().getDimension(R.dimen.grid_dot_radius);

        nodeCircleRadius = context.getResources().getDimension(R.dimen.node_circle_radius);
        selectedNodeCircleRadius =
                context.getResources().getDimension(R.dimen.selected_node_circle_radius);
        followNodeSideHalf = context.getResources().getDimension(R.dimen.follow_node_side_half);

        // The maximum text size grows with the shorter screen side. The minimum is a fixed
        // resource, so the two are not guaranteed to be ordered.
        maxTextSize = Constants.maxTextSizeFactor * Math.min(screenHeight, screenWidth);
        minTextSize = context.getResources().getDimension(R.dimen.min_text_size);

        touchEqualityMargin =
                context.getResources().getDimension(R.dimen.touch_equality_margin);
    }
}
