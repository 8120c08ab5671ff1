/*
 * Stand-in for the app's modified GPUImageView, which is not to be had: a FrameLayout holding a
 * GLSurfaceView bound to the served GPUImage, which draws the camera preview through the filters.
 * Reading a filtered frame back needs a GPU, which this host lacks: as a plain stand-in for that
 * read, saveToPictures draws this view into a bitmap, turns it by the given degrees and writes it
 * as a JPEG to Pictures/<folderName>/<fileName> off the main thread, then calls back on the main
 * thread with the file.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageView extends FrameLayout {
    private final GLSurfaceView surfaceView;
    private final GPUImage gpuImage;

    public GPUImageView(Context context) {
        super(context);
        surfaceView = new GLSurfaceView(context);
        addView(surfaceView);
        gpuImage = new GPUImage(context);
        gpuImage.setGLSurfaceView(surfaceView);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    public void onPause() {
        surfaceView.onPause();
    }

    public void saveToPictures(final String folderName, final String fileName, int rotation, final OnPictureSavedListener listener) {
        Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(frame));
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        final Bitmap picture = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
                folder.mkdirs();
                final File file = new File(folder, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.e("GPUImageView", "Unable to save " + file, e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPictureSaved(file);
                    }
                });
            }
        }).start();
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }
}
