// Earth: world position and normal for the sun's light, the model's own normal for the clouds.
attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
uniform mat3 u_normalMatrix;
varying vec3 v_position;
varying vec3 v_normal;
varying vec3 v_surfaceNormal;
varying vec2 v_texCoord;

void main() {
    vec4 position = u_worldTrans * vec4(a_position, 1.0);
    v_position = position.xyz;
    v_normal = normalize(u_normalMatrix * a_normal);
    v_surfaceNormal = a_normal;
    v_texCoord = a_texCoord0;
    gl_Position = u_projViewTrans * position;
}
