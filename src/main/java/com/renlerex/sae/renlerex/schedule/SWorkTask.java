/*
 * A process that inherits its start and end dates and adds a numeric work amount, a WBS code
 * string and an open attribute set, all owned by the task.
 */
package com.renlerex.sae.renlerex.schedule;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SWorkTask extends SProcess
{
    static final long serialVersionUID = -4895456795210950832l;

    public DoubleProperty work = new DoubleProperty(this);

    /** The WBS code. */
    public StringProperty wbs = new StringProperty(this);

    /** Attributes of the work task. */
    public PropertySet attributes = new PropertySet(this);
}
