// Stand-in for the post-processing library's bloom effect (not served): keeps its size and the
// intensity that callers set; a renderer's bloom pass is not rebuilt, so the frame shows unchanged.
package com.bitfire.postprocessing.effects;

public class Bloom {
    private final int width, height;
    private float bloomIntensity;

    public Bloom(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBloomIntesity(float intensity) {
        bloomIntensity = intensity;
    }
}
