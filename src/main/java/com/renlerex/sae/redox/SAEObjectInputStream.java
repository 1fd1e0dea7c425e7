package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads saved models. Classes are looked up also in the rule libraries that
 * {@link SAEClassLoader} loads, so that a saved rule set finds its rule classes.
 */
@ExtensionInterface
public class SAEObjectInputStream extends ObjectInputStream
{
    public SAEObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        try {
            return super.resolveClass(desc);
        }
        catch (ClassNotFoundException e) {
            return Class.forName(desc.getName(), false, SAEClassLoader.getInstance());
        }
    }
}
