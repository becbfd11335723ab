package com.sollavo.v2.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.dialogs.MessageDialog;
import com.sollavo.v2.models.mvp.RecordVoiceModel;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.nobexinc.v2.rc.R;

/**
 * Voice message to the station: record with the record button while the visualizer shows the
 * sound, play it back, edit it between two markers dragged over the visualizer, delete it, and
 * post it under a name. Recording asks for the microphone permission first.
 */
public class RecordVoiceActivity extends TrackableActivity implements RecordVoicePresenter.RecordVoiceListener, View.OnClickListener {

    private static final String TAG = RecordVoiceActivity.class.getSimpleName();
    private static final int RECORD_PERMISSION_REQUEST = 1;

    RecordVoicePresenter presenter;
    RecordButton recordButton;
    VisualizerView visualizerView;
    View markerStart;
    View markerStop;
    TextView header;
    TextView time;
    TextView recordCaption;
    ImageView playRevertImage;
    TextView playRevertCaption;
    ImageView editApplyImage;
    TextView editApplyCaption;
    View playRevertTool;
    View editApplyTool;
    View deleteTool;
    Button postButton;

    @Override
    protected boolean showStationSpinner() {
        return false;
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.title_record_voice));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);

        header = findViewById(R.id.record_header);
        time = findViewById(R.id.record_time);
        visualizerView = findViewById(R.id.record_visualizer);
        markerStart = findViewById(R.id.record_marker_start);
        markerStop = findViewById(R.id.record_marker_stop);
        recordButton = findViewById(R.id.record_button);
        recordCaption = findViewById(R.id.record_button_caption);
        playRevertTool = findViewById(R.id.play_revert_tool);
        playRevertImage = findViewById(R.id.play_revert_image);
        playRevertCaption = findViewById(R.id.play_revert_caption);
        editApplyTool = findViewById(R.id.edit_apply_tool);
        editApplyImage = findViewById(R.id.edit_apply_image);
        editApplyCaption = findViewById(R.id.edit_apply_caption);
        deleteTool = findViewById(R.id.delete_tool);
        postButton = findViewById(R.id.post_button);

        recordButton.setVisualizerView(visualizerView);
        recordButton.setOnClickListener(this);
        playRevertTool.setOnClickListener(this);
        editApplyTool.setOnClickListener(this);
        deleteTool.setOnClickListener(this);
        postButton.setOnClickListener(this);
        setupMarker(markerStart, RecordVoiceModel.START);
        setupMarker(markerStop, RecordVoiceModel.STOP);

        presenter = new RecordVoicePresenter(this, this);
        postButton.setText(presenter.getPostCaption());
        presenter.showInitialState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.release();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.record_button) {
            RecordButton.RecordState state = recordButton.getState();
            // Recording needs the microphone; playing back does not.
            boolean startsRecording = state == RecordButton.RecordState.INITIAL || state == RecordButton.RecordState.RECORD_PAUSED;
            if (startsRecording && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST);
            } else {
                presenter.onRecordButtonClicked();
            }
        } else if (id == R.id.play_revert_tool) {
            presenter.onPlayRevertClicked(this);
        } else if (id == R.id.edit_apply_tool) {
            presenter.onEditApplyClicked();
        } else if (id == R.id.delete_tool) {
            presenter.showDeleteDialog(this);
        } else if (id == R.id.post_button) {
            presenter.showSendDialog(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.onRecordButtonClicked();
            } else {
                presenter.showRationaleDialog(this);
            }
        }
    }

    /**
     * A marker is dragged along the visualizer, the start marker never past the stop marker and
     * the other way round; the bars outside the two are dimmed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupMarker(final View marker, final int markerIndex) {
        marker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    int[] origin = new int[2];
                    visualizerView.getLocationOnScreen(origin);
                    float x = event.getRawX() - origin[0] - marker.getWidth() / 2f;
                    float min = markerIndex == RecordVoiceModel.START ? 0 : markerStart.getTranslationX() + marker.getWidth();
                    float max = markerIndex == RecordVoiceModel.START ? markerStop.getTranslationX() - marker.getWidth()
                            : visualizerView.getWidth() - marker.getWidth();
                    marker.setTranslationX(Math.max(min, Math.min(max, x)));
                    if (markerIndex == RecordVoiceModel.START) {
                        visualizerView.setLeftOffset(getMarkerPosition(markerIndex));
                    } else {
                        visualizerView.setRightOffset(getMarkerPosition(markerIndex));
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void addAmplitude(int amplitude) {
        recordButton.addAmplitude(amplitude);
    }

    @Override
    public void clearAmplitudes() {
        visualizerView.clear();
        visualizerView.callInvalidate();
    }

    @Override
    public int getAmplitudeListSize() {
        return visualizerView.getAmplitydeListSize();
    }

    /**
     * The start marker stands at its left edge, the stop marker at its right edge, so the two
     * reach both ends of the visualizer.
     */
    @Override
    public int getMarkerPosition(int markerIndex) {
        if (markerIndex == RecordVoiceModel.START) {
            return Math.round(markerStart.getTranslationX());
        }
        return Math.round(markerStop.getTranslationX() + markerStop.getWidth());
    }

    @Override
    public int getVisualizerWidth() {
        return visualizerView.getWidth();
    }

    @Override
    public void setEditMode(boolean editing) {
        markerStart.setTranslationX(0);
        markerStop.setTranslationX(visualizerView.getWidth() - markerStop.getWidth());
        markerStart.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
        markerStop.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
        visualizerView.clearOffsets();
        visualizerView.callInvalidate();
    }

    /**
     * Tools that can't be used now are dimmed.
     */
    @Override
    public void setToolsEnabled(boolean enabled) {
        for (View tool : new View[]{playRevertTool, editApplyTool, deleteTool, postButton}) {
            tool.setEnabled(enabled);
            tool.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    @Override
    public void showMessage(String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putString(MessageDialog.MESSAGE_KEY, message);
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void updateApplyEdit(String caption, int imageSource) {
        editApplyCaption.setText(caption);
        editApplyImage.setImageResource(imageSource);
    }

    @Override
    public void updatePlayRevert(String caption, int imageSource) {
        playRevertCaption.setText(caption);
        playRevertImage.setImageResource(imageSource);
    }

    /**
     * The captions that the state leaves null keep their text.
     */
    @Override
    public void updateRecordState(RecordButton.RecordState state, RecordVoiceModel.Captions captions) {
        recordButton.setState(state);
        if (captions.getRecordButtonString() != null) {
            recordCaption.setText(captions.getRecordButtonString());
        }
        if (captions.getHeaderCaption() != null) {
            header.setText(captions.getHeaderCaption());
        }
        if (captions.getPlayRevertCaption() != null) {
            playRevertCaption.setText(captions.getPlayRevertCaption());
        }
        if (captions.getEditApplyCaption() != null) {
            editApplyCaption.setText(captions.getEditApplyCaption());
        }
    }

    @Override
    public void updateTime(String text) {
        time.setText(text);
    }
}
