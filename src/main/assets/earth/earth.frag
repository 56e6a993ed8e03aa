// Earth: the diffuse map lit by the sun's point light, with the clouds of the environment cube map,
// sampled along the surface normal, laid over it. No cube map, no clouds.
#ifdef GL_ES
precision mediump float;
#endif

struct PointLight {
    vec3 color;
    vec3 position;
};

uniform PointLight u_pointLights[1];
uniform sampler2D u_diffuseTexture;
#ifdef environmentCubemapFlag
uniform samplerCube u_environmentCubemap;
#endif
varying vec3 v_position;
varying vec3 v_normal;
varying vec3 v_surfaceNormal;
varying vec2 v_texCoord;

void main() {
    vec3 toSun = normalize(u_pointLights[0].position - v_position);
    float light = 0.1 + 0.9 * max(dot(normalize(v_normal), toSun), 0.0);
    vec3 color = texture2D(u_diffuseTexture, v_texCoord).rgb;
#ifdef environmentCubemapFlag
    float clouds = textureCube(u_environmentCubemap, normalize(v_surfaceNormal)).r;
    color = mix(color, vec3(1.0), clouds);
#endif
    gl_FragColor = vec4(color * light, 1.0);
}
