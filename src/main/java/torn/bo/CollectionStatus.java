/*
 * Records whether collections exist, whether they can be loaded in one query, and a per-slot tag
 * of NONE, RECURSIVE or NON_RECURSIVE. The two query methods scan those tags.
 */
package torn.bo;

final class CollectionStatus
{
  public CollectionStatus (boolean hasCollections,
    boolean canLoadInOneQuery, boolean hasRecursiveCollections, int[] tags)
    {
      this.hasCollections = hasCollections;
      this.canLoadInOneQuery = canLoadInOneQuery;
      this.hasRecursiveCollections = hasRecursiveCollections;
      this.tags = tags;
    }
    
  public boolean hasNonRecursiveCollections ()
    {
      // When hasCollections is false the tags are never read; otherwise any slot tagged
      // NON_RECURSIVE makes the result true.
      if (hasCollections == false)
        return false;
      for (int i=0; i<tags.length; i++)
        if (tags[i] == NON_RECURSIVE) return true;
      return false;
    }

  public boolean hasRecursiveCollections ()
    {
      if (hasCollections == false)
        return false;
      // Computed from the tags on each call, independently of the hasRecursiveCollections field,
      // which is stored as passed.
      for (int i=0; i<tags.length; i++)
        if (tags[i] == RECURSIVE) return true;
      return false;
    }
    
  public static final int NONE = 0;
  public static final int RECURSIVE = 1;
  public static final int NON_RECURSIVE = 2;

  public final boolean hasCollections;
  public final boolean canLoadInOneQuery;
  public final boolean hasRecursiveCollections;
  
  /** Per-slot tags: NONE, RECURSIVE or NON_RECURSIVE. */
  
  public final int[] tags;  
}
