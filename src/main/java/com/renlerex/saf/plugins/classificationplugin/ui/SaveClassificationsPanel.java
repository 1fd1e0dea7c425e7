package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.saf.core.ui.AbstractMultiFileSavePanel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Lists modified classifications with a check box each; committing saves the checked ones.
 */
@ExtensionInterface
public class SaveClassificationsPanel extends AbstractMultiFileSavePanel<Classification>
{
    private static final long serialVersionUID = 1L;

    /**
     * @param classifications the classifications to offer
     * @param allChecked whether they start checked
     * @param title the title of the panel, or null for no titled border
     * @param icon the icon of the classifications
     */
    @SuppressWarnings("unchecked")
    public SaveClassificationsPanel(Collection<?> classifications, boolean allChecked, String title,
        Icon icon)
    {
        super(title, icon, (Collection<Classification>) classifications, title != null, allChecked);
        if (title != null) {
            setName(title);
        }
    }

    @Override
    protected File getFile(Classification classification)
    {
        return classification.getFile();
    }

    @Override
    protected String getDisplayName(Classification classification)
    {
        return classification.getName();
    }

    /**
     * Saves the checked classifications; stops at the first one that is not saved.
     *
     * @return true if all checked classifications were saved
     */
    @Override
    public boolean commit()
    {
        for (int i = 0; i < getTable().getRowCount(); i++) {
            if (Boolean.TRUE.equals(getTable().getValueAt(i, 0))) {
                Classification classification = (Classification) getTable().getValueAt(i, 1);
                if (!ClassificationPlugin.getInstance().saveClassification(classification, this)) {
                    return false;
                }
            }
        }
        return true;
    }
}
