/*
 * Draws the hub at the dial centre: a black filled disc of 0.075 radius with stroked rings at 0.05
 * and 0.075 radius. onMeasure stores the centre, radius (95% of half the smaller side) and stroke
 * width, and onDraw paints the three circles in that order.
 */
package pl.dorvirel.barometr.altimeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AltimeterWheelMiddle extends View
{
    private float xPoint, yPoint;
    private float radius;

    private Paint paintFill, paintStroke;

    public AltimeterWheelMiddle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.BLACK);

        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        xPoint = getMeasuredWidth() / 2;
        yPoint = getMeasuredHeight() / 2;

        radius = (float) (Math.min(xPoint, yPoint) * 0.95);

        paintStroke.setStrokeWidth(0.01f * radius);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The fill goes first so the two rings drawn after it stay on top.
        canvas.drawCircle(xPoint, yPoint, (float) (radius * 0.075), paintFill);
        canvas.drawCircle(xPoint, yPoint, (float) (radius * 0.05), paintStroke);
        canvas.drawCircle(xPoint, yPoint, (float) (radius * 0.075), paintStroke);

    }

    /**
     * Only the rings change colour, and the disc stays black; invalidate redraws the view with the
     * new colour.
     */
    public void setColor(int color)
    {
        paintStroke.setColor(color);
        invalidate();
    }
}
