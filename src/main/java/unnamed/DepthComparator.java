/*
 * Comparator that orders recipe nodes by descending depth, so deeper nodes sort ahead of shallower
 * ones.
 */
package unnamed;

import java.util.Comparator;

//porządkuje węzły od najgłębszego
class DepthComparator
  implements Comparator
{
  DepthComparator(RecipeBatchNode owner)
  {
    this.owner = owner;
  }

  public int compareDepth(RecipeBatchNode node1, RecipeBatchNode node2)
  {
    // For example, depths 1 and 3 give 2, so the depth-3 node comes first.
    return node2.depth - node1.depth;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    return this.compareDepth((RecipeBatchNode)o1, (RecipeBatchNode)o2);
  }

  final RecipeBatchNode owner;
}
