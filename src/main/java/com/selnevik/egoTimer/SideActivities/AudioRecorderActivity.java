/*
 * Records microphone audio to a 3GP file, lets the user play it back, and returns the file to the
 * caller as the activity result. One click handler drives a small cycle: start creates and starts
 * a MediaRecorder, stop finishes the file and prepares a MediaPlayer, play starts playback, and
 * onCompletion puts the buttons back in the ready state. The steps share the recorder, player,
 * outputFile and fileName fields. Finishing reads outputFile to decide between RESULT_OK with a
 * URI and a canceled result. An optional FILE_NAME extra sets the base name.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimerLight.R;

import java.io.File;
import java.util.Calendar;

public class AudioRecorderActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    MediaRecorder recorder;
    MediaPlayer player;

    Button startButton;
    Button stopButton;
    Button playButton;
    TextView statusView;
    Button finishButton;

    /**
     * Base name without extension. It stays null until the FILE_NAME extra or the first start sets
     * it, and later starts reuse it, so each new recording writes to the same path.
     */
    String fileName = null;

    /**
     * Uses the internal files directory unless external storage is mounted, in which case it uses
     * a Recordings subfolder under the app's external files directory. mkdirs creates any missing
     * folders. A name of "take1" gives take1.3gp in that folder. It returns null when the name or
     * directory is null or when anything throws.
     */
    private File createRecordingFile(final String fileName) {
        File myDIR;

        try {

            myDIR = getFilesDir();

            if (DeviceUtils.isExternalStorageMounted()) {
                String basePath = getExternalFilesDir(null) + "/isoTimer/Recordings/";
                myDIR = new File(basePath);
            }

            if (myDIR != null) {
                myDIR.mkdirs();
                if (fileName != null) {
                    return new File(myDIR, fileName + ".3gp");
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * From API 24 the file is shared as a content URI from FileProvider with the authority
     * packageName + ".provider", because file URIs handed to other apps are rejected there. Older
     * versions get a plain file URI. With no file the result is RESULT_CANCELED.
     */
    private void finishWithResult() {
        Uri fileUri = null;
        if (outputFile != null) {

            if (DeviceUtils.isSdkAtLeast24()) {
                fileUri = FileProvider.getUriForFile(AudioRecorderActivity.this, getApplicationContext()
                        .getPackageName() + ".provider", outputFile);
            } else {
                fileUri = Uri.fromFile(outputFile);
            }

            Intent creation = new Intent();
            creation.setData(fileUri);
            setResult(Activity.RESULT_OK, creation);
        } else {
            Log.d("d", "RESULT CANCELLED");
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The current recording. Start sets it, and every failed stop or start resets it to null, so
     * finishing afterwards returns a canceled result.
     */
    File outputFile;

    /**
     * If the extra is absent, fileName is left as it is, so a generated name survives onResume.
     */
    private void readFileNameExtra() {
        if (getIntent().hasExtra("FILE_NAME")) {
            fileName = getIntent().getStringExtra("FILE_NAME");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == finishButton) {
            // A recording still running is stopped first, so the microphone is freed and the
            // returned file is complete.
            if (stopButton.isEnabled()) {
                onClick(stopButton);
            }
            finishWithResult();
        } else if (v == stopButton) {
            // Stop must come before the player reads the file, since the recorder finishes the
            // file when it stops. Stop throws when no audio was captured yet, e.g. right after
            // start; the file is then unusable, so nothing is returned and recording can start
            // again.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                recorder.release();
                outputFile = null;
                statusView.setText("Ready");
                stopButton.setEnabled(false);
                startButton.setEnabled(true);
                stopButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.VISIBLE);
                return;
            }
            recorder.release();

            player = new MediaPlayer();
            player.setOnCompletionListener(this);

            try {
                player.setDataSource(outputFile.getAbsolutePath());
                // prepare is synchronous, so the player is ready to start as soon as the play
                // button is enabled below.
                player.prepare();
            } catch (Exception e) {
                throw new RuntimeException("Exception in MediaPlayer.prepare", e);
            }
            statusView.setText(getString(R.string.ReadyToPlay));
            playButton.setEnabled(true);
            playButton.setVisibility(View.VISIBLE);

            stopButton.setEnabled(false);
            startButton.setEnabled(true);

            stopButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
        } else if (v == startButton) {
            // MediaRecorder needs source, then output format, then encoder, then output file, all
            // before prepare. Reordering these calls makes the recorder throw.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // A name is generated only once, as the Audio string plus "_" plus the current time in
            // epoch milliseconds.
            if (fileName == null) {
                Calendar cal = Calendar.getInstance();
                fileName = getString(R.string.Audio) + "_" + cal.getTimeInMillis();
            }

            outputFile = createRecordingFile(fileName);
            try {
                recorder.setOutputFile(outputFile.getAbsolutePath());

            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Exception on MediaRecorder.prepare", e);
            }

            // A failed prepare or start, e.g. with the microphone busy, frees the recorder and
            // leaves the buttons as they were, with nothing recorded to return.
            try {
                recorder.prepare();
                recorder.start();
                statusView.setText(getString(R.string.Recording));
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                outputFile = null;
                return;
            }

            // Reached only after a successful start. The buttons switch to the recording state:
            // stop is shown and enabled, and start and play are hidden.
            playButton.setEnabled(false);
            playButton.setVisibility(View.INVISIBLE);

            startButton.setEnabled(false);
            stopButton.setEnabled(true);

            startButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.VISIBLE);
        } else if (v == playButton) {
            // Play is enabled only after a stop has prepared a player, so player is set here.
            player.start();
            statusView.setText(getString(R.string.Playing));
            // During playback every control but finish is disabled, until onCompletion enables
            // start and play again.
            startButton.setEnabled(false);
            stopButton.setEnabled(false);
            playButton.setEnabled(false);

            startButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A completed MediaPlayer can be started again from the beginning, so play stays usable
     * without preparing a new player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playButton.setEnabled(true);
        playButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);

        stopButton.setEnabled(false);
        startButton.setEnabled(true);
        statusView.setText("Ready");
    }

    /**
     * At first only start and finish are usable. Stop and play stay disabled and hidden until a
     * recording exists.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.audiorecorder);

        statusView = (TextView) findViewById(R.id.StatusTextView);
        statusView.setText("Ready");

        stopButton = (Button) findViewById(R.id.StopRecording);
        startButton = (Button) findViewById(R.id.StartRecording);
        playButton = (Button) findViewById(R.id.PlayRecording);
        finishButton = (Button) findViewById(R.id.FinishButton);

        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        finishButton.setOnClickListener(this);

        stopButton.setEnabled(false);
        playButton.setEnabled(false);
        playButton.setVisibility(View.INVISIBLE);

        stopButton.setVisibility(View.INVISIBLE);

        readFileNameExtra();
    }

    @Override
    public void onResume() {
        // The launching intent's extra is read again here. When it is present, it replaces any
        // name generated by an earlier start.
        super.onResume();
        readFileNameExtra();
    }

}
