/*
 * Holds the data of one BCF bitmap: image bytes and format, a reference, and a placement given by
 * a location point, normal and up directions, and a height. Every value is stored and returned
 * exactly as set, without checks.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.BitmapFormat;
import com.renlerex.bcf.interfaces.IBitmaps;
import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Wrapper class for bitmaps
 */
@ExtensionInterface
public class WBitmaps implements IBitmaps
{
    private String guid;
    /**
     * The format is PNG and the height 0.0 until they are set; the other fields stay null until
     * set.
     */
    private BitmapFormat bitmapFormat = BitmapFormat.PNG;
    private byte[] bitmapBytes;
    private double height = 0.0;
    private String reference;
    private IPoint location;
    private IDirection normal;
    private IDirection up;
    
    @Override
    public String getReference()
    {
        return reference;
    }
    
    public void setReference(String reference)
    {
        this.reference = reference;
    }

    @Override
    public IPoint getLocation()
    {
        return location;
    }

    public void setLocation(IPoint location)
    {
        this.location = location;
    }


    @Override
    public IDirection getNormal()
    {
        return normal;
    }


    public void setNormal(IDirection normal)
    {
        this.normal = normal;
    }


    @Override
    public IDirection getUp()
    {
        return up;
    }


    public void setUp(IDirection up)
    {
        this.up = up;
    }


    @Override
    public double getHeight()
    {
        return height;
    }


    public void setHeight(double height)
    {
        this.height = height;
    }


    public String getGuid()
    {
        return guid;
    }


    public void setGuid(String guid)
    {
        this.guid = guid;
    }


    public BitmapFormat getBitmapFormat()
    {
        return bitmapFormat;
    }


    public void setBitmapFormat(BitmapFormat bitmapFormat)
    {
        this.bitmapFormat = bitmapFormat;
    }

    
    @Override
    public byte[] getBitmapBytes()
    {
        return bitmapBytes;
    }


    /**
     * Stores the array reference itself, so later changes the caller makes to the array show up in
     * getBitmapBytes.
     */
    public void setBitmapBytes(byte[] bitmapBytes)
    {
        this.bitmapBytes = bitmapBytes;
    }


}
