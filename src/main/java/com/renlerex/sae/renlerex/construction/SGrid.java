package com.renlerex.sae.renlerex.construction;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

/**
 * SGrid represents an instance of the IFC Grid entity.
 */
@ExtensionInterface
public class SGrid extends SProduct
{
    private static final long serialVersionUID = 3258410651167567928L;

    /**
     * Each axis list is null until set; callers must check before use.
     */
    private ArrayList<SGridAxis> uAxes = null;
    private ArrayList<SGridAxis> vAxes = null;
    private ArrayList<SGridAxis> wAxes = null;

    /**
     * Getter for variable: wAxes.
     *
     * @return the wAxes
     */
    public ArrayList<SGridAxis> getwAxes()
    {
        return this.wAxes;
    }

    /**
     * Setter for variable: wAxes
     *
     * @param wAxes the wAxes to set
     */
    public void setwAxes(ArrayList<SGridAxis> wAxes)
    {
        this.wAxes = wAxes;
    }

    /**
     * Getter for variable: uAxes.
     *
     * @return the uAxes
     */
    public ArrayList<SGridAxis> getuAxes()
    {
        return this.uAxes;
    }

    /**
     * Setter for variable: uAxes
     *
     * @param uAxes the uAxes to set
     */
    public void setuAxes(ArrayList<SGridAxis> uAxes)
    {
        this.uAxes = uAxes;
    }

    /**
     * Getter for variable: vAxes.
     *
     * @return the vAxes
     */
    public ArrayList<SGridAxis> getvAxes()
    {
        return this.vAxes;
    }

    /**
     * Setter for variable: vAxes
     *
     * @param vAxes the vAxes to set
     */
    public void setvAxes(ArrayList<SGridAxis> vAxes)
    {
        this.vAxes = vAxes;
    }

    /**
     * Adds all axes of the grid in a given list.
     *
     * @param ret the list to which to add the axes
     */
    public void getAllAxes(ArrayList<SGridAxis> ret)
    {
        if (this.getuAxes() != null)
            ret.addAll(this.getuAxes());

        if (this.getvAxes() != null)
            ret.addAll(this.getvAxes());

        if (this.getwAxes() != null)
            ret.addAll(this.getwAxes());
    }
}
