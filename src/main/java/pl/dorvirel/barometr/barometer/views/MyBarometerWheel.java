/*
 * Draws the face of a pressure dial: an outer ring, number labels, major and minor ticks around a
 * 288-degree arc, and the unit text in the middle. onMeasure sets the centre and radius.
 * setMinAndRange works out the label step and angle spacing from the value range. onDraw places
 * every element with sine and cosine from these shared fields. Until setMinAndRange runs, parts
 * and degree are zero, so only the first label and one tick are drawn.
 */
package pl.dorvirel.barometr.barometer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyBarometerWheel extends View {
    private Paint paint; // only stroke paint
    private Paint paintText;
    private Paint paintCircle;
    private float degree; //kat jaki dzielic na podzialki
    private float min = 900; //minimalna wartosc cisnienia opisywana na tarczy
    private float step = 20; //co jaka wartosc cisnieniowa ma byc opis
    private String unitsString = "hPa";
    private int decimals;
    private int parts;
    /**
     * These are ints, so an odd size truncates the centre to a whole pixel.
     */
    private int xPoint, yPoint;
    private float radius;


    public MyBarometerWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setStyle(Paint.Style.STROKE);
        paintText.setColor(Color.WHITE);

        paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
        paintCircle.setStyle(Paint.Style.STROKE);
        paintCircle.setColor(Color.WHITE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        xPoint = getMeasuredWidth() / 2;
        yPoint = getMeasuredHeight() / 2;
        radius = (float) (Math.min(xPoint, yPoint) * 0.96);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        //paint circle wheel
        paintCircle.setStrokeWidth((float) (radius * 0.02));
        canvas.drawCircle(xPoint, yPoint, radius, paintCircle);

        paintText.setTextSize(0.12f * radius);

        for (int i = 0; i <= parts; i++) {
            canvas.save();
            // Angles are in degrees, clockwise from twelve o'clock, because x uses sin and y
            // subtracts cos. They start at 216, so the arc runs from 216 to 504 degrees and leaves
            // a gap at the bottom. Labels sit at 0.68*radius with their text centred on that
            // point.
            float p_x = (float) (xPoint + 0.68 * radius * Math.sin((i * degree + 216) / 180.0 * 3.143));
            float p_y = (float) (yPoint - 0.68 * radius * Math.cos((i * degree + 216) / 180.0 * 3.143));
            // Label i shows min + step*i with the chosen number of decimals; min 950, step 20 and
            // decimals 0 give 950, 970, and so on.
            canvas.drawText(String.format("%." + decimals + "f", (min + step * i)), p_x, p_y, paintText);
            canvas.restore();
        }

        //wykonaj podzialki duze 2 razy wiecej niz parts + 1 i podzialki drobniejsze w miedzyczasie
        float smallDegree = degree / 10; //podzialki drobne
        // A major tick falls every half label spacing, 2*parts+1 in all, so each label has one and
        // another sits midway between labels. Each runs from 0.95 to 0.85 radius.
        for (int i = 0; i < (parts * 2) + 1; i++) {
            paint.setStrokeWidth(0.02f * radius);
            float rysX = (float) (xPoint + 0.95 * radius * Math.sin(((i * 0.5 * degree) + 216) / 180.0 * 3.143));
            float rysY = (float) (yPoint - 0.95 * radius * Math.cos(((i * 0.5 * degree) + 216) / 180.0 * 3.143));
            float rysX_2 = (float) (xPoint + 0.85 * radius * Math.sin(((i * 0.5 * degree) + 216) / 180.0 * 3.143));
            float rysY_2 = (float) (yPoint - 0.85 * radius * Math.cos(((i * 0.5 * degree) + 216) / 180.0 * 3.143));
            canvas.drawLine(rysX, rysY, rysX_2, rysY_2, paint);
            paint.setStrokeWidth(0.005f * radius);
            // The last major tick closes the arc, so no minor ticks follow it. Elsewhere, four
            // minor ticks from 0.95 to 0.89 radius, a tenth of degree apart, split each half
            // segment into five.
            if (i < (parts * 2)) {
                for (int j = 1; j < 5; j++) {
                    rysX = (float) (xPoint + 0.95 * radius * Math.sin(((i * 0.5 * degree) + 216 + (j * smallDegree)) / 180.0 * 3.143));
                    rysY = (float) (yPoint - 0.95 * radius * Math.cos(((i * 0.5 * degree) + 216 + (j * smallDegree)) / 180.0 * 3.143));
                    rysX_2 = (float) (xPoint + 0.89 * radius * Math.sin(((i * 0.5 * degree) + 216 + (j * smallDegree)) / 180.0 * 3.143));
                    rysY_2 = (float) (yPoint - 0.89 * radius * Math.cos(((i * 0.5 * degree) + 216 + (j * smallDegree)) / 180.0 * 3.143));
                    canvas.drawLine(rysX, rysY, rysX_2, rysY_2, paint);
                }
            }
        }

        //wypisanie jednostki w srodku
        paintText.setTextSize(0.2f * radius);
        canvas.drawText(unitsString, xPoint, yPoint + 0.35f * radius, paintText);
    }

    /**
     * The ring colour covers both the outer circle and all ticks; the text colour covers the
     * labels and the unit.
     */
    public void setColor(int ringColor, int textColor) {
        paint.setColor(ringColor);
        paintText.setColor(textColor);
        paintCircle.setColor(ringColor);
        invalidate();
    }

    /**
     * Example: min 950, range 100, parts 5 gives step 20 and degree 57.6. Labels then sit at 216,
     * 273.6 … 504 degrees, with major ticks every 28.8 and minor ticks every 5.76.
     */
    public void setMinAndRange(float min_value, float range, int decimals, int parts) {
        min = min_value;
        this.parts = parts;
        // Both step and degree divide by parts, so parts must be above zero.
        step = (range / parts);
        degree = 288.0f / parts;
        this.decimals = decimals;
        invalidate();
    }

    public void setUnitsString(String unitsString) {
        this.unitsString = unitsString;
        invalidate();
    }
}
