/*
 * Draws a two-row status bar for a frequency range test. The top row shows the highest-frequency
 * limit and the bottom row the lowest-frequency limit. Each row is a white line whose ends are
 * labelled with the original limits, converted by Test.calcFreq. A green segment on the row marks
 * the current limits. setOriginalLimits fixes each scale and must be called before the first draw.
 * setCurrentLimits then moves the green segments and triggers a redraw.
 */
package net.ralbevio.hearingtest.freqrange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.NumberFormat;

import net.ralbevio.hearingtest.R;

public class StatusView extends View {
    /* Original frequency range limits */
    private int minBottom, minTop, maxBottom, maxTop;

    /* Current frequency range limit values, to display on the status bar. */
    private int minBottomCur, minTopCur, maxBottomCur, maxTopCur;

    private Context context;

    public StatusView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Arguments come in the order bottom pair, then top pair, unlike the field declarations. This
     * also resets the current limits to the endpoints. It does not invalidate, so the change shows
     * on the next draw.
     */
    public void setOriginalLimits(int minBottom, int maxBottom, int minTop, int maxTop) {
        this.minBottom = minBottom;
        this.maxBottom = maxBottom;
        this.minTop = minTop;
        this.maxTop = maxTop;

        this.minBottomCur = minBottom;
        this.maxBottomCur = maxBottom;
        this.minTopCur = minTop;
        this.maxTopCur = maxTop;
    }

    /**
     * Uses the same argument order as setOriginalLimits. invalidate() schedules onDraw so the
     * green segments move.
     */
    public void setCurrentLimits(int minBottom, int maxBottom, int minTop, int maxTop) {
        this.minBottomCur = minBottom;
        this.maxBottomCur = maxBottom;
        this.minTopCur = minTop;
        this.maxTopCur = maxTop;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(1);

        int height = getHeight();
        int width = getWidth();
        Paint white = new Paint();
        white.setColor(Color.WHITE);

        int Xleft, Xright, Ytop, Ybottom;

        // Lines are inset by a twentieth of the width on each side and sit at 20% and 70% of the
        // height. For example, a 400x100 view gives Xleft 20, Xright 380, Ytop 20 and Ybottom 70.
        Xleft = width/20;
        Xright = width * 19/20;
        Ytop = height * 2/10;
        Ybottom = height * 7/10;

        // The text height equals Ytop, so a title baseline at Ytop-2 fills the band above the top
        // line. Labels use baseline line+Ytop+3, one text height below each line.
        white.setTextSize(Ytop);

        canvas.drawLine(Xleft, Ytop, Xright, Ytop, white);
        canvas.drawLine(Xleft, Ybottom, Xright, Ybottom, white);

        String msgHF = "" + context.getText(R.string.highest_freq);
        String msgLF = "" + context.getText(R.string.lowest_freq);
        String msgHz = "" + context.getText(R.string.hz);

        canvas.drawText(msgHF, width/2-white.measureText(msgHF)/2, Ytop-2, white);

        canvas.drawText(msgLF, width/2-white.measureText(msgLF)/2, Ybottom-2, white);

        canvas.drawCircle(Xleft, Ytop, 5, white);
        canvas.drawCircle(Xright, Ytop, 5, white);
        canvas.drawCircle(Xleft, Ybottom, 5, white);
        canvas.drawCircle(Xright, Ybottom, 5, white);

        String lbl;

        // Minimum labels start at Xleft. Maximum labels end at Xright, because their measured
        // width is subtracted.
        lbl = fmt.format(Test.calcFreq(minTop)) + " " + msgHz;
        canvas.drawText(lbl, Xleft, Ytop+Ytop+3, white);
        lbl = fmt.format(Test.calcFreq(minBottom)) + " " + msgHz;
        canvas.drawText(lbl, Xleft, Ybottom+Ytop+3, white);
        lbl = fmt.format(Test.calcFreq(maxTop)) + " " + msgHz;
        canvas.drawText(lbl, Xright-white.measureText(lbl), Ytop+Ytop+3, white);
        lbl = fmt.format(Test.calcFreq(maxBottom)) + " " + msgHz;
        canvas.drawText(lbl, Xright-white.measureText(lbl), Ybottom+Ytop+3, white);


        Paint green = new Paint();
        green.setColor(Color.GREEN);
        green.setTextSize(20);

        // Each current value maps linearly between Xleft and Xright, multiplying before the
        // integer division. For example, with span 360, minBottom 0, maxBottom 100 and
        // minBottomCur 25, the result is 20+25*360/100=110. If max equals min, the division by
        // zero throws.
        int minBottomX = Xleft + (minBottomCur-minBottom)*(Xright-Xleft)/(maxBottom-minBottom);
        int maxBottomX = Xleft + (maxBottomCur-minBottom)*(Xright-Xleft)/(maxBottom-minBottom);
        int minTopX = Xleft + (minTopCur-minTop)*(Xright-Xleft)/(maxTop-minTop);
        int maxTopX = Xleft + (maxTopCur-minTop)*(Xright-Xleft)/(maxTop-minTop);

        canvas.drawCircle(minTopX, Ytop, 5, green);
        canvas.drawCircle(maxTopX, Ytop, 5, green);
        canvas.drawCircle(minBottomX, Ybottom, 5, green);
        canvas.drawCircle(maxBottomX, Ybottom, 5, green);
        canvas.drawLine(minTopX, Ytop, maxTopX, Ytop, green);
        canvas.drawLine(minBottomX, Ybottom, maxBottomX, Ybottom, green);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mh = MeasureSpec.getSize(heightMeasureSpec);
        int mh_mode = MeasureSpec.getMode(heightMeasureSpec);
        /* Preferred height is a quarter of the width */
        final int h_pref = width / 4;
        int h;

        // Width is always taken as offered, and the preferred height is width/4. For example,
        // width 400 prefers 100. AT_MOST 80 yields 80, and EXACTLY 150 yields 150.
        switch (mh_mode) {
          case MeasureSpec.UNSPECIFIED:
            h = h_pref;
            break;
          case MeasureSpec.EXACTLY:
            h = mh;
            break;
          case MeasureSpec.AT_MOST:
            h = Math.min(h_pref, mh);
            break;
          default:
            h = h_pref;
            break;
        }

        setMeasuredDimension(width, h);
    }
}
