#version 100
// Lighter ripple mesh: a linear ring envelope and no crest lighting.
// Positions are in GL units, centred, y up. Each drop is a ring: dropInfo holds x, y, amplitude
// and radius, periodScale the ring's period. A drop with radius 0 makes no wave.
attribute vec4 aPosition;
attribute vec2 aTexCoord;
uniform mat4 uMVPMatrix;
// Half width, half height, full width, full height of the surface.
uniform vec4 uSpaceInfo;

struct Drop {
    vec4 dropInfo;
    float periodScale;
};

uniform Drop uDrop1;
uniform Drop uDrop2;
uniform Drop uDrop3;
uniform Drop uDrop4;
uniform Drop uDrop5;
uniform Drop uDrop6;
uniform Drop uDrop7;
uniform Drop uDrop8;
uniform Drop uDrop9;
uniform Drop uDrop10;
uniform Drop uDrop11;
uniform Drop uDrop12;
uniform Drop uDrop13;
uniform Drop uDrop14;
uniform Drop uDrop15;

varying vec2 vTexCoord;
varying vec2 vPos;
varying float vShade;

// xy: the displacement in GL units, z: the wave height for shading.
vec3 wave(Drop drop, vec2 pos) {
    if (drop.dropInfo.w <= 0.0) {
        return vec3(0.0);
    }
    vec2 delta = pos - drop.dropInfo.xy;
    float dist = max(length(delta), 0.0001);
    float phase = (dist - drop.dropInfo.w) / max(drop.periodScale, 0.0001);
    float envelope = max(1.0 - 0.25 * abs(phase), 0.0);
    // The amplitude is in pixels, a GL unit is 100 pixels.
    float height = 0.01 * drop.dropInfo.z * envelope;
    return vec3(delta / dist * height * sin(phase), height * cos(phase));
}

void main() {
    vec2 pos = aPosition.xy;
    vec3 sum = wave(uDrop1, pos) + wave(uDrop2, pos) + wave(uDrop3, pos) + wave(uDrop4, pos)
            + wave(uDrop5, pos) + wave(uDrop6, pos) + wave(uDrop7, pos) + wave(uDrop8, pos)
            + wave(uDrop9, pos) + wave(uDrop10, pos) + wave(uDrop11, pos) + wave(uDrop12, pos)
            + wave(uDrop13, pos) + wave(uDrop14, pos) + wave(uDrop15, pos);
    // Texture t grows downwards while y grows upwards.
    vTexCoord = aTexCoord + vec2(sum.x, -sum.y) / uSpaceInfo.zw;
    vPos = pos;
    vShade = 1.0;
    gl_Position = uMVPMatrix * aPosition;
}
