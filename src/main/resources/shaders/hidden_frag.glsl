// Hidden: units (u_texture) where something covers them (u_magenta_human lacks them) show as a faint silhouette.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_magenta_human;

void main() {
    vec4 human = texture2D(u_texture, v_texCoords);
    float shown = texture2D(u_magenta_human, v_texCoords).a;
    float hidden = human.a * (1.0 - shown);
    gl_FragColor = vec4(0.6, 0.7, 1.0, 0.45 * hidden * v_color.a);
}
