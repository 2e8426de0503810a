/*
 * Draws a small chart of the current test bounds: for each of seven positions a lower and an upper
 * level, drawn as two yellow lines with a half-transparent band between them. setCurrentState
 * swaps in new arrays and invalidates, so onDraw repaints from them. onMeasure asks for a height a
 * quarter of the width.
 */
package net.ralbevio.hearingtest.freqdiff;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import net.ralbevio.hearingtest.R;

/** Custom widget that shows current test status */
public class StatusView extends View
{
    private Context context;
    /**
     * Levels run from -1 at the bottom (better) to 7 at the top (worse); the defaults span the
     * whole range. Arrays given to setCurrentState are kept by reference and need at least seven
     * entries, since onDraw reads indices 0 to 6.
     */
    private int min[];
    private int max[];

    public StatusView(Context context)
    {
        super(context);
        this.context = context;
        this.min = new int[] {-1, -1, -1, -1, -1, -1, -1};
        this.max = new int[] {7, 7, 7, 7, 7, 7, 7};
    }

    public void setCurrentState(int[] minDiff, int[] maxDiff)
    {
        min = minDiff;
        max = maxDiff;
        invalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        int height = getHeight();
        int width = getWidth();

        int xOrigin = width / 20;
        int yOrigin = height - height / 20;
        int xAxisEnd = width - width / 20;
        int yAxisEnd = height / 20;

        Paint paint = new Paint();

        // Text is a fifth of the view height, so a 120 px view gets 24 px text.
        int textSize = height * 2 / 10;
        paint.setTextSize(textSize);
        paint.setColor(Color.GREEN);

        // axes
        canvas.drawLine(xOrigin, yOrigin, xAxisEnd, yOrigin, paint);
        canvas.drawLine(xOrigin, yOrigin, xOrigin, yAxisEnd, paint);

        // labels
        String xAxisLabel = "" + context.getText(R.string.xaxis_label);
        // Right-aligned against the view edge, on the x axis baseline.
        canvas.drawText(xAxisLabel, width - paint.measureText(xAxisLabel), yOrigin, paint);
        String yAxisLabel = "" + context.getText(R.string.yaxis_label);
        canvas.drawText(yAxisLabel, xOrigin + ((float) xAxisEnd - xOrigin) / 2 - paint.measureText(yAxisLabel) / 2, textSize, paint);
        canvas.drawText("" + context.getText(R.string.worse), xOrigin, textSize, paint);
        canvas.drawText("" + context.getText(R.string.better), xOrigin, yOrigin, paint);

        // Each series is padded with level 7 at both ends, so the band starts and ends pinched at
        // the top; nine points give eight segments.
        int minLine[] = new int[] {7, min[0], min[1], min[2], min[3], min[4], min[5], min[6], 7};
        int maxLine[] = new int[] {7, max[0], max[1], max[2], max[3], max[4], max[5], max[6], 7};

        Paint linePaint = new Paint();
        linePaint.setColor(Color.YELLOW);
        for (int i = 1; i < minLine.length; ++i)
        {
            // Level v maps to yOrigin + (yAxisEnd − yOrigin)·(v + 1)/8 in integer math. With
            // height 100, yOrigin is 95 and yAxisEnd is 5, so -1 gives 95, 3 gives 50 and 7 gives
            // 5. x steps by a ninth of the axis, so the last point sits at eight ninths.
            float x0 = xOrigin + (i - 1) * (xAxisEnd - xOrigin) / 9;
            float y0Min = (yOrigin + (yAxisEnd - yOrigin) * (minLine[i - 1] + 1) / 8);
            float y0Max = (yOrigin + (yAxisEnd - yOrigin) * (maxLine[i - 1] + 1) / 8);
            float x1 = xOrigin + i * (xAxisEnd - xOrigin) / 9;
            float y1Min = (yOrigin + (yAxisEnd - yOrigin) * (minLine[i] + 1) / 8);
            float y1Max = (yOrigin + (yAxisEnd - yOrigin) * (maxLine[i] + 1) / 8);
            linePaint.setAlpha(255);
            canvas.drawLine(x0, y0Min, x1, y1Min, linePaint);
            canvas.drawLine(x0, y0Max, x1, y1Max, linePaint);
            linePaint.setAlpha(128);
            // Quadrilateral between the two lines over this segment, filled at alpha 128 with the
            // default fill style; the lines above were drawn opaque.
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(x0, y0Min);
            path.lineTo(x0, y0Max);
            path.lineTo(x1, y1Max);
            path.lineTo(x1, y1Min);
            path.close();
            canvas.drawPath(path, linePaint);
        }
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // Width is taken as offered. The preferred height is a quarter of it, so a width of 480
        // gives 120; that value is used when the height is unconstrained and is capped under
        // AT_MOST.
        int preferredHeight = widthSize / 4;
        int height;
        
        switch (heightSpecMode)
        {
        case MeasureSpec.EXACTLY:
            height = heightSize;
            break;
        case MeasureSpec.AT_MOST:
            height = Math.min(preferredHeight, heightSize);
            break;
        case MeasureSpec.UNSPECIFIED:
        default:
            height = preferredHeight;
        }

        setMeasuredDimension(widthSize, height);
    }

}
