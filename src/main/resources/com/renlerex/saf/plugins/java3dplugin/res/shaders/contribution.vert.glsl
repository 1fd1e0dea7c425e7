#version 120
// GPU culling (GpuCullingRenderer): one point per item, placed on its own texel. The colour holds
// the centre of the item's world bounding box and the normal its extents. The point gets the part
// of the view that the box covers, 0 when the box lies outside the view frustum.

uniform mat4 matrix;
uniform float viewPortWidth;
uniform float viewPortHeight;
uniform vec3 cameraPos;
uniform vec3 cameraDir;
uniform vec3 cameraLeft;
uniform vec3 cameraRight;
uniform vec3 cameraUp;
uniform vec3 cameraDown;
uniform bool isOrtho;

varying float coverage;

// Whether the whole box lies beyond the side plane through the camera whose normal is given (the
// side vectors point away from the frustum).
bool beyond(vec3 plane, vec3 center, vec3 extents)
{
    return dot(center - cameraPos, plane) - dot(abs(plane), extents) > 0.0;
}

void main()
{
    vec3 center = gl_Color.xyz;
    vec3 extents = gl_Normal;
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;

    coverage = 0.0;
    if (!isOrtho && (beyond(cameraLeft, center, extents) || beyond(cameraRight, center, extents)
        || beyond(cameraUp, center, extents) || beyond(cameraDown, center, extents)
        || beyond(-cameraDir, center, extents)))
    {
        return;
    }

    vec2 low = vec2(1.0);
    vec2 high = vec2(-1.0);
    for (int i = 0; i < 8; i++)
    {
        vec3 side = vec3(mod(float(i), 2.0), mod(floor(float(i) / 2.0), 2.0), floor(float(i) / 4.0)) * 2.0 - 1.0;
        vec4 corner = matrix * vec4(center + side * extents, 1.0);
        if (corner.w <= 0.0)
        {
            // A box reaching behind the camera covers the whole view.
            low = vec2(-1.0);
            high = vec2(1.0);
            break;
        }
        low = min(low, corner.xy / corner.w);
        high = max(high, corner.xy / corner.w);
    }
    vec2 size = max(min(high, vec2(1.0)) - max(low, vec2(-1.0)), vec2(0.0)) * 0.5;
    coverage = size.x * viewPortWidth * size.y * viewPortHeight;
}
