package com.renlerex.sae.util;

import com.renlerex.sai.pmi.IVersion;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Defines a Version which is fundamental for version comparison between two
 * objects.
 */
@ExtensionInterface
public class Version implements IVersion, Serializable {

    /**
     * Changing this value makes previously serialized Versions fail to deserialize.
     */
    static final long serialVersionUID = 3414887466057017761L;

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    @Override
    public int getVersionNumber() {
        return versionNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Date getDate() {
        return date;
    }

    /**
     * A new Version starts at number 1.
     */
    private int versionNumber = 1;

    private Date date;

    /**
     * These are shared by all instances; toString refills formatArgs before every format call.
     */
    private static final MessageFormat format = new MessageFormat("{0} ({1})");

    private static final Object[] formatArgs = new Object[2];

    /**
     * Creates new Version Object.
     * Date will be set to the date the Version was first created.
     */
    public Version() {
        this.date = new Date(System.currentTimeMillis());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // hashCode and equals both use date and versionNumber, so equal numbers with different
        // dates are unequal.
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + versionNumber;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Comparing classes means a subclass instance never equals a plain Version.
        if (getClass() != o.getClass()) {
            return false;
        }
        Version other = (Version) o;
        if (date == null) {
            if (other.date != null) {
                return false;
            }
        }
        else if (!date.equals(other.date)) {
            return false;
        }
        if (versionNumber != other.versionNumber) {
            return false;
        }
        return true;
    }

    /**
     * Creates a copy of another Version Object.
     * Date will be set to be the same as the other Versions date.
     *
     * @param other Other Version.
     */
    public Version(Version other) {
        this.versionNumber = other.versionNumber;
        // The Date reference is shared, not copied, so mutating that Date object affects both
        // Versions.
        this.date = other.date;
    }

    @Override
    public String toString() {
        synchronized (format) {
            formatArgs[0] = new Integer(getVersionNumber());
            formatArgs[1] = date;
            // The result looks like "3 (<formatted date>)".
            return format.format(formatArgs);
        }
    }

    /**
     * Increases the versionNumber by 1.
     * Date will be set to the actual date it was changed.
     */
    @Override
    public void incrementVersion() {
        this.versionNumber++;
        // Both fields change here, so hashCode and equals results change after this call.
        this.date = new Date(System.currentTimeMillis());
    }
}
