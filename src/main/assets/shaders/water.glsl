// Water over a photo. Compiled twice: with VERTEX defined for the vertex stage, with FRAGMENT for
// the fragment stage. Units: 0 the landscape display, 1 the water mask, 2 the normal map, 3 and 4
// the current and next wave frames.
precision mediump float;
varying vec2 vUv;

#ifdef VERTEX
attribute vec2 aPosition;
attribute vec2 aUv;

void main() {
    vUv = aUv;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
uniform sampler2D uTexture0;
uniform sampler2D uTexture1;
uniform sampler2D uTexture2;
uniform sampler2D uTexture3;
uniform sampler2D uTexture4;
uniform mat4 uMVMatrix;
uniform mat3 rotation;
uniform vec2 resolution;
uniform vec3 touch;
uniform vec2 uv_ratio;
uniform vec2 time;
uniform vec4 params;
uniform vec4 params2;
uniform vec4 params3;
uniform vec4 params4;
uniform vec4 color;
uniform vec4 offset;
uniform vec4 fog_params;
uniform vec4 fog_params2;
uniform vec4 sun_params;
uniform vec4 sun_color;
uniform float geo_frame_time;

void main() {
    float mask = texture2D(uTexture1, vUv).a;
    // Surface normal: the normal map scrolled by the wind, plus the blended wave frames.
    vec2 waveUv = vUv * touch.z / uv_ratio + offset.xy + vec2(time.y);
    vec3 normal = texture2D(uTexture2, waveUv).xyz * 2.0 - 1.0;
    float wave = mix(texture2D(uTexture3, vUv + offset.zw).r, texture2D(uTexture4, vUv + offset.zw).r, geo_frame_time);
    normal = rotation * normalize(normal + vec3(0.0, 0.0, wave * params2.z));
    // The reflection mirrors the landscape about the horizon and is shifted by the waves.
    vec2 reflectionUv = vec2(vUv.x, 2.0 * params.w - vUv.y) + normal.xy * params3.z * 0.02;
    vec3 reflection = texture2D(uTexture0, reflectionUv).rgb;
    float fresnel = params2.y + (1.0 - params2.y) * pow(1.0 - clamp(normal.z, 0.0, 1.0), 5.0);
    vec3 water = mix(color.rgb, reflection, clamp(fresnel + params3.x, 0.0, 1.0));
    // Sun glint, where the sun shines.
    float sunDistance = distance(gl_FragCoord.xy, sun_params.xy) / max(sun_params.z * 4.0, 1.0);
    water += sun_color.rgb * sun_params.w * max(0.0, 1.0 - sunDistance) * params3.y;
    // Fog thickens with the distance toward the horizon.
    float distanceUnits = params.x / max(params.w - vUv.y, 0.001) * fog_params2.x;
    water = mix(water, fog_params.rgb, 1.0 - exp(-fog_params.w * distanceUnits));
    gl_FragColor = vec4(water, mask * params2.w * color.a);
}
#endif
