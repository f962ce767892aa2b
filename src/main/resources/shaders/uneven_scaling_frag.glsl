// Uneven scaling: pixel art scaled by a fraction keeps sharp texels, blending only across their edges
// (u_textureSize in texels, u_TexelsPerPixel the texels one screen pixel covers).
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_textureSize;
uniform float u_TexelsPerPixel;

void main() {
    vec2 texel = v_texCoords * u_textureSize;
    float scale = max(1.0 / max(u_TexelsPerPixel, 0.0001), 1.0);
    vec2 f = fract(texel);
    vec2 edge = clamp((f - 0.5) * scale + 0.5, 0.0, 1.0);
    vec2 uv = (floor(texel) + edge) / u_textureSize;
    gl_FragColor = v_color * texture2D(u_texture, uv);
}
