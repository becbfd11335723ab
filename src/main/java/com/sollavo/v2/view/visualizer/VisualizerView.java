/*
 * Shows a live volume meter as a strip of thin vertical bars, one per level sample. receive()
 * hands each level to the main thread, which wraps it in an Amplitude with the accent colours,
 * appends it through addAmplitude() and redraws. The list drops its oldest bar once the bars fill
 * the view width, so the strip scrolls left. setLeftOffset() and setRightOffset() turn pixel
 * positions into bar indexes, and onDraw() draws bars outside that range in the render colour.
 * Width, height and the list are set up by onSizeChanged(), or lazily by addAmplitude().
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.nobexinc.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends FrameLayout {

    private static final int DEFAULT_NUM_COLUMNS = 20;
    private static final int MIN_LINE_HEIGHT = 100;

    private static final int RENDAR_RANGE_TOP = 0;
    private static final int RENDAR_RANGE_BOTTOM = 1;
    private static final int RENDAR_RANGE_TOP_BOTTOM = 2;

    private int mRenderColor;
    private int mRenderRange;
    private float mSpace;
    private float mColumnWidth;
    private int mBaseY;
    private Rect mRect;

    private Paint mPaint;
    private Paint linePaint;
    private Paint mFadePaint;
    private Canvas mCanvas;
    private Bitmap mCanvasBitmap;

    private int width;
    private int height;
    private int amplitudeListSize;

    private List<Amplitude> amplitudes;

    private static final int LINE_SCALE = 15;
    private static final int LINE_WIDTH = 5;

    float curX = 0;
    
    boolean isRecording = true;

    private int leftOffset = 0;
    private int rightOffset = 0;


    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        linePaint = new Paint();
        mFadePaint = new Paint();

        init(context, attrs);

        mPaint.setColor(mRenderColor);
        mPaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setStrokeWidth(LINE_WIDTH);
        // The lower reflection uses the same colour at alpha 110 of 255, so it is
        // semi-transparent.
        linePaint.setColor(Color.argb(110,Color.red(mRenderColor),Color.green(mRenderColor),Color.blue(mRenderColor)));

        leftOffset = 0;
        rightOffset = 0;
    }

    private void init(Context context, AttributeSet attrs) {
        // If the attributes are absent, the colour defaults to white and the range to top.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VisualizerView);
        mRenderColor = typedArray.getColor(R.styleable.VisualizerView_render_color, Color.WHITE);
        mRenderRange = typedArray.getInteger(R.styleable.VisualizerView_render_range, RENDAR_RANGE_TOP);
        typedArray.recycle();
    }

    public void addAmplitude(Amplitude amplitude)
    {
        // This covers a sample that arrives before onSizeChanged() has created the list, using
        // whatever size has been measured so far.
        if(amplitudes == null)
        {
            amplitudes = new ArrayList<>();
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            amplitudeListSize = width / LINE_WIDTH;
            rightOffset = width;
        }
        amplitudes.add(amplitude);
        // Keep only as many bars as fit into the view width
        if(amplitudes.size() * LINE_WIDTH >= width)
        {
            amplitudes.remove(0);
        }
    }

    public void callInvalidate()
    {
        invalidate();
    }
    public void clear()
    {
        amplitudes.clear();
    }

    public void clearOffsets()
    {
        rightOffset = width;
        leftOffset = 0;
    }

    public int getAmplitydeListSize()
    {
        // Before the view is measured, this falls back to the screen width in 5-pixel bars and
        // never returns less than 1.
        if(amplitudeListSize <= 0)
            amplitudeListSize = getContext().getResources().getDisplayMetrics().widthPixels / LINE_WIDTH;

        return amplitudeListSize <= 0 ? 1 : amplitudeListSize;
    }

    @Override
    public void onDraw(Canvas canvas) {


        // height / 2 is integer division, so the centre line is rounded down.
        float halfHeight = height / 2;

        int startX = 0;
        for (Amplitude amplitude : amplitudes) {

            int upColor = amplitude.getUpColor();
            int downColor = amplitude.getDownColor();

            // Bars outside the selected range are drawn in the default render color
            if((leftOffset > 0 && amplitudes.indexOf(amplitude) <= leftOffset) || amplitudes.indexOf(amplitude) >= rightOffset)
            {
                upColor = mRenderColor;
                downColor = Color.argb(110,Color.red(upColor),Color.green(mRenderColor),Color.blue(mRenderColor));
            }

            // The division is integer division, so amplitude 3000 gives 100 + 200 = 300 pixels. A
            // zero amplitude still draws 100.
            float lineHeight = (MIN_LINE_HEIGHT + amplitude.getAmplitude() / LINE_SCALE);
            if(lineHeight / 2 > halfHeight)
            {
                // With halfHeight 100, a 300-pixel bar would pass the top, so it is cut to (100 -
                // 50) * 2 = 100.
                lineHeight = (halfHeight - 50) * 2;
            }

            // The step happens before drawing, so the first bar sits at x = 5, not at the edge.
            startX += LINE_WIDTH;

            mPaint.setColor(upColor);
            linePaint.setColor(downColor);

            canvas.drawLine(startX, halfHeight, startX, halfHeight - lineHeight / 2, mPaint);
            // Below the centre, a reflection one fifth of the bar's height is drawn with the down
            // colour.
            canvas.drawLine(startX,halfHeight + lineHeight / 5,startX,halfHeight, linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Also set up when amplitudes came before the first layout, while the width was still 0.
        if(amplitudes == null || width == 0) {
            width = w;
            height = h;

            rightOffset = width;
            amplitudeListSize = width / LINE_WIDTH;
            amplitudes = new ArrayList<>(amplitudeListSize);
        }
    }

    protected void receive(final int volume)
    {
        // The work is posted to the main looper, so callers may pass levels from a background
        // thread, while the list and redraws stay on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Amplitude amplitude = new Amplitude();
                amplitude.setAmplitude(volume);
                int color = ContextCompat.getColor(getContext(), R.color.accent);
                amplitude.setUpColor(color);
                amplitude.setDownColor(Color.argb(110, Color.red(color), Color.green(color), Color.blue(color)));
                addAmplitude(amplitude);
                callInvalidate();
            }
        });
    }

    public void setBaseY(int y) {
        mBaseY = y;
    }

    public void setIsRecording(boolean isRec)
    {
        isRecording = isRec;
    }

    public void setLeftOffset(int offset)
    {
        // The pixel position becomes a whole percentage of the width, then an index. Offset 125 of
        // width 500 gives 25%, and with 80 bars that is index 20.
        int lOffset = (offset*100/width);
        leftOffset = Math.round((float) lOffset * amplitudes.size() / 100.0F);
        callInvalidate();
    }

    public void setRightOffset(int offset)
    {
        // The part right of the offset is turned into a bar count, measured from the end. Offset
        // 400 of width 500 gives 20%, which is 16 of 80 bars, so rightOffset becomes 64.
        int rOffset = Math.round((float) ((width-offset)*100/width) * amplitudes.size() / 100.0F);
        rightOffset = amplitudes.size() - rOffset;
        callInvalidate();
    }

    /**
     * Holds one sample's level and its colours for the bar above the centre and the reflection
     * below it.
     */
    private class Amplitude
    {
        private int amplitude;
        private int upColor;
        private int downColor;

        public int getAmplitude() {
            return amplitude;
        }

        public int getDownColor() {
            return downColor;
        }

        public int getUpColor() {
            return upColor;
        }

        public void setAmplitude(int amplitude) {
            this.amplitude = amplitude;
        }

        public void setDownColor(int downColor) {
            this.downColor = downColor;
        }

        public void setUpColor(int upColor) {
            this.upColor = upColor;
        }
    }
}
