// Inner outline: the sprite's own edge texels take u_color (opacity u_alpha), the rest draws as it is.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_viewportInverse;
uniform vec3 u_color;
uniform float u_alpha;

void main() {
    vec4 tex = texture2D(u_texture, v_texCoords);
    vec2 d = u_viewportInverse;
    float inside = texture2D(u_texture, v_texCoords + vec2(d.x, 0.0)).a;
    inside = min(inside, texture2D(u_texture, v_texCoords - vec2(d.x, 0.0)).a);
    inside = min(inside, texture2D(u_texture, v_texCoords + vec2(0.0, d.y)).a);
    inside = min(inside, texture2D(u_texture, v_texCoords - vec2(0.0, d.y)).a);
    vec4 sprite = v_color * tex;
    bool edge = tex.a > 0.5 && inside < 0.5;
    gl_FragColor = edge ? vec4(mix(sprite.rgb, u_color, u_alpha), sprite.a) : sprite;
}
