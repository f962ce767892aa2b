// Stand-in for the post-processing library's PostProcessor (not served): captures the frame into
// a frame buffer and draws it back to the screen unchanged; its effects are kept but not applied.
package com.bitfire.postprocessing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Array;
import com.bitfire.postprocessing.effects.Bloom;

public class PostProcessor {
    private final boolean useDepth, useAlphaChannel, use32Bits;
    private final Array<Bloom> effects = new Array<>();
    private FrameBuffer frameBuffer;
    private SpriteBatch batch;
    private boolean capturing;

    public PostProcessor(boolean useDepth, boolean useAlphaChannel, boolean use32Bits) {
        this.useDepth = useDepth;
        this.useAlphaChannel = useAlphaChannel;
        this.use32Bits = use32Bits;
    }

    public void addEffect(Bloom effect) {
        effects.add(effect);
    }

    /**
     * This capture always begins capturing into the frame buffer and returns nothing. The
     * library's capture returns a boolean, and it captures nothing when no effect is enabled.
     */
    public void capture() {
        int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
        if (frameBuffer == null || frameBuffer.getWidth() != w || frameBuffer.getHeight() != h) {
            if (frameBuffer != null) frameBuffer.dispose();
            Pixmap.Format format = use32Bits ? (useAlphaChannel ? Pixmap.Format.RGBA8888 : Pixmap.Format.RGB888)
                    : (useAlphaChannel ? Pixmap.Format.RGBA4444 : Pixmap.Format.RGB565);
            frameBuffer = new FrameBuffer(format, w, h, useDepth);
        }
        frameBuffer.begin();
        capturing = true;
    }

    public void captureEnd() {
        if (!capturing) return;
        frameBuffer.end();
        capturing = false;
    }

    public void render() {
        if (frameBuffer == null) return;
        if (batch == null) batch = new SpriteBatch();
        int w = frameBuffer.getWidth(), h = frameBuffer.getHeight();
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        batch.begin();
        batch.draw(frameBuffer.getColorBufferTexture(), 0, 0, w, h, 0, 0, w, h, false, true);
        batch.end();
    }
}
