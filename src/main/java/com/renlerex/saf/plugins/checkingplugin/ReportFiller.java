package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Comparator;

import org.jdom.Element;

/**
 * This class is used as a type for extension classes that are responsible
 * for filling content to a report. Each individual filler class should extend
 * this class.
 */
@ExtensionInterface
public abstract class ReportFiller
{
    /**
     * Fills the content into the given element.
     */
    public abstract void fill(Element root);

    /**
     * Sorts the given collection of ProblemStates.
     * @param problemStates Collection of problemstates.
     * @return Given collection sorted as array.
     */
    public abstract Object[] sortCollection(Collection problemStates);

    /**
     * Used by extension classes that are responsible for collection
     * problem states and filling content to the report.
     */
    public static final Comparator COMPARATOR = new Comparator()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            int order = 0;

            if ((o1 instanceof ProblemStateInterface) && (o2 instanceof ProblemStateInterface)) {
                ProblemStateInterface ps1 = (ProblemStateInterface)o1;
                ProblemStateInterface ps2 = (ProblemStateInterface)o2;

                // The sign is negated so that higher severities sort first.
                order = -ps1.getSeverity().compareTo(ps2.getSeverity());

                if (order == 0) {
                    Comparable key1 = ps1.getSorterKey();
                    Comparable key2 = ps2.getSorterKey();

                    if ((key1 instanceof Number) && (key2 instanceof Number)) {
                        // Numeric keys are compared by value even when their classes differ (an
                        // Integer 3 against a Double 2.5), and larger values sort first.
                        order = -Double.compare(((Number)key1).doubleValue(), ((Number)key2).doubleValue());
                    } else if (key1.getClass() == key2.getClass()) {
                        // Non-numeric keys of different classes are not comparable, so they count
                        // as a tie and fall through to the display-name order.
                        order = key1.compareTo(key2);
                    }
                }
            }

            if (order == 0) {
                // Both arguments must be IObject here, including ones that are not problem states;
                // anything else throws ClassCastException.
                order = ((IObject)o1).getDisplayName().compareTo(((IObject)o2).getDisplayName());
            }

            return order;
        }
    };

    /**
     * Builds a DisplayInfo element holding DisplayName and DisplayComment children, in that order.
     */
    public static Element createDisplayInfo(String name, String comment)
    {
        Element displayInfo = new SafElement("DisplayInfo");
        displayInfo.addContent(new SafElement("DisplayName").addContent(name));
        displayInfo.addContent(new SafElement("DisplayComment").addContent(comment));
        return displayInfo;
    }
}
