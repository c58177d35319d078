package torn.bo;

import java.sql.SQLException;
import java.util.Collection;

import torn.bo.meta.RelationMetaData;

public abstract class Relation {

  public abstract Object getId();

  public abstract void setModule(DatabaseModule module);

  public abstract DatabaseModule getModule();

  public abstract Object[] getReferents(Side side, Collection keys) throws SQLException, DatabaseComodificationException;

  /**
   *  Handles the newly fetched entities on the given side.
   */
  public abstract void handleFetchedEntities(Side side, Collection fetched) throws DatabaseComodificationException;

  /**
   *  Notifies the relation that all entities on the given side have been discarded.
   */
  public abstract void handleAllObjectsDiscarded(Side side);

  public abstract void addPair(Side side, Object key, Object related);

  public abstract void removePair(Side side, Object key, Object related);

  public abstract void removeAllPairs(Side side, Object key);

  public abstract void removeAll(Side side);

  // does the database need cascade on delete statement here?
  public abstract boolean requiresCascadeOnDelete(Side side);

  /** 
   *  Returns the database updates needed after a new relation has been formed.
   */
  public abstract Collection getNeededDatabaseUpdates();

  public abstract EntityContainer getContainer(Side side);

  public abstract RelationMetaData getMetaData();

  public abstract RelationHandler getHandler();

  public abstract void setHandler(RelationHandler handler);

  /**
   *  Tells whether the first update may be executed before the second one.
   */
  public abstract boolean canBeExecutedBefore(DatabaseUpdate first, DatabaseUpdate second);

}
