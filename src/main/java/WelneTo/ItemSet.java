/*
 * Named HashSet of ItemData that adds no behaviour of its own.
 */
package WelneTo;

import java.util.HashSet;

class ItemSet extends HashSet<ItemData>
{
}
