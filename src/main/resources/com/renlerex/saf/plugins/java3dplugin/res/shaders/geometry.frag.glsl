#version 120
// Shades the model's meshes: a light at the camera (point light) or along the view direction
// (directional light) lights both sides of each face, scaled by the light intensity.

uniform bool is_point_light;
uniform vec3 light_position;
uniform float light_intensity;

varying vec4 color;
varying vec3 eyePosition;
varying vec3 eyeNormal;

void main()
{
    vec3 normal = normalize(eyeNormal);
    vec3 toLight = is_point_light ? normalize(light_position - eyePosition) : vec3(0.0, 0.0, 1.0);
    float diffuse = abs(dot(normal, toLight));
    gl_FragColor = vec4(min(color.rgb * light_intensity * (0.5 + 0.5 * diffuse), vec3(1.0)), color.a);
}
