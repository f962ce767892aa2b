// Water: where the area mask is magenta (water), u_color mixed with the rippling reflection (unit 1).
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_mirror;
uniform vec4 u_color;
uniform float u_time;

void main() {
    vec4 area = texture2D(u_texture, v_texCoords);
    float water = step(0.5, area.r) * step(0.5, area.b) * (1.0 - step(0.5, area.g)) * area.a;
    vec2 ripple = vec2(sin(v_texCoords.y * 120.0 + u_time * 2.0) * 0.002, 0.0);
    vec4 mirror = texture2D(u_mirror, v_texCoords + ripple);
    vec3 rgb = mix(u_color.rgb, mirror.rgb, 0.35 * mirror.a);
    gl_FragColor = vec4(rgb, water * 0.8 * v_color.a);
}
