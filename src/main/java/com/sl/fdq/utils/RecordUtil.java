/*
 * Records microphone audio into timestamped files in a recordings folder and lists them. One
 * shared instance holds the application context and at most one MediaRecorder. startVoice creates
 * the recorder, stopVoice stops and releases it, and both methods treat a null recorder as idle. A
 * failure in either step releases the recorder and deletes the partial file.
 */
package com.sl.fdq.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Voice recordings from the microphone, one AAC (.m4a) file per recording in the app's
 * "record" folder.
 */
public class RecordUtil {
    private static final String TAG = "RecordUtil";
    private static RecordUtil instance;
    private Context context;
    private MediaRecorder recorder;
    private File recordFile;

    private RecordUtil(Context context) {
        // The application context is kept so that the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; the argument of later calls is ignored.
     */
    public static RecordUtil getInstance(Context context) {
        if (instance == null) {
            instance = new RecordUtil(context);
        }
        return instance;
    }

    /**
     * The recordings folder (external app files when available, else internal), created if needed.
     */
    private File getRecordDir() {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "record");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Starts recording into a new file named by the current time. Does nothing while recording.
     */
    public void startVoice() {
        if (recorder != null) {
            return;
        }
        // The fields run from year to second, so sorting the names by text also sorts them by
        // start time.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".m4a";
        recordFile = new File(getRecordDir(), name);
        recorder = new MediaRecorder();
        try {
            // The setters follow the order MediaRecorder requires: source, then format, then
            // encoder and output file, then prepare before start.
            recordFile.createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "startVoice", e);
            // Releasing frees the native recorder, and nulling it returns to the idle state so the
            // next startVoice tries again.
            recorder.release();
            recorder = null;
            recordFile.delete();
        }
    }

    /**
     * Stops the current recording and keeps its file. A recording that got no audio cannot be
     * finished (stop throws), so its file is deleted as MediaRecorder's docs ask.
     */
    public void stopVoice() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopVoice", e);
            recordFile.delete();
        }
        // Runs whether or not stop threw, so the recorder is always released and the instance goes
        // back to idle.
        recorder.release();
        recorder = null;
    }

    /**
     * Paths of the files in the recordings folder, in no particular order.
     */
    public List<String> getFileDir() {
        List<String> paths = new ArrayList<String>();
        // listFiles returns null when the folder cannot be read, which gives an empty list.
        File[] files = getRecordDir().listFiles();
        if (files != null) {
            for (File f : files) {
                // Only plain files are listed; subfolders are skipped.
                if (f.isFile()) {
                    paths.add(f.getPath());
                }
            }
        }
        return paths;
    }
}
