#version 100
// Opaque sprites: the texture's colour, its alpha replaced by uAlpha.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = vec4(texture2D(uTexture, vTexCoord).rgb, uAlpha);
}
