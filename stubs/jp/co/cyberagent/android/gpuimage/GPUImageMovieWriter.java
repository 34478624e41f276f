/* Stand-in for GPUImage's GPUImageMovieWriter (no renderer): creates the output file and writes no frames. */
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream output;

    public void startRecording(String outputPath, int width, int height, int degree) {
        stopRecording();
        try {
            // The width, height and degree go unused, so the file stays empty.
            output = new FileOutputStream(outputPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }
}
