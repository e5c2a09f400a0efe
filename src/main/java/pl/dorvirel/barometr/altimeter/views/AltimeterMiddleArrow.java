/*
 * Draws a grey pointer with a black rounded base. onMeasure builds three paths around the origin,
 * sized from radius (95% of half the smaller side). onDraw moves to the view centre and paints the
 * filled pointer, then the black base rectangle and disc, then white outlines over them.
 */
package pl.dorvirel.barometr.altimeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AltimeterMiddleArrow extends View
{
    private float xPoint, yPoint;
    private float radius;

    private Paint paintFill;
    private Paint paintStroke;
    private Path pathFill;
    private Path pathStroke;

    private Paint paint;
    private Path path;
    private float x11;
    private float y11;


    public AltimeterMiddleArrow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.parseColor("#C0C0C0"));

        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.WHITE);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        pathFill = new Path();
        pathStroke = new Path();

        path = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        xPoint = getMeasuredWidth() / 2;
        yPoint = getMeasuredHeight() / 2;

        radius = (float) (Math.min(xPoint, yPoint) * 0.95);

        pathFill.reset();
        pathStroke.reset();
        path.reset();

        paintStroke.setStrokeWidth(radius * 0.01f);

        // This is the pointer's half-width: with radius 100 the shaft is 8 wide, its sides reach
        // 50 up and its tip 63 up.
        float x1 = radius * 0.04f;

        pathFill.moveTo(-x1, 0);
        pathFill.lineTo(x1, 0);
        pathFill.lineTo(x1, (float) (-0.50 * radius));
        pathFill.lineTo(0, (float) (-0.63 * radius));
        pathFill.lineTo(-x1, (float) (-0.50 * radius));
        pathFill.lineTo(-x1, 0);
        pathFill.close();


        // These are kept as fields because onDraw places the end disc at y11 and sizes it by x11;
        // with radius 100 the base is 10.4 wide and 35 long.
        y11 = radius * 0.350f;
        x11 = x1 * 1.3f;

        pathStroke.moveTo(-x11, 0);
        pathStroke.lineTo(x11, 0);
        pathStroke.lineTo(x11, y11);
        // This moveTo skips the bottom edge of the base, leaving that end of the outline open; the
        // stroked circle drawn at the same end closes it.
        pathStroke.moveTo(-x11, y11);
        pathStroke.lineTo(-x11, 0);
        pathStroke.close();


        // This is the same rectangle as the outline but closed on all four sides, and it is filled
        // black beneath the outline.
        path.moveTo(-x11, 0);
        path.lineTo(x11, 0);
        path.lineTo(x11, y11);
        path.lineTo(-x11, y11);
        path.lineTo(-x11, 0);
        path.close();

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        canvas.translate(xPoint, yPoint);

        // Fills are drawn before strokes so the white outlines stay visible on top of the black
        // base and disc.
        canvas.drawPath(pathFill, paintFill);
        canvas.drawPath(path, paint);
        // The disc centre at 0.99 of y11, with radius equal to half the base width, rounds off the
        // end of the base.
        canvas.drawCircle(0, y11 * 0.99f, x11, paint);
        canvas.drawPath(pathStroke, paintStroke);
        canvas.drawCircle(0, y11 * 0.99f, x11, paintStroke);

        canvas.restore();

    }

    /**
     * Only the pointer fill and the outlines change; the black base paint keeps its colour, and
     * the change shows on the next draw.
     */
    public void setColor(int colorFill, int colorStroke)
    {
        paintFill.setColor(colorFill);
        paintStroke.setColor(colorStroke);
    }
}
