/*
 * Pre-renders the grid dot, the two grid lines and the three node markers into ARGB bitmaps once,
 * so they can be copied onto the canvas instead of redrawn each frame. The constructor reads the
 * background colour and then runs initGridBitmaps and initNodeBitmaps. Each of these takes its
 * pixel sizes from ScreenDimenCache and its colours and strokes from Paints, so both of those must
 * be built before this cache. The bitmap fields are package-visible and are filled in by the
 * constructor.
 */
package pl.renranor.arcadia.drafter.surface.DrawerSurface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

import androidx.core.content.ContextCompat;

import pl.renranor.arcadia.drafter.R;

class DrawCache {
    Bitmap gridDotBitmap, horGridLineBitmap, verGridLineBitmap;
    Bitmap nodeBitmap, selectedNodeBitmap, followNodeBitmap;
    final int backgroundColor;

    DrawCache(Paints paints, ScreenDimenCache scrDimCache, Context context) {
        backgroundColor = ContextCompat.getColor(context, R.color.background);

        initGridBitmaps(paints, scrDimCache);
        initNodeBitmaps(paints, scrDimCache);
    }

    private void initGridBitmaps(Paints paints, ScreenDimenCache scrDimenCache) {
        // The cast applies to the radius before doubling, so a 3.5 px radius gives a 6 px square
        // while the circle is still drawn at radius 3.5 around (3.5, 3.5). A radius below 1 gives
        // a zero size, which Bitmap.createBitmap rejects with an exception.
        gridDotBitmap = Bitmap.createBitmap(
                (int) scrDimenCache.gridDotRadius * 2, (int) scrDimenCache.gridDotRadius * 2,
                Bitmap.Config.ARGB_8888);
        Canvas gridDotCanvas = new Canvas(gridDotBitmap);
        gridDotCanvas.drawCircle(scrDimenCache.gridDotRadius, scrDimenCache.gridDotRadius,
                scrDimenCache.gridDotRadius, paints.gridDotPaint);

        // The horizontal line is one pixel tall and as wide as the screen, drawn along row 0. The
        // width truncates the float screen width, so 1080.001 becomes 1080.
        horGridLineBitmap = Bitmap.createBitmap((int) scrDimenCache.screenWidth, 1,
                Bitmap.Config.ARGB_8888);
        Canvas horGridLineCanvas = new Canvas(horGridLineBitmap);
        horGridLineCanvas.drawLine(0, 0, scrDimenCache.screenWidth, 0, paints.gridLinePaint);

        // The vertical counterpart is one pixel wide and screen-high, drawn down column 0.
        verGridLineBitmap = Bitmap.createBitmap(1, (int) scrDimenCache.screenHeight,
                Bitmap.Config.ARGB_8888);
        Canvas verGridLineCanvas = new Canvas(verGridLineBitmap);
        verGridLineCanvas.drawLine(0, 0, 0, scrDimenCache.screenHeight, paints.gridLinePaint);
    }

    private void initNodeBitmaps(Paints paints, ScreenDimenCache scrDimenCache) {
        // Unlike the grid dot, the radius is doubled before the int cast, so a 3.5 px radius gives
        // a 7 px square that fits the circle centred at (radius, radius).
        nodeBitmap = Bitmap.createBitmap(
                (int) (scrDimenCache.nodeCircleRadius * 2.f),
                (int) (scrDimenCache.nodeCircleRadius * 2.f),
                Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(nodeBitmap);
        drawCanvas.drawCircle(scrDimenCache.nodeCircleRadius, scrDimenCache.nodeCircleRadius,
                scrDimenCache.nodeCircleRadius, paints.wallPaint);

        selectedNodeBitmap = Bitmap.createBitmap(
                (int) (scrDimenCache.selectedNodeCircleRadius * 2.f),
                (int) (scrDimenCache.selectedNodeCircleRadius * 2.f),
                Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(selectedNodeBitmap);
        drawCanvas.drawCircle(
                scrDimenCache.selectedNodeCircleRadius, scrDimenCache.selectedNodeCircleRadius,
                scrDimenCache.selectedNodeCircleRadius, paints.selectedWallPaint);

        // The follow marker is a diamond inscribed in a square of side 2h, where h is
        // followNodeSideHalf. Its corners are the edge midpoints (h,0), (2h,h), (h,2h) and (0,h);
        // with h = 8 these are (8,0), (16,8), (8,16) and (0,8) in a 16 px bitmap. It uses the
        // selected wall colour.
        followNodeBitmap = Bitmap.createBitmap(
                (int) (scrDimenCache.followNodeSideHalf * 2.f),
                (int) (scrDimenCache.followNodeSideHalf * 2.f),
                Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(followNodeBitmap);
        Path diamondPath = new Path();
        diamondPath.moveTo(scrDimenCache.followNodeSideHalf, 0);
        diamondPath.lineTo(
                scrDimenCache.followNodeSideHalf * 2.f,
                scrDimenCache.followNodeSideHalf);
        diamondPath.lineTo(
                scrDimenCache.followNodeSideHalf,
                scrDimenCache.followNodeSideHalf * 2.f);
        diamondPath.lineTo(0, scrDimenCache.followNodeSideHalf);
        diamondPath.lineTo(scrDimenCache.followNodeSideHalf, 0);
        diamondPath.close();
        drawCanvas.drawPath(diamondPath, paints.selectedWallPaint);
    }
}
