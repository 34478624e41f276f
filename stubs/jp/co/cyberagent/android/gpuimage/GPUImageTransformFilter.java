/* Stand-in for GPUImage's GPUImageTransformFilter (no GL): keeps the 4x4 transform, identity at first. */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.Matrix;

public class GPUImageTransformFilter extends GPUImageFilter {
    private float[] transform3D;

    public GPUImageTransformFilter() {
        transform3D = new float[16];
        Matrix.setIdentityM(transform3D, 0);
    }

    public void setTransform3D(float[] transform) {
        // Stored only; the real filter also uploads the matrix.
        this.transform3D = transform;
    }
}
