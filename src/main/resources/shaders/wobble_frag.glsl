// Wobble: the texture drawn with its rows swaying sideways in time with u_time.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_time;

void main() {
    vec2 uv = v_texCoords + vec2(sin(v_texCoords.y * 30.0 + u_time * 3.0) * 0.004, 0.0);
    gl_FragColor = v_color * texture2D(u_texture, uv);
}
