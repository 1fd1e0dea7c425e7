package com.renlerex.saf.plugins.pdfplugin;

import com.renlerex.saf.core.AbstractSafUndoableEdit;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Undoable change of a drawing's alignment. It is made before the new data is written to the
 * drawing, so it keeps the data stored until then for undo and a copy of the new data for redo.
 */
@ExtensionInterface
public final class UndoablePdfEdit
    extends AbstractSafUndoableEdit
{
    private static final long serialVersionUID = 1L;

    private final DrawingAlignmentData before;
    private final DrawingAlignmentData after;

    public UndoablePdfEdit(DrawingAlignmentData data)
    {
        this.before = PdfUtils.createDrawingAlignmentData(data.getDrawingEntity());
        this.after = data.copy();
    }

    @Override
    public void undo()
    {
        super.undo();
        apply(before);
    }

    @Override
    public void redo()
    {
        super.redo();
        apply(after);
    }

    private static void apply(DrawingAlignmentData data)
    {
        PdfUtils.setDrawingAlignmentData(data);
        Java3dPlugin.getInstance().getSceneModel().getDrawingNode().update(data.getDrawingEntity());
    }

    @Override
    public String getPresentationName()
    {
        return PdfPlugin.getInstance().getString("UndoablePdfEdit.Name");
    }
}
