// Outline: the sprite, with a line of u_color (u_thickness texels wide, opacity u_alpha) round its edge.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_viewportInverse;
uniform float u_thickness;
uniform vec3 u_color;
uniform float u_alpha;

void main() {
    vec4 tex = texture2D(u_texture, v_texCoords);
    vec2 d = u_viewportInverse * u_thickness;
    float around = texture2D(u_texture, v_texCoords + vec2(d.x, 0.0)).a;
    around = max(around, texture2D(u_texture, v_texCoords - vec2(d.x, 0.0)).a);
    around = max(around, texture2D(u_texture, v_texCoords + vec2(0.0, d.y)).a);
    around = max(around, texture2D(u_texture, v_texCoords - vec2(0.0, d.y)).a);
    vec4 sprite = v_color * tex;
    vec4 line = vec4(u_color, u_alpha * v_color.a * around);
    gl_FragColor = tex.a > 0.5 ? sprite : line;
}
