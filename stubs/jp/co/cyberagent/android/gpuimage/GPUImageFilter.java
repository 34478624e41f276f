/* Stand-in for GPUImage's GPUImageFilter (no GL): keeps the shader texts and stores uniforms in a map. */
package jp.co.cyberagent.android.gpuimage;

import java.util.HashMap;
import java.util.Map;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    private final Map<String, Object> uniforms = new HashMap<>();

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void init() {
        onInit();
        onInitialized();
    }

    public void onInit() {
    }

    public void onInitialized() {
    }

    /**
     * Only records the value by name, whereas the real setFloat takes a GL uniform location and
     * queues the upload for the next draw.
     */
    protected void setFloat(String uniformName, float value) {
        uniforms.put(uniformName, value);
    }

    protected void setFloatVec4(String uniformName, float[] value) {
        uniforms.put(uniformName, value == null ? null : value.clone());
    }
}
