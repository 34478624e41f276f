/* Stand-in for GPUImage's GPUImageExposureFilter (no GL): keeps the exposure as uniform "exposure". */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        setExposure(exposure);
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
        setFloat("exposure", exposure);
    }
}
