package com.renlerex.sae.greenox;

import com.renlerex.icons.Icons;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Enumeration class defining the possible constraint results.
 */
@ExtensionInterface
public class ConstraintResultsEnumeration implements Serializable, Comparable
{
    /** Serial version UID for serialization. */
    static final long serialVersionUID = -506402212777787654L;


    /** Counter used to assign the ordinal of each created value. */
    private static int nextOrdinal = 0;

    /**
     * The public constants get ordinals 0 to 10 in declaration order, matching the values array.
     * The nine private variants follow with 11 to 19. Only the ordinal is serialized. All other
     * fields are transient and come back through readResolve returning a shared constant.
     */
    private int ordinal = nextOrdinal++;


    /**
     * Integer code of the constraint result, used for comparison.
     * It must be provided within the constructor.
     */
    private transient int code = 0;

    /** Keyword specifying the separate constraint result type. */
    private final transient String keyword;

    /** Path to the icon, which must be used for the constraint result. */
    private final transient String iconPath;

    /** Path to a folder icon, which must be used for the constraint result. */
    private final transient String folderIconPath;

    /** Icon file, which must be used for the constraint result. */
    private transient Icon icon = null;

    /** Folder icon file, which must be used for the constraint result. */
    private transient Icon folderIcon = null;

    /** The display text. */
    private final transient String displayText;


    /**
     * The constraint passed.
     */
    public static final ConstraintResultsEnumeration PASSED =
        new ConstraintResultsEnumeration(1, "PASSED",
                                            "/icons/checking/passed_16x16.png",
                                            "/icons/result/folder_passed_16x16.png",
                                            "PASSED");

    /** The constraint has accepted the current instance. */
    public static final ConstraintResultsEnumeration ACCEPTED =
            new ConstraintResultsEnumeration(2, "ACCEPTED",
                                             "/icons/toolbar/empty_16x16.png",
                                             "/icons/toolbar/empty_16x16.png",
                                             "ACCEPTED");

    /** The constraint has rejected the current instance. */
    public static final ConstraintResultsEnumeration REJECTED =
        new ConstraintResultsEnumeration(5, "REJECTED",
                                 "/icons/toolbar/empty_16x16.png",
                                 "/icons/toolbar/empty_16x16.png",
                                 "REJECTED");

    /** The constraint was irrelevant. */
    public static final ConstraintResultsEnumeration IRRELEVANT =
        new ConstraintResultsEnumeration(0, "IRRELEVANT",
                                             "/icons/checking/irrelevant_16x16.png",
                                             "/icons/result/folder_irrelevant_16x16.png",
                                             "IRRELEVANT");

    /** The constraint was skipped. */
    public static final ConstraintResultsEnumeration SKIPPED =
        new ConstraintResultsEnumeration(3, "SKIPPED",
                                             "/icons/toolbar/empty_16x16.png",
                                             "/icons/toolbar/empty_16x16.png",
                                             "SKIPPED");

    /** There was an internal error in the constraint. */
    public static final ConstraintResultsEnumeration ERROR =
        new ConstraintResultsEnumeration(7, "ERROR",
                                             "/icons/checking/error_16x16.png",
                                             "/icons/result/folder_error_16x16.png",
                                             "ERROR");

    /** The constraint was disabled by the user. */
    public static final ConstraintResultsEnumeration DISABLED_BY_USER =
        new ConstraintResultsEnumeration(4, "DISABLED_BY_USER",
                                             "/icons/toolbar/empty_16x16.png",
                                             "/icons/toolbar/empty_16x16.png",
                                             "DISABLED_BY_USER");

    /** The constraint execution was canceled. */
    public static final ConstraintResultsEnumeration CANCELED =
        new ConstraintResultsEnumeration(8, "CANCELED",
                                             "/icons/checking/blocked_16x16.png",
                                             "/icons/result/folder_canceled_16x16.png",
                                             "CANCELED");

    /** Some issues were found. */
    public static final ConstraintResultsEnumeration ISSUES =
        new ConstraintResultsEnumeration(6, "ISSUES",
                                             "/icons/toolbar/empty_16x16.png",
                                             "/icons/toolbar/empty_16x16.png",
                                             "GENISSUES");

    /** The constraint execution was blocked. */
    public static final ConstraintResultsEnumeration BLOCKED =
        new ConstraintResultsEnumeration(9, "BLOCKED",
                                             "/icons/checking/blocked_16x16.png",
                                             "/icons/result/folder_blocked_16x16.png",
                                             "BLOCKED");

    /** The constraint did not run because its gate was closed. */
    public static final ConstraintResultsEnumeration GATE_CLOSED =
        new ConstraintResultsEnumeration(9, "GATE_CLOSED",
                                             "/icons/checking/irrelevant_16x16.png",
                                             "/icons/result/folder_irrelevant_16x16.png",
                                             "GATE_CLOSED");


    /**
     * Array of all the values of this ConstraintResultsEnumeration, used for serialization of the
     * enumeration values.
     */
    private static ConstraintResultsEnumeration[] values = {PASSED, ACCEPTED, REJECTED, IRRELEVANT, SKIPPED,
        ERROR, DISABLED_BY_USER, CANCELED, ISSUES, BLOCKED, GATE_CLOSED};

    // Private variants that resolve to the matching public constant on deserialization.
    /**
     * The constraint passed.
     */
    private static final ConstraintResultsEnumeration passedVariant =
        new ConstraintResultsEnumeration(1)
    {

        // Each variant is serialized under its own class and resolved by its own readResolve. The
        // private readResolve of the base class does not apply to it.
        static final long serialVersionUID = -373816028980460459L;

        @Override
        public String toString()
        {
            return SaeRes.getString("PASSED");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "PASSED";
        }

        // code is transient. Without this override, a deserialized variant would stay a separate
        // instance comparing with code 0 and having empty icon paths.
        public Object readResolve()
        {
            return PASSED;
        }
    };

    /** The constraint has accepted the current instance. */
    private static final ConstraintResultsEnumeration acceptedVariant =
        new ConstraintResultsEnumeration(2)
    {

        static final long serialVersionUID = 1530956275264457510L;

        @Override
        public String toString()
        {
            return SaeRes.getString("ACCEPTED");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "ACCEPTED";
        }

        public Object readResolve()
        {
            return ACCEPTED;
        }
    };

    /** The constraint has rejected the current instance. */
    private static final ConstraintResultsEnumeration rejectedVariant =
            new ConstraintResultsEnumeration(5)
    {

        static final long serialVersionUID = -4006761895470662441L;

        @Override
        public String toString()
        {
            return SaeRes.getString("REJECTED");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "REJECTED";
        }

        public Object readResolve()
        {
            return REJECTED;
        }
    };

    /** The constraint was irrelevant. */
    private static final ConstraintResultsEnumeration irrelevantVariant =
        new ConstraintResultsEnumeration(0)
    {

        static final long serialVersionUID = 6284389315266958756L;

        @Override
        public String toString()
        {
            return SaeRes.getString("IRRELEVANT");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "IRRELEVANT";
        }

        public Object readResolve()
        {
            return IRRELEVANT;
        }
    };

    /** The constraint was skipped. */
    private static final ConstraintResultsEnumeration skippedVariant =
        new ConstraintResultsEnumeration(3)
    {

        static final long serialVersionUID = -8462378517823041837L;

        @Override
        public String toString()
        {
            return SaeRes.getString("SKIPPED");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "SKIPPED";
        }

        public Object readResolve()
        {
            return SKIPPED;
        }
    };

    /** There was an internal error in the constraint. */
    private static final ConstraintResultsEnumeration errorVariant =
        new ConstraintResultsEnumeration(7)
    {

        static final long serialVersionUID = 5244448145606895409L;

        @Override
        public String toString()
        {
            return SaeRes.getString("ERROR");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "ERROR";
        }

        public Object readResolve()
        {
            return ERROR;
        }
    };

    /** The constraint was disabled by the user. */
    private static final ConstraintResultsEnumeration disabledByUserVariant =
        new ConstraintResultsEnumeration(4)
    {

        static final long serialVersionUID = 3521301416655617332L;

        @Override
        public String toString()
        {
            return SaeRes.getString("DISABLED_BY_USER");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "DISABLED_BY_USER";
        }

        public Object readResolve()
        {
            return DISABLED_BY_USER;
        }
    };

    /** The constraint execution was canceled. */
    private static final ConstraintResultsEnumeration canceledVariant =
        new ConstraintResultsEnumeration(8)
    {

        static final long serialVersionUID = -896019852004572227L;

        @Override
        public String toString()
        {
            return SaeRes.getString("CANCELED");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "CANCELED";
        }

        public Object readResolve()
        {
            return CANCELED;
        }
    };

    /** Some issues were found. */
    private static final ConstraintResultsEnumeration issuesVariant =
        new ConstraintResultsEnumeration(6)
    {

        static final long serialVersionUID = 1863175266911398578L;

        @Override
        public String toString()
        {
            // The display key GENISSUES differs from the keyword ISSUES, the same as for the
            // public ISSUES constant.
            return SaeRes.getString("GENISSUES");
        }

        @Override
        public String getResultAsKeyword()
        {
            return "ISSUES";
        }

        public Object readResolve()
        {
            return ISSUES;
        }
    };


    /**
     * Creates a new constraint result type with the specified parameters.
     * @param code the code for the specific constraint result, used for comparison.
     * @param keyword the keyword for the specific result.
     * @param iconPath the path to the icon for the specific result.
     * @param folderIconPath the path to the folder icon for the specific result.
     * @param displayTextKey the resource key of the display text.
     */
    private ConstraintResultsEnumeration(int code, String keyword, String iconPath,
                                         String folderIconPath, String displayTextKey)
    {
        // code orders the results in compareTo: IRRELEVANT 0, PASSED 1, ACCEPTED 2, SKIPPED 3,
        // DISABLED_BY_USER 4, REJECTED 5, ISSUES 6, ERROR 7, CANCELED 8. BLOCKED and GATE_CLOSED
        // both have 9, so they compare as equal.
        this.code = code;
        this.keyword = keyword;
        this.iconPath = iconPath;
        this.folderIconPath = folderIconPath;
        // The display text is read from SaeRes once, when the constant is built. The variants'
        // toString asks SaeRes on every call instead.
        this.displayText = SaeRes.getString(displayTextKey);
    }

    /**
     * Returns a keyword of the constraint result.
     *
     * @return the keyword of the constraint result.
     */
    public String getResultAsKeyword()
    {
        return keyword;
    }

    /**
     * Returns the icon to be drawn besides the constraint result.
     * Icon is created on the first request.
     * @return the icon of the constraint result.
     */
    public Icon getIcon()
    {
        // The icon is loaded on first use and cached. It is transient, so it is never read from a
        // stream.
        if (icon == null && iconPath != null) {
            icon = Icons.getIcon(iconPath);
        }

        return icon;
    }

    /**
     * Returns the icon to be drawn for the folders with the specified constraint result.
     * Icon is created on the first request.
     * @return the folder icon of the constraint result.
     */
    public Icon getFolderIcon()
    {
        if (folderIcon == null && folderIconPath != null) {
            folderIcon = Icons.getIcon(
                    folderIconPath);
        }

        return folderIcon;
    }

    /**
     * Returns the localized string representation of the constraint result
     * usable by users.
     * @return the textual form of the results visible to the users.
     */
    @Override
    public String toString()
    {
        return displayText;
    }

    private Object readResolve()
    {
        // The array index equals the ordinal only because the array order matches declaration
        // order, so new constants go at the end of both. An out-of-range ordinal resolves to
        // ISSUES.
        ConstraintResultsEnumeration valueResolved =
            (ordinal < values.length ? values[ordinal] : ISSUES);
        return valueResolved;
    }

    /**
     * Compares the integer codes associated with constraint results defined
     * within this enumeration class.
     * @param o the other <code>ConstraintResultsEnumeration</code>, which must be compared to.
     * @return a negative integer, zero, or a positive number, depending on whether the
     * code of this result is less than, equal to, or greater than the code of the specified
     * result.
     */
    @Override
    public int compareTo(Object o)
    {
        // This is the difference of codes in the range 0 to 9, so it cannot overflow. For example,
        // ERROR against PASSED gives 7 - 1 = 6. An argument of another type throws
        // ClassCastException, and null throws NullPointerException.
        return code - ((ConstraintResultsEnumeration) o).code;
    }

    /**
     * Creates a new <code>ConstraintResultsEnumeration</code> with the given code and empty
     * keyword, icon paths and display text.
     * @param code the code of the new constraint result field.
     */
    private ConstraintResultsEnumeration(int code)
    {
        // This constructor is used only by the private variants. They override toString and
        // getResultAsKeyword, so these empty strings are never returned from either method.
        this.code = code;
        this.keyword = "";
        this.iconPath = "";
        this.folderIconPath = "";
        this.displayText = "";
    }

}
