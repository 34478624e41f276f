/*
 * A GPUImage filter that draws each pixel's luminance tinted by a fixed color, blended with the
 * original by intensity. The color is fixed at construction. Intensity can change at any time
 * through setIntensity, and both values are sent to the shader again whenever the filter is
 * initialized.
 */
package com.obsazo.binnm.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The green night look: each pixel becomes its luminance tinted by color, mixed with the original
 * by intensity.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter
{

    /**
     * The weights add up to 1.0, so white gives luminance 1 and a tint equal to filterColor. An
     * intensity of 0 keeps the original color, 1 shows only the tint, and 0.5 is halfway between.
     * Alpha is copied unchanged.
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = ""
            + "precision lowp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "uniform vec4 filterColor;\n"
            + "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(textureColor.rgb, luminanceWeighting);\n"
            + "    lowp vec3 tinted = luminance * filterColor.rgb;\n"
            + "    gl_FragColor = vec4(mix(textureColor.rgb, tinted, intensity), textureColor.a);\n"
            + "}";

    private float intensity;
    private final float[] color;

    public GPUImageMonochromeFilter(float intensity, float[] color)
    {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
        this.intensity = intensity;
        this.color = color;
    }

    @Override
    public void onInitialized()
    {
        super.onInitialized();
        // Uniforms can only be found once the program exists, so the values kept from the
        // constructor are applied here.
        setIntensity(intensity);
        setFloatVec4("filterColor", color);
    }

    public void setIntensity(float intensity)
    {
        // Keeping the value in the field means a later re-initialization restores it.
        this.intensity = intensity;
        setFloat("intensity", intensity);
    }
}
