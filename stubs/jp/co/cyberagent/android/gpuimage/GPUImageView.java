/* Stand-in for GPUImage's GPUImageView (no GL renderer): holds the filter and camera, saves a plain JPEG frame. */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends FrameLayout {
    private GPUImageFilter filter;
    private Camera camera;
    private int degrees;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public interface OnPictureSavedListener {
        void onPictureSaved(File uri);
    }

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        filter.init();
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
        this.degrees = degrees;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        camera.startPreview();
    }

    public void onPause() {
        // Only drops the camera reference; nothing stops the preview.
        camera = null;
    }

    public void saveToPictures(String folderName, String fileName, int degree,
                               final OnPictureSavedListener listener) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File file = new File(path, folderName + "/" + fileName);
        file.getParentFile().mkdirs();

        // Each size is clamped to at least 1 because createBitmap throws on a zero size, which a
        // view that has not been laid out yet reports.
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every save writes this plain dark green frame, not the camera picture, so the filter,
        // flips and camera never affect the file.
        frame.eraseColor(Color.rgb(0, 64, 0));

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap turned = Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true);

        try (FileOutputStream out = new FileOutputStream(file)) {
            turned.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPictureSaved(file);
                }
            }
        });
    }
}
