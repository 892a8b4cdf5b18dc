package com.veldemex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 *
 * Load properties from a file, keep the read order of the properties
 * and provided an iterator for them
 *
 */
public class ApplicationProperties
extends Properties
{
    //------------------------------------------------
    // Variables
    //------------------------------------------------
    ArrayList orderedKeys;

    //------------------------------------------------
    // Initialisation
    //------------------------------------------------

    /**
     *  Initialise
     */
    private void init()
    {
        // Must exist before the first put, so both constructors call init right after super.
        // Properties.load fills the map through put.
        this.orderedKeys = new ArrayList();
    }

    public ApplicationProperties()
    {
        super();
        init();
    }

    public ApplicationProperties(Properties defaults)
    {
        super(defaults);
        init();
    }

    //------------------------------------------------
    // Methods
    //------------------------------------------------
    /**
     * Return all keys (order preserved)
     */
    public synchronized Iterator getKeysIterator()
    {
        // Iterates the live key list. A put or remove during iteration makes the next step throw
        // ConcurrentModificationException.
        return this.orderedKeys.iterator();
    }

    /**
     * Static method to load
     */
    public static ApplicationProperties load(String name)
    throws IOException
    {
        ApplicationProperties props = null;

        // Load from filesystem
        InputStream is = new FileInputStream(name);

        if (is != null)
        {
          props = new ApplicationProperties();
          try
          {
            // The stream is closed in finally even when parsing throws.
            props.load(is);
          }
          finally
          {
            is.close();
          }
          return(props);
        }

        if (!name.startsWith("/"))
        {
          return(load("/"+name));
        }

        throw(new IOException("> Properties could not be loaded !"));
    }

    public synchronized Object put(Object key, Object value)
    {
        Object obj = super.put(key,value);
        // Appended only for a new key, so a key set twice keeps its first place in the order.
        if (obj == null) this.orderedKeys.add(key);

        return(obj);
    }

    public synchronized Object remove(Object key)
    {
        Object obj = super.remove(key);
        // ArrayList.remove drops only the first occurrence of the key.
        this.orderedKeys.remove(key);

        return(obj);
    }
}
