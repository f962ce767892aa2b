// Tint: the sprite's shape filled with u_color; with outlined set, a one-texel line of u_color round it too.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_viewportInverse;
uniform int outlined;
uniform vec4 u_color;

void main() {
    float a = texture2D(u_texture, v_texCoords).a;
    if (outlined == 1) {
        vec2 d = u_viewportInverse;
        a = max(a, texture2D(u_texture, v_texCoords + vec2(d.x, 0.0)).a);
        a = max(a, texture2D(u_texture, v_texCoords - vec2(d.x, 0.0)).a);
        a = max(a, texture2D(u_texture, v_texCoords + vec2(0.0, d.y)).a);
        a = max(a, texture2D(u_texture, v_texCoords - vec2(0.0, d.y)).a);
    }
    gl_FragColor = vec4(u_color.rgb, a * u_color.a * v_color.a);
}
