/*
 * Draws a single filled needle centred in the view. onMeasure rebuilds one path around the origin
 * from radius (95% of half the smaller side), and onDraw translates to the centre and fills it.
 */
package pl.dorvirel.barometr.altimeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AltimeterSmallArrow extends View
{
    private float xPoint, yPoint;
    private float radius;

    private Paint paint;
    private Path path;

    public AltimeterSmallArrow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        path = new Path();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        xPoint = getMeasuredWidth() / 2;
        yPoint = getMeasuredHeight() / 2;

        // The path is rebuilt on every measure, so it is cleared first to keep the old outline
        // from remaining.
        path.reset();

        radius = (float) (Math.min(xPoint, yPoint) * 0.95);


        // With radius 100 the shaft is 5 wide up to 45 above centre, narrows to 1 wide from 48 to
        // 80, then flares to a head 8.75 wide at 90.
        float x1 = radius * 0.025f;
        float x2 = radius * 0.005f;

        // thin needle widening into a small head near the tip
        path.moveTo(-x1, 0);
        path.lineTo(x1, 0);
        path.lineTo(x1, (float) (-0.45 * radius));
        path.lineTo(x2, (float) (-0.48 * radius));
        path.lineTo(x2, -0.80f * radius);
        path.lineTo(x1 * 1.75f, -0.9f * radius);
        path.lineTo(-x1 * 1.75f, -0.9f * radius);
        path.lineTo(-x2, -0.80f * radius);
        path.lineTo(-x2, (float) (-0.48 * radius));
        path.lineTo(-x1, (float) (-0.45 * radius));
        path.lineTo(-x1, 0);
        path.close();


    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        canvas.translate(xPoint, yPoint);

        canvas.drawPath(path, paint);

        canvas.restore();

    }

    /**
     * Only the paint changes, so the colour shows on the next draw; no invalidate is requested
     * here.
     */
    public void setColor(int color)
    {
        paint.setColor(color);
    }
}
