#version 110
// The geometry shader for older AMD drivers (Ardor3dSceneModel's legacy mode): GLSL 1.10, the
// mesh's world transform in the model-view matrix, the colour from the mesh.

varying vec4 color;
varying vec3 eyePosition;
varying vec3 eyeNormal;

void main()
{
    vec4 eye = gl_ModelViewMatrix * gl_Vertex;
    eyePosition = eye.xyz;
    eyeNormal = gl_NormalMatrix * gl_Normal;
    color = gl_Color;
    gl_ClipVertex = eye;
    gl_Position = gl_ProjectionMatrix * eye;
}
