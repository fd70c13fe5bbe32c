#version 100
// Ripple mesh: the rippled wallpaper, with the hole that the drag opens around the down point.
precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uDownPos;
// Below zero: no hole.
uniform float uDragDistance;
// Width of the hole's soft edge.
uniform float uAlphaBandWidth;
uniform int uIsShortcutMode;
uniform vec4 uShortcutColor;
uniform float uAlpha;
varying vec2 vTexCoord;
varying vec2 vPos;
varying float vShade;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord);
    color.rgb *= vShade;
    float opening = 1.0;
    if (uDragDistance >= 0.0) {
        opening = smoothstep(uDragDistance, uDragDistance + max(uAlphaBandWidth, 0.0001),
                distance(vPos, uDownPos));
    }
    if (uIsShortcutMode == 1) {
        // The hole's edge takes the shortcut colour.
        color.rgb = mix(uShortcutColor.rgb, color.rgb, opening);
    }
    gl_FragColor = color * (opening * uAlpha);
}
