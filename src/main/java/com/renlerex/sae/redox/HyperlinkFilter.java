package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Decides to which items a hyperlink applies besides the items it is related to directly.
 * Hyperlinks are saved with the model, so filters are serializable.
 *
 * @param <T> the type of the tested items
 */
@ExtensionInterface
public interface HyperlinkFilter<T> extends Serializable
{
    /**
     * @param item the item to test
     * @return true if the hyperlink applies to the item
     */
    boolean accept(T item);

    /**
     * @return the group under which the hyperlinks of this filter are shown
     */
    Object getType();

    /**
     * The filter of hyperlinks that apply only to the items they are related to: it accepts no
     * other item. There is one instance, also after deserialization.
     */
    final class FixedFilter implements HyperlinkFilter<Item>
    {
        private static final long serialVersionUID = 1L;

        public static final FixedFilter INSTANCE = new FixedFilter();

        private FixedFilter()
        {
        }

        @Override
        public boolean accept(Item item)
        {
            return false;
        }

        @Override
        public Object getType()
        {
            return null;
        }

        private Object readResolve()
        {
            return INSTANCE;
        }
    }
}
