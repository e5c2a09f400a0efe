/*
 * Draws a white arrow shape centred in the view. onMeasure rebuilds two paths around the origin,
 * sized from radius (95% of half the smaller side). onDraw moves the origin to the view centre and
 * paints them. The solid part points upward and the stroked tail points downward.
 */
package pl.dorvirel.barometr.altimeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AltimeterBigArrow extends View
{
    private float xPoint, yPoint;
    private float radius;

    private Paint paintFill;
    private Paint paintStroke;
    private Path pathFill;
    private Path pathStroke;


    public AltimeterBigArrow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);

        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.WHITE);

        pathFill = new Path();
        pathStroke = new Path();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        xPoint = getMeasuredWidth() / 2;
        yPoint = getMeasuredHeight() / 2;

        // For a 200 by 300 view the centre is (100, 150) and radius is 95; an odd size rounds the
        // centre down because the division is on ints.
        radius = (float) (Math.min(xPoint, yPoint) * 0.95);

        // The paths are rebuilt on every measure, so reset stops the new outline being appended to
        // the old one.
        pathFill.reset();
        pathStroke.reset();

        paintStroke.setStrokeWidth(radius * 0.01f);

        float x1 = radius * 0.075f;
        float y1 = radius * 0.300f;
        float x2 = radius * 0.035f;

        // filled pointer towards the dial
        pathFill.moveTo(-x2, 0);
        pathFill.lineTo(x2, 0);
        pathFill.lineTo(x1, -y1);
        pathFill.lineTo(0, -y1 - radius * 0.2f);
        pathFill.lineTo(-x1, -y1);
        pathFill.lineTo(-x2, 0);
        pathFill.close();


        float y11 = radius * 0.250f;

        // outlined tail on the opposite side
        pathStroke.moveTo(-x2, 0);
        pathStroke.lineTo(x2, 0);
        pathStroke.lineTo(x1, y11);
        pathStroke.lineTo(-x1, y11);
        pathStroke.lineTo(-x2, 0);
        pathStroke.close();



    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        // The paths were built around (0,0), so translating places them at the centre; restore
        // then undoes the shift for later drawing.
        canvas.translate(xPoint, yPoint);

        canvas.drawPath(pathFill, paintFill);
        canvas.drawPath(pathStroke, paintStroke);

        canvas.restore();

    }

    /**
     * Only the paints change, so the new colours show on the next draw; no invalidate is requested
     * here.
     */
    public void setColor(int colorFill, int colorStroke)
    {
        paintFill.setColor(colorFill);
        paintStroke.setColor(colorStroke);
    }
}
