// Tint and mask: the sprite filled with u_color, shown only where the reference texture (unit 1) is drawn.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_reference;
uniform vec4 u_color;

void main() {
    float a = texture2D(u_texture, v_texCoords).a;
    float mask = texture2D(u_reference, v_texCoords).a;
    gl_FragColor = vec4(u_color.rgb, a * mask * u_color.a * v_color.a);
}
