#version 120
#extension GL_ARB_draw_instanced : require
// Meshes that share one mesh data drawn in one instanced call (MeshInstancingManager): per
// instance, instanceData holds the world matrix in four columns and then an RGBA colour; a zero
// colour means the mesh's own colours. The model-view matrix holds the camera alone then. With
// nrOfInstances 0 the mesh's transform is taken to be in the model-view matrix.

uniform vec4 instanceData[100];
uniform int nrOfInstances;

varying vec4 color;
varying vec3 eyePosition;
varying vec3 eyeNormal;

void main()
{
    mat4 world = mat4(1.0);
    vec4 instanceColor = vec4(0.0);
    if (nrOfInstances > 0)
    {
        int base = gl_InstanceIDARB * 5;
        world = mat4(instanceData[base], instanceData[base + 1], instanceData[base + 2], instanceData[base + 3]);
        instanceColor = instanceData[base + 4];
    }
    vec4 eye = gl_ModelViewMatrix * (world * gl_Vertex);
    eyePosition = eye.xyz;
    eyeNormal = gl_NormalMatrix * (mat3(world[0].xyz, world[1].xyz, world[2].xyz) * gl_Normal);
    color = instanceColor == vec4(0.0) ? gl_Color : instanceColor;
    // The model clip planes are given in eye space.
    gl_ClipVertex = eye;
    gl_Position = gl_ProjectionMatrix * eye;
}
