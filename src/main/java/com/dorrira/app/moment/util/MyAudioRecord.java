package com.dorrira.app.moment.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone as mono 16-bit PCM and tells the level of the latest buffer.
 */
public class MyAudioRecord {
    private static final int SAMPLE_RATE = 8000;

    private AudioRecord audioRecord = null;
    private short[] buffer = null;

    /**
     * Starts the recording once; later calls do nothing until stopRecord.
     */
    public void startRecord() {
        if (audioRecord == null) {
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            buffer = new short[size];
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            audioRecord.startRecording();
        }
    }

    /**
     * 10 * log10 of the mean square of the samples read: about 30 in a quiet room, 80 and more for
     * loud sound; 0 when nothing was read.
     */
    public double parseVolume() {
        if (audioRecord == null) {
            return 0;
        }
        int read = audioRecord.read(buffer, 0, buffer.length);
        if (read <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < read; i++) {
            sum += buffer[i] * buffer[i];
        }
        return sum == 0 ? 0 : 10 * Math.log10(sum / read);
    }

    public void stopRecord() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}
