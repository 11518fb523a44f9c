package gov.rallaren.nest.common.watching;

import java.util.Date;

/**
 * This interface is used to represent changes to item made during a time
 * period.
 *
 */
public
interface ChangedItem extends Comparable<ChangedItem>
{

    /**
     * Returns the changed item
     * 
     * @return the changed item
     */
    public
    String getItem();

    /**
     * Returns the time the item has changed
     * 
     * @return the time the item has changed
     */
    public
    Date getWhenItemChanged();

}
