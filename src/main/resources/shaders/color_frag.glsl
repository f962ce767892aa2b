// Color: the sprite in greys of its own brightness, coloured by u_color.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec4 u_color;

void main() {
    vec4 tex = texture2D(u_texture, v_texCoords);
    float grey = dot(tex.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(vec3(grey) * u_color.rgb, tex.a * u_color.a * v_color.a);
}
