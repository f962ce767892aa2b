// Lighting: the base of the light map, u_ambient, half as bright where light shadows (unit 2) fall on the
// floor area (unit 1); with lit_units set, units (units 0 and 3) take no shadow.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_info;
uniform sampler2D shadows;
uniform sampler2D u_human;
uniform vec4 u_ambient;
uniform int lit_units;

void main() {
    float masked = texture2D(u_texture, v_texCoords).a;
    float area = texture2D(u_info, v_texCoords).a;
    float shadow = texture2D(shadows, v_texCoords).a * area;
    float unit = texture2D(u_human, v_texCoords).a;
    if (lit_units == 1) shadow = shadow * (1.0 - max(unit, masked));
    gl_FragColor = vec4(u_ambient.rgb * (1.0 - 0.5 * shadow), 1.0);
}
