package com.renlerex.sae.renlerex.construction;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * A compound plane angle such as a site's latitude or longitude: degrees, minutes, seconds and
 * millionths of a second, as IFC stores it. The parts carry the sign of the angle.
 */
@ExtensionInterface
public class SAngleMeasure implements Serializable
{
    static final long serialVersionUID = -6181416232409542177L;

    private final int degrees;
    private final int minutes;
    private final int seconds;
    private final int millionthSeconds;

    public SAngleMeasure(int degrees, int minutes, int seconds, int millionthSeconds)
    {
        this.degrees = degrees;
        this.minutes = minutes;
        this.seconds = seconds;
        this.millionthSeconds = millionthSeconds;
    }

    public int getDegrees()
    {
        return degrees;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public int getSeconds()
    {
        return seconds;
    }

    public int getMillionthSeconds()
    {
        return millionthSeconds;
    }

    /**
     * @return the angle in decimal degrees, e.g. 60°30'0" gives 60.5
     */
    public double getDecimalDegrees()
    {
        return degrees + minutes / 60.0 + (seconds + millionthSeconds / 1000000.0) / 3600.0;
    }

    /**
     * @return e.g. 60°10'30" or 60°10'30.5"
     */
    @Override
    public String toString()
    {
        double s = Math.abs(seconds + millionthSeconds / 1000000.0);
        String secondText = s == Math.floor(s) ? String.valueOf((long)s) : String.valueOf(s);
        boolean negative = degrees < 0 || minutes < 0 || seconds < 0 || millionthSeconds < 0;
        return (negative ? "-" : "") + Math.abs(degrees) + "\u00b0" + Math.abs(minutes) + "'" + secondText + "\"";
    }
}
