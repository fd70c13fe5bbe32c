#version 100
// Leaves: texels below half alpha are dropped, the rest fade with uAlpha.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord);
    if (color.a < 0.5) {
        discard;
    }
    gl_FragColor = vec4(color.rgb, color.a * uAlpha);
}
