// The sky: the battery's blended gradient with the glows of the sunset sheet, the vignettes, the
// mountains in front, a little noise against banding and the charger's flash.
#ifdef GL_ES
precision mediump float;
#endif

#define STOPS 4

varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D cloudsMap;
uniform sampler2D u_noiseMap;
uniform float horizonOpacity;
uniform float midGlowOpacity;
uniform float topVignetteOpacity;
uniform float midVignetteOpacity;
uniform float topVignetteY;
uniform float midVignetteY;
uniform float colorStops[STOPS];
uniform vec3 colors[STOPS];
uniform float flashOpacity;
uniform float dayRatio;

vec3 gradient(float y) {
    vec3 color = colors[0];
    for (int i = 1; i < STOPS; i++) {
        float t = clamp((y - colorStops[i - 1]) / max(colorStops[i] - colorStops[i - 1], 0.0001), 0.0, 1.0);
        color = mix(color, colors[i], t);
    }
    return color;
}

void main() {
    // 0 at the horizon (bottom of the sheet), 1 at the top
    float y = 1.0 - v_texCoords.y;
    vec4 sheet = texture2D(u_texture, v_texCoords);
    vec3 color = gradient(y);
    color += sheet.r * horizonOpacity * vec3(1.0, 0.6, 0.3);
    color += sheet.g * midGlowOpacity * vec3(1.0, 0.8, 0.5);
    color *= 1.0 - topVignetteOpacity * smoothstep(topVignetteY, 1.0, y);
    color *= 1.0 - midVignetteOpacity * clamp(1.0 - abs(y - midVignetteY) * 4.0, 0.0, 1.0);
    color *= 0.4 + 0.6 * dayRatio;
    vec4 mountains = texture2D(cloudsMap, v_texCoords);
    color = mix(color, mountains.rgb * (0.3 + 0.7 * dayRatio), mountains.a);
    color += (texture2D(u_noiseMap, v_texCoords * 4.0).r - 0.5) / 64.0;
    color = mix(color, vec3(1.0), flashOpacity);
    gl_FragColor = vec4(color, 1.0) * v_color;
}
