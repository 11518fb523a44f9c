package gov.rallaren.nest.common.watching;

import java.util.List;

/**
 * This interface is used to filter changed items.
 *
 */
public
interface ChangedItemFilter
{

    /**
     * Filter the list of changed items
     *
     * @param <T>
     *            the type of the changed items in the <CODE>List</CODE>
     * @param changedItems
     *            a <CODE>List</CODE> of <CODE>ChangedItem</CODE>s to filter.
     *
     * @return a <CODE>List</CODE> of <CODE>ChangedItem</CODE>s that passed the
     *         filter test.
     */
    public
    <T extends ChangedItem> List<T> filter(final List<T> changedItems);

}
