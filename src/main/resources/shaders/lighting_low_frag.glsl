// Low lighting: the light map's base, u_ambient, darkened where the drawn shadows are.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec4 u_ambient;

void main() {
    float shadow = texture2D(u_texture, v_texCoords).a;
    gl_FragColor = vec4(u_ambient.rgb * (1.0 - 0.5 * shadow), 1.0);
}
