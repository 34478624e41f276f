/* Stand-in for GPUImage's GPUImageFilterGroup (no GL): holds the filters and initialises each one. */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    @Override
    public void init() {
        // Initialises the children only; no framebuffers are made between them.
        for (GPUImageFilter filter : filters) {
            filter.init();
        }
        super.init();
    }
}
