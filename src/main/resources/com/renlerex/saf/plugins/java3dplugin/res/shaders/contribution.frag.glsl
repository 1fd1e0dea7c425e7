#version 120
// Writes the item's coverage of the view as a 24-bit number in red (lowest byte), green and blue,
// which GpuCullingRenderer reads back as one integer per texel.

varying float coverage;

void main()
{
    float value = floor(clamp(coverage, 0.0, 1.0) * 16777215.0);
    float blue = floor(value / 65536.0);
    float green = floor((value - blue * 65536.0) / 256.0);
    float red = value - blue * 65536.0 - green * 256.0;
    gl_FragColor = vec4(red, green, blue, 0.0) / 255.0;
}
