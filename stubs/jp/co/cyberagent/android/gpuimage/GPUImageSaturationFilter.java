/* Stand-in for GPUImage's GPUImageSaturationFilter (no GL): keeps the saturation as uniform "saturation". */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
        setFloat("saturation", saturation);
    }
}
