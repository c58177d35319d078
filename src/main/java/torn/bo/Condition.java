package torn.bo;

/** Object-oriented search condition is a representation of WHERE clause in SQL-like queries.
*/

public interface Condition
{
  int NO      = -1; 
  int DONT_KNOW = 0; 
  int YES     = 1;

    /** Tests whether <code>entity</code> fits the
        requirement specified by this <code>Condition</code>.
        @return <code>YES</code>, <code>NO</code> or <code>DONT_KNOW</code>
       */

  int fits (Entity entity, boolean exactly);

    /** Returns whether this <code>Condition</code> is empty. */

  boolean isEmpty();

    /** Returns <code>String</code> suitable for embeding in WHERE clause
        for this <code>Condition</code>.
        @param prefix String to be prepended to names of fields used by this <code>Condition</code>
       */

  String getWhereClause (String prefix);
}
