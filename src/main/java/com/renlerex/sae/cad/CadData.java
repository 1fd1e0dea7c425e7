package com.renlerex.sae.cad;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses Redox generated description of CAD object, and creates a proxy for the object.
 *
 */
@ExtensionInterface
public abstract class CadData
{
    private String name;

    private Double[] location;
    private Double[][] rotation;
    private Double[][] transform;
    private String level;
    private String color;

    /**
     * Returns the rotation matrix.
     * 
     * @return rotation matrix
     */
    public Double[][] getRotation()
    {
        return rotation;
    }

    /**
     * Returns the location vector.
     * 
     * @return location vector
     */
    public Double[] getLocation()
    {
        return location;
    }

    /**
     * Returns level information.
     * 
     * @return level information
     */
    public String getLevel()
    {
        return level;
    }

    /**
     * Returns color information.
     * 
     * @return color information
     */
    public String getColor()
    {
        return color;
    }

    /**
     * Initializes a geometry element using dedicated object creation method, informed to geometry
     * creator subclass.
     * 
     * @param data
     *        data from CAD
     * @return created proxy
     */
    public Object initialize(String data)
    {
        // Every '$' is a delimiter here, so "$$" splits the same way a single '$' does. The first
        // token is the header and the second goes to create.
        StringTokenizer tokens = new StringTokenizer(data, "$$");
        // The header fields are separated by ';' and come in this order: name, transform, level,
        // color.
        StringTokenizer vals = new StringTokenizer(tokens.nextToken(), ";");

        try
        {
            name = vals.nextToken();

            location = new Double[3];
            rotation = new Double[3][3];
            transform = new Double[4][4];

            // The 16 transform values are separated by ':' and read row by row into a 4x4 matrix.
            StringTokenizer strTransform = new StringTokenizer(vals.nextToken(), ":");
            for (int i = 0; i < 4; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    transform[i][j] = new Double(strTransform.nextToken());
                }
            }

            // The location is the first three entries of the fourth column, and the rotation is
            // the upper-left 3x3 block.
            for (int i = 0; i < 3; i++)
                location[i] = transform[i][3];
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    rotation[i][j] = transform[i][j];



            level = vals.nextToken();
            color = vals.nextToken();

            return create(tokens.nextToken());
        }
        catch (NoSuchElementException e)
        {
            System.err.println("Problem in tokenizing string: " + data);
            e.printStackTrace();
        }
        // Missing fields give the string "NULL", not null. A malformed number is not caught and
        // reaches the caller.
        return "NULL";
    }

    public abstract Object create(String data);
}
