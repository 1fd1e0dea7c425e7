#version 120
#extension GL_ARB_draw_instanced : require
// geometryInstancing for older AMD drivers (Ardor3dSceneModel's legacy mode), which misread a
// uniform array at an index computed from the instance id: the instance's five vectors (world
// matrix columns, then colour) are found by a loop over constant indices instead.

uniform vec4 instanceData[100];
uniform int nrOfInstances;

varying vec4 color;
varying vec3 eyePosition;
varying vec3 eyeNormal;

void main()
{
    mat4 world = mat4(1.0);
    vec4 instanceColor = vec4(0.0);
    for (int i = 0; i < 20; i++)
    {
        if (i < nrOfInstances && i == gl_InstanceIDARB)
        {
            world = mat4(instanceData[i * 5], instanceData[i * 5 + 1], instanceData[i * 5 + 2], instanceData[i * 5 + 3]);
            instanceColor = instanceData[i * 5 + 4];
        }
    }
    vec4 eye = gl_ModelViewMatrix * (world * gl_Vertex);
    eyePosition = eye.xyz;
    eyeNormal = gl_NormalMatrix * (mat3(world[0].xyz, world[1].xyz, world[2].xyz) * gl_Normal);
    color = instanceColor == vec4(0.0) ? gl_Color : instanceColor;
    gl_ClipVertex = eye;
    gl_Position = gl_ProjectionMatrix * eye;
}
