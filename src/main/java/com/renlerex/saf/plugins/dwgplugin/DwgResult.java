package com.renlerex.saf.plugins.dwgplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Result of a DWG import step: a code, and an optional detail such as the file or object that it
 * concerns. Code 0 is full success and 1 partial success; every other code is a failure, its text
 * read from the plug-in resources as "DwgResult." + code.
 */
@ExtensionInterface
public final class DwgResult
{
    public static final int SUCCEEDED = 0;
    public static final int PARTIALLY_SUCCEEDED = 1;
    public static final int NO_READER = 2;
    public static final int DECLINED = 3;
    public static final int OPEN_FAILED = 4;
    public static final int OBJECT_NOT_IMPORTED = 5;
    public static final int NOTHING_IMPORTED = 11;
    public static final int ERROR = -1;

    private int code = SUCCEEDED;
    private String detail = null;

    public DwgResult()
    {
    }

    public DwgResult(int code, String detail)
    {
        this.code = code;
        this.detail = detail;
    }

    /**
     * Sets the code and clears the detail.
     *
     * @return this result
     */
    public DwgResult set(int newCode)
    {
        return set(newCode, null);
    }

    public DwgResult set(int newCode, String newDetail)
    {
        this.code = newCode;
        this.detail = newDetail;
        return this;
    }

    public int getCode()
    {
        return code;
    }

    public boolean isFullySucceeded()
    {
        return code == SUCCEEDED;
    }

    public boolean isSomeWhatSucceeded()
    {
        return code == SUCCEEDED || code == PARTIALLY_SUCCEEDED;
    }

    public boolean isFailed()
    {
        return !isSomeWhatSucceeded();
    }

    @Override
    public String toString()
    {
        String text = DwgPlugin.getInstance().getString("DwgResult." + code);
        return detail != null ? text + ": " + detail : text;
    }
}
