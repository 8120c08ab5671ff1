/*
 * Stand-in for the app's GPUImageMovieWriter, which is not to be had: a served GPUImageFilter at
 * the end of the filter chain. Encoding video from the GL frames is a renderer's job and is not
 * rebuilt here: startRecording creates the file at path, and stopRecording closes it.
 */
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream output;

    public void startRecording(String path, int width, int height, int rotation) {
        try {
            output = new FileOutputStream(path);
        } catch (IOException e) {
            Log.e("GPUImageMovieWriter", "Unable to create " + path, e);
        }
    }

    public void stopRecording() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e("GPUImageMovieWriter", "Unable to close the video", e);
            }
            output = null;
        }
    }
}
