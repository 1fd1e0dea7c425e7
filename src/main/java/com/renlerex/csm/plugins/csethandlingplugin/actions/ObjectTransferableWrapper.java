package com.renlerex.csm.plugins.csethandlingplugin.actions;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Carries a ruleset, rule or tree node through the clipboard or a drag, together with its paste
 * status. The item is handed out for any flavor. ENTITY_MOVE_FLAVOR is offered only while the item
 * is cut but not pasted: moving such an item (from a tree that cannot be changed) pastes a copy.
 */
@ExtensionInterface
public class ObjectTransferableWrapper implements Transferable
{
    public static final DataFlavor ENTITY_FLAVOR =
        new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "Ruleset item");

    public static final DataFlavor ENTITY_MOVE_FLAVOR = new DataFlavor(
        DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ObjectTransferableWrapper.class.getName(),
        "Ruleset item to move");

    private final Object object;
    private ObjectTransferableWrapperStateEnumeration pasteStatus;

    public ObjectTransferableWrapper(Object object, ObjectTransferableWrapperStateEnumeration pasteStatus)
    {
        this.object = object;
        this.pasteStatus = pasteStatus;
    }

    public ObjectTransferableWrapperStateEnumeration getPasteStatus()
    {
        return pasteStatus;
    }

    public void setPasteStatus(ObjectTransferableWrapperStateEnumeration pasteStatus)
    {
        this.pasteStatus = pasteStatus;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return pasteStatus == ObjectTransferableWrapperStateEnumeration.CUT_BUT_NOT_PASTED
            ? new DataFlavor[] { ENTITY_FLAVOR, ENTITY_MOVE_FLAVOR }
            : new DataFlavor[] { ENTITY_FLAVOR };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (DataFlavor supported : getTransferDataFlavors())
        {
            if (supported.equals(flavor))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        return object;
    }
}
