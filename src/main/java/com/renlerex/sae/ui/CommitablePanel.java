package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel whose changes are applied with {@link #commit()} or dropped with {@link #cancel()}.
 * Panels are ordered by their order and then by their names, so that several of them show and
 * commit in a stable order.
 */
@ExtensionInterface
public abstract class CommitablePanel extends JPanel implements Comparable<CommitablePanel>
{
    private static final long serialVersionUID = 1L;

    private int order = 0;

    /**
     * Applies the changes made in the panel.
     *
     * @return false when the user cancelled, or the changes could not be applied
     */
    public abstract boolean commit();

    /**
     * Drops the changes made in the panel.
     */
    public abstract void cancel();

    /**
     * The icon shown with the panel, or null.
     */
    public Icon getIcon()
    {
        return null;
    }

    public int getOrder()
    {
        return order;
    }

    /**
     * Sets the position of the panel among others: lower orders come first.
     */
    public void setOrder(int order)
    {
        this.order = order;
    }

    @Override
    public int compareTo(CommitablePanel other)
    {
        if (order != other.order)
        {
            return Integer.compare(order, other.order);
        }
        String name = (getName() != null) ? getName() : "";
        String otherName = (other.getName() != null) ? other.getName() : "";
        return name.compareTo(otherName);
    }
}
