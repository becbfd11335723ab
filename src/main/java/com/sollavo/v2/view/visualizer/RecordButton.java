package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.nobexinc.v2.rc.R;

/**
 * The voice screen's record button. Its look follows the recorder's state: a red dot to record, a
 * red square while recording, a green dot to play the selection while editing and a green square
 * while it plays. The sound levels heard while recording go to the VisualizerView linked to it.
 */
public class RecordButton extends View {

    public enum RecordState {
        INITIAL, RECORDING, RECORD_PAUSED, PAUSED_EDIT, PLAYING_EDIT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecordState state = RecordState.INITIAL;
    private VisualizerView visualizerView;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordState getState() {
        return state;
    }

    public void setState(RecordState state) {
        this.state = state;
        invalidate();
    }

    public void setVisualizerView(VisualizerView visualizerView) {
        this.visualizerView = visualizerView;
    }

    /**
     * Shows one sound level (the peak of a stretch of 16-bit samples) as the next bar of the
     * linked visualizer.
     */
    public void addAmplitude(int amplitude) {
        if (visualizerView != null) {
            visualizerView.receive(amplitude);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean editing = state == RecordState.PAUSED_EDIT || state == RecordState.PLAYING_EDIT;
        paint.setColor(ContextCompat.getColor(getContext(), editing ? R.color.record_button_play : R.color.record_button_record));
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (state == RecordState.RECORDING || state == RecordState.PLAYING_EDIT) {
            float half = radius * 0.6f;
            canvas.drawRect(centerX - half, centerY - half, centerX + half, centerY + half, paint);
        } else {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
