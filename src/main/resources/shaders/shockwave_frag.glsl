// Shock wave: a ring that spreads from center (texture coordinates) as time goes on and bends the picture
// under it; shockParams are its strength, sharpness and width.
#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 center;
uniform float time;
uniform vec3 shockParams;

void main() {
    vec2 uv = v_texCoords;
    float dist = distance(uv, center);
    if (time > 0.0 && dist <= time + shockParams.z && dist >= time - shockParams.z) {
        float diff = dist - time;
        float powDiff = 1.0 - pow(abs(diff * shockParams.x), shockParams.y);
        float diffTime = diff * powDiff;
        vec2 diffUV = normalize(uv - center);
        uv = uv + diffUV * diffTime;
    }
    gl_FragColor = v_color * texture2D(u_texture, uv);
}
