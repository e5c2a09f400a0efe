/*
 * Draws the altimeter dial face: two rim circles, a framed QNH value, the word ALT, digits 0 to 9
 * with major and minor ticks, and a units number and unit name on either side of the top.
 * onMeasure only stores the centre and radius, and onDraw derives every position and size from
 * them on each pass. The three text setters and setColor store their values and call invalidate,
 * so the dial is redrawn with them.
 */
package pl.dorvirel.barometr.altimeter.views;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AltimeterWheel extends View
{
    private int xPoint, yPoint;
    private float radius;
    private Paint paintBackground;
    private Paint paintEdge;
    private Paint paintLine;
    private Paint paintText;
    /**
     * This is the default text, drawn as given until setQNH replaces it.
     */
    private String qnh = "1013,0";
    private String unitsNumber = "10";
    private String units = "METRES";


    public AltimeterWheel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setStrokeWidth(10);
        paintBackground.setStyle(Paint.Style.FILL);
        paintBackground.setColor(Color.BLACK);

        paintEdge = new Paint();
        paintEdge.setAntiAlias(true);
        paintEdge.setStyle(Paint.Style.STROKE);
        paintEdge.setColor(Color.WHITE);

        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setColor(Color.WHITE);


        paintText = new Paint();
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setStyle(Paint.Style.STROKE);
        paintText.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // These are int fields, so an odd size rounds the centre down, e.g. width 201 gives 100.
        xPoint = getMeasuredWidth() / 2;
        yPoint = getMeasuredHeight() / 2;

        radius = (float) (Math.min(xPoint, yPoint) * 0.95);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // paintEdge is shared by both rings and the QNH frame, so its width is set before each
        // use: 0.02 radius for the outer ring and 0.015 for the inner one at 0.95 radius.
        paintEdge.setStrokeWidth((float) (radius * 0.02));
        canvas.drawCircle(xPoint, yPoint, radius, paintEdge);

        paintEdge.setStrokeWidth(radius * 0.015f);
        canvas.drawCircle(xPoint, yPoint, (float) (radius * 0.95), paintEdge);


        // framed QNH value on the right side of the dial
        canvas.save();
        // The frame's left edge starts 0.45 radius right of centre, while its vertical place
        // scales with yPoint rather than radius.
        canvas.translate((float) (xPoint + radius * 0.45), (float) (yPoint * 0.895));

        paintEdge.setStrokeWidth((float) (radius * 0.01));
        canvas.drawRect(0, (float) (0.043 * radius), (float) (0.325 * radius), (float) (0.200 * radius), paintEdge);
        // Moving right by 0.16 radius, about half the 0.325 frame width, centres the value because
        // paintText aligns text on its centre.
        canvas.translate((float) (radius * 0.160), (float) (yPoint * 0.135));
        paintText.setTextSize(radius * 0.1f);
        canvas.drawText(qnh, 0, 0, paintText);

        canvas.restore();


        // Text size is set on the shared paint before each text group, so the digits below also
        // use this 0.2 radius size.
        paintText.setTextSize(radius * 0.2f);
        canvas.drawText("ALT", xPoint, yPoint + radius * 0.55f, paintText);


        // digits and major ticks every 36 degrees, four minor ticks between them
        for (int i = 0; i < 10; i++)
        {

            float startTextX = (float) (xPoint + radius * 0.69 * sin((36 * i) / 180.0 * 3.143));
            // Scaling yPoint by 1.07 lowers each digit's baseline by 7% of the half-height below
            // its point on the 0.69 radius circle.
            float startTextY = (float) (yPoint * 1.07 - radius * 0.69 * cos((36 * i) / 180.0 * 3.143));

            canvas.drawText(String.valueOf(i), startTextX, startTextY, paintText);


            paintLine.setStrokeWidth(0.02f * radius);
            // Major ticks run inward from 0.9 to 0.8 radius, 0.02 radius thick.
            float startLineX = (float) (xPoint + radius * 0.9 * sin((36 * i) / 180.0 * 3.143));
            float startLineY = (float) (yPoint - radius * 0.9 * cos((36 * i) / 180.0 * 3.143));
            float stopLineX = (float) (xPoint + radius * 0.8 * sin((36 * i) / 180.0 * 3.143));
            float stopLineY = (float) (yPoint - radius * 0.8 * cos((36 * i) / 180.0 * 3.143));

            canvas.drawLine(startLineX, startLineY, stopLineX, stopLineY, paintLine);


            // Values of j from 1 to 4 place minor ticks at 7.2, 14.4, 21.6 and 28.8 degrees past
            // each digit, splitting each 36 degree step into five. They are thinner and end at
            // 0.84 radius.
            for (int j = 1; j < 5; j++)
            {
                paintLine.setStrokeWidth(0.005f * radius);
                float startLineXX = (float) (xPoint + radius * 0.9 * sin((36 * i + 7.2 * j) / 180.0 * 3.143));
                float startLineYY = (float) (yPoint - radius * 0.9 * cos((36 * i + 7.2 * j) / 180.0 * 3.143));
                float stopLineXX = (float) (xPoint + radius * 0.84 * sin((36 * i + 7.2 * j) / 180.0 * 3.143));
                float stopLineYY = (float) (yPoint - radius * 0.84 * cos((36 * i + 7.2 * j) / 180.0 * 3.143));

                canvas.drawLine(startLineXX, startLineYY, stopLineXX, stopLineYY, paintLine);
            }
        }


        paintText.setTextSize(0.08f*radius);

        canvas.save();
        // 342 degrees is 18 before the top, mirroring the unit name at 18 after; rotating by the
        // same angle turns each text along the rim.
        float startUnitsNumberX = (float) (xPoint + radius * 0.73 * sin((342) / 180.0 * 3.143));
        float startUnitsNumberY = (float) (yPoint - radius * 0.73 * cos((342) / 180.0 * 3.143));
        canvas.translate(startUnitsNumberX,startUnitsNumberY);
        canvas.rotate(342);
        canvas.drawText(unitsNumber, 0, 0, paintText);
        canvas.restore();


        canvas.save();
        float startUnitsX = (float) (xPoint + radius * 0.73 * sin((18) / 180.0 * 3.143));
        float startUnitsY = (float) (yPoint - radius * 0.73 * cos((18) / 180.0 * 3.143));
        canvas.translate(startUnitsX,startUnitsY);
        canvas.rotate(18);
        canvas.drawText(units, 0, 0, paintText);
        canvas.restore();


    }


    public void setQNH(String qnh)
    {
        this.qnh = qnh;
        invalidate();
    }

    public void setUnitsNumber(String unitsNumber)
    {
        this.unitsNumber = unitsNumber;
        invalidate();
    }

    public void setUnits(String units)
    {
        this.units = units;
        invalidate();
    }

    /**
     * baseColor goes to the rims, frame and ticks, and textColor to all text.
     */
    public void setColor(int baseColor, int textColor)
    {
        paintEdge.setColor(baseColor);
        paintLine.setColor(baseColor);
        paintText.setColor(textColor);
        invalidate();
    }
}
