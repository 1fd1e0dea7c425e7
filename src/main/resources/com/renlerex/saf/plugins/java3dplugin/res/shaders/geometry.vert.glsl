#version 120
// Model meshes drawn one by one: the renderer has put the mesh's world transform into the
// model-view matrix, and the colour comes from the default colour or the mesh's colour array.

varying vec4 color;
varying vec3 eyePosition;
varying vec3 eyeNormal;

void main()
{
    vec4 eye = gl_ModelViewMatrix * gl_Vertex;
    eyePosition = eye.xyz;
    eyeNormal = gl_NormalMatrix * gl_Normal;
    color = gl_Color;
    // The model clip planes are given in eye space.
    gl_ClipVertex = eye;
    gl_Position = gl_ProjectionMatrix * eye;
}
