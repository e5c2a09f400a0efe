/*
 * Draws a fixed gauge needle: a tapered arrow that starts at the view centre, with a filled hub
 * and a stroked ring drawn over it. onMeasure works out the centre and radius from the measured
 * size and rebuilds the arrow path around the origin. onDraw moves the canvas to the centre to
 * paint the arrow, and setColor changes the paints and asks for a redraw.
 */
package pl.dorvirel.barometr.barometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BarometerArrow extends View {
    private Paint paint; // only stroke paint
    private Paint point;
    private Path path;
    private float xPoint, yPoint;
    private float radius;


    public BarometerArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        point = new Paint();
        point.setAntiAlias(true);
        point.setStyle(Paint.Style.FILL_AND_STROKE);
        point.setColor(Color.WHITE);

        path = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer division happens before the widening to float, so an odd width of 301 gives centre 150,
        // not 150.5.
        xPoint = getMeasuredWidth() / 2;
        yPoint = getMeasuredHeight() / 2;
        // The radius is 96% of the smaller half-size, so a 400x300 view gives centre (200,150) and
        // radius 144.
        radius = (float) (Math.min(xPoint, yPoint) * 0.96);

        // The path is cleared first because onMeasure can run more than once. It runs from y=0
        // down to 0.85*radius, since positive y points down. It is 0.07*radius wide at the hub and
        // narrows to 0.02*radius at the tip, so with radius 144 the tip sits 122.4 px below the
        // centre.
        path.reset();
        //rysowanie strzalki centralnej (src -> arrow)
        path.moveTo(0.035f * radius, 0f);
        path.lineTo(0.01f * radius, 0.85f * radius);
        path.lineTo(-0.01f * radius, 0.85f * radius);
        path.lineTo(-0.035f * radius, 0f);
        path.lineTo(0.035f * radius, 0f);
        path.close();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        // save/restore keeps the translation to the arrow only, so the circles below use absolute
        // centre coordinates.
        canvas.save();
        canvas.translate(xPoint, yPoint);
        canvas.drawPath(path, point);
        canvas.restore();

        canvas.drawCircle(xPoint, yPoint, 0.09f * radius, point);
        // The ring's stroke width scales with the radius, so the hub looks the same at any view
        // size.
        paint.setStrokeWidth(0.02f * radius);
        canvas.drawCircle(xPoint, yPoint, 0.055f * radius, paint);
    }

    /**
     * Only the fill colour follows the argument; the stroke ring is set to black here.
     */
    public void setColor(int color) {
        paint.setColor(Color.BLACK);
        point.setColor(color);
        invalidate();
    }
}
