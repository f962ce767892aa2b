// Stand-in for the shape-drawing library (not served): draws lines, paths, rectangles, circles,
// arcs and triangles through the caller's Batch, as quads textured with one solid TextureRegion.
package space.earlygrey.shapedrawer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/**
 * Every shape reduces to quads written into one shared 20-float vertex buffer and passed to the
 * caller's Batch, with each corner sampling the midpoint UV of the region. A triangle is a quad
 * whose last corner repeats the third, a disc is a fan of such triangles, and lines, rectangle
 * outlines, arcs and paths are chains of width-offset segment quads. Methods taking no Color use
 * the colour last given to setColor, which starts as white.
 */
public class ShapeDrawer {
    private final Batch batch;
    private final TextureRegion region;
    private final float[] verts = new float[20];
    private float packedColor = Color.WHITE.toFloatBits();

    public ShapeDrawer(Batch batch, TextureRegion region) {
        this.batch = batch;
        this.region = region;
    }

    public Batch getBatch() {
        return batch;
    }

    public void setColor(Color color) {
        packedColor = color.toFloatBits();
    }

    /** One quad, corners in order, each with its own packed colour. */
    private void quad(float x1, float y1, float c1, float x2, float y2, float c2,
                      float x3, float y3, float c3, float x4, float y4, float c4) {
        float u = (region.getU() + region.getU2()) / 2f, v = (region.getV() + region.getV2()) / 2f;
        float[] xs = {x1, x2, x3, x4}, ys = {y1, y2, y3, y4}, cs = {c1, c2, c3, c4};
        for (int i = 0; i < 4; i++) {
            verts[i * 5] = xs[i];
            verts[i * 5 + 1] = ys[i];
            verts[i * 5 + 2] = cs[i];
            verts[i * 5 + 3] = u;
            verts[i * 5 + 4] = v;
        }
        batch.draw(region.getTexture(), verts, 0, 20);
    }

    private void triangle(float x1, float y1, float x2, float y2, float x3, float y3, float c) {
        quad(x1, y1, c, x2, y2, c, x3, y3, c, x3, y3, c);
    }

    private void segment(float x1, float y1, float x2, float y2, float width, float c) {
        float dx = x2 - x1, dy = y2 - y1, len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len == 0f) return;
        float nx = -dy / len * width / 2f, ny = dx / len * width / 2f;
        quad(x1 + nx, y1 + ny, c, x2 + nx, y2 + ny, c, x2 - nx, y2 - ny, c, x1 - nx, y1 - ny, c);
    }

    private void disc(float x, float y, float radius, float c) {
        int sides = Math.max(12, (int) (radius * 1.5f));
        float step = MathUtils.PI2 / sides;
        for (int i = 0; i < sides; i++) {
            float a1 = i * step, a2 = (i + 1) * step;
            triangle(x, y, x + MathUtils.cos(a1) * radius, y + MathUtils.sin(a1) * radius,
                    x + MathUtils.cos(a2) * radius, y + MathUtils.sin(a2) * radius, c);
        }
    }

    public void line(float x1, float y1, float x2, float y2, Color color) {
        line(x1, y1, x2, y2, color, 1f);
    }

    public void line(float x1, float y1, float x2, float y2, Color color, float width) {
        segment(x1, y1, x2, y2, width, color.toFloatBits());
    }

    public void line(Vector2 from, Vector2 to, Color color, float width) {
        line(from.x, from.y, to.x, to.y, color, width);
    }

    public void rectangle(float x, float y, float width, float height, Color color) {
        float c = color.toFloatBits();
        segment(x - 0.5f, y, x + width + 0.5f, y, 1f, c);
        segment(x - 0.5f, y + height, x + width + 0.5f, y + height, 1f, c);
        segment(x, y, x, y + height, 1f, c);
        segment(x + width, y, x + width, y + height, 1f, c);
    }

    /** Corner colours go counter-clockwise from (x, y): bottom left, bottom right, top right, top left. */
    public void filledRectangle(float x, float y, float width, float height,
                                Color bottomLeft, Color bottomRight, Color topRight, Color topLeft) {
        quad(x, y, bottomLeft.toFloatBits(), x + width, y, bottomRight.toFloatBits(),
                x + width, y + height, topRight.toFloatBits(), x, y + height, topLeft.toFloatBits());
    }

    public void filledCircle(float x, float y, float radius) {
        disc(x, y, radius, packedColor);
    }

    public void filledCircle(float x, float y, float radius, Color color) {
        disc(x, y, radius, color.toFloatBits());
    }

    public void circle(float x, float y, float radius, float lineWidth) {
        arc(x, y, radius, 0f, MathUtils.PI2, lineWidth, false);
    }

    /** An arc from start, sweeping radians counter-clockwise; round ends where roundCaps is set. */
    public void arc(float x, float y, float radius, float start, float radians, float lineWidth, boolean roundCaps) {
        int sides = Math.max(4, (int) (Math.abs(radians) * radius / 3f));
        float step = radians / sides;
        for (int i = 0; i < sides; i++) {
            float a1 = start + i * step, a2 = start + (i + 1) * step;
            segment(x + MathUtils.cos(a1) * radius, y + MathUtils.sin(a1) * radius,
                    x + MathUtils.cos(a2) * radius, y + MathUtils.sin(a2) * radius, lineWidth, packedColor);
        }
        if (roundCaps) {
            disc(x + MathUtils.cos(start) * radius, y + MathUtils.sin(start) * radius, lineWidth / 2f, packedColor);
            float end = start + radians;
            disc(x + MathUtils.cos(end) * radius, y + MathUtils.sin(end) * radius, lineWidth / 2f, packedColor);
        }
    }

    /** Segments between successive points; a closed path (open false) also joins the last to the first. */
    public void path(Array<Vector2> points, float lineWidth, JoinType joinType, boolean open) {
        int n = points.size;
        int segments = open ? n - 1 : n;
        for (int i = 0; i < segments; i++) {
            Vector2 a = points.get(i), b = points.get((i + 1) % n);
            segment(a.x, a.y, b.x, b.y, lineWidth, packedColor);
            if (joinType == JoinType.SMOOTH && (i + 1 < n || !open)) disc(b.x, b.y, lineWidth / 2f, packedColor);
        }
    }

    public void filledTriangle(Vector2 v1, Vector2 v2, Vector2 v3) {
        triangle(v1.x, v1.y, v2.x, v2.y, v3.x, v3.y, packedColor);
    }

    public void filledTriangle(Vector2 v1, Vector2 v2, Vector2 v3, Color color) {
        triangle(v1.x, v1.y, v2.x, v2.y, v3.x, v3.y, color.toFloatBits());
    }
}
