package com.renlerex.smp;

/**
 * The operating systems a product can be downloaded for.
 */
public enum Platform
{
    windows_64, windows_32, osx
}
