package torn.bo;

import java.util.Collection;

abstract class ReferentialIntegrityHandler {

  // when fetched (or newly created) a new entity into a certain container
  public abstract void handleNewObjects(Side side, Collection keys);

  public abstract void addRelation(Object left, Object right);
	
  public abstract void revokeRelation(Object left, Object right);

  public abstract void clear();
}
