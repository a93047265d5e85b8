/*
 * Draws a two-segment chevron with a small filled diamond at its apex, pointing up when open and
 * down when closed. onMeasure builds both shapes from the measured size and caches them. onDraw
 * draws the set that matches the open flag, using only the base fill and stroke paints. setOpen
 * flips the flag and requests a redraw.
 */
package com.obvevio.android.activities.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws an up or down chevron with a small diamond at its tip, sized to the measured
 * dimensions; setOpen picks which one is shown.
 */
public class ArrowDropButtonView extends View{
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint pressedStrokePaint;
    private Paint pressedFillPaint;
    private Path openPath;
    private float[] openLinePoints;
    private Path closedPath;
    private float[] closedLinePoints;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Starts true so the first onMeasure builds the shapes, even when the size equals the
     * zero-initialized fields; onMeasure clears it once the shapes are built.
     */
    private boolean needsLayout;
    private boolean open;

    public ArrowDropButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(0xFF626365);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(15);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xFF626365);
        fillPaint.setStyle(Paint.Style.FILL);

        pressedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedStrokePaint.setColor(0xFF5FAAE1);
        pressedStrokePaint.setStyle(Paint.Style.STROKE);
        pressedStrokePaint.setStrokeWidth(15);
        pressedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedFillPaint.setColor(0xFF5FAAE1);
        pressedFillPaint.setStyle(Paint.Style.FILL);

        needsLayout = true;
        open = false;

        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas){
        float[] linePoints = null;
        if(open){
            canvas.drawPath(openPath,fillPaint);
            linePoints = openLinePoints;
        }else{
            canvas.drawPath(closedPath,fillPaint);
            linePoints = closedLinePoints;
        }
        // drawLines reads four floats per segment, so each eight-value array yields two strokes
        // that meet at the apex where the diamond sits.
        canvas.drawLines(linePoints,strokePaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        // Shapes are rebuilt whenever the measured size changes.
        needsLayout |= measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight();
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        if(needsLayout){
            openPath = new Path();
            // The open diamond is centered horizontally and spans y 7.5 to 15, with its side
            // points 7.5 px out at y 11.25, so its lower tip touches the chevron apex at y 15.
            openPath.moveTo(measuredWidth/2f,7.5f);
            openPath.lineTo(measuredWidth/2f + 7.5f,7.5f + 3.75f);
            openPath.lineTo(measuredWidth/2f,7.5f+7.5f);
            openPath.lineTo(measuredWidth/2f - 7.5f,7.5f+3.75f);
            openPath.lineTo(measuredWidth/2f,7.5f);
            // For a 60x40 view the segments run from (15,25) to (30,15) and from (30,15) to
            // (45,25), an upward chevron; the 15 px insets equal the stroke width.
            openLinePoints = new float[]{15,measuredHeight-15,measuredWidth/2f,15,measuredWidth/2f,15,measuredWidth-15,measuredHeight-15};

            closedPath = new Path();
            closedPath.moveTo(measuredWidth/2f,measuredHeight-7.5f);
            closedPath.lineTo(measuredWidth/2f + 7.5f,measuredHeight-7.5f-3.75f);
            closedPath.lineTo(measuredWidth/2f,measuredHeight-7.5f-7.5f);
            closedPath.lineTo(measuredWidth/2f - 7.5f,measuredHeight-7.5f-3.75f);
            closedPath.lineTo(measuredWidth/2f,measuredHeight-7.5f);
            // Mirror of the open shape: at 60x40 the segments meet at (30,25), and the diamond
            // spans y 25 to 32.5, so its top tip touches that apex.
            closedLinePoints = new float[]{15,15,measuredWidth/2f,measuredHeight-15,measuredWidth/2f,measuredHeight-15,measuredWidth-15,15};

            needsLayout = false;
        }
    }

    public void setOpen(boolean open){
        this.open = open;
        // postInvalidate schedules the redraw through the UI thread's queue, so setOpen can be
        // called from other threads.
        postInvalidate();
    }
}
