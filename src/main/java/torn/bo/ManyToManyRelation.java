/*
 * Keeps the in-memory link collections of a many-to-many relation in step across its two entity
 * containers, and turns the containers' pending changes into update operations on the relation's
 * table. handleFetchedEntities applies unsaved changes from the opposite container to freshly
 * fetched entities, then checks that both sides list each other. addPair, removePair, removeAll
 * and removeAllPairs copy a change made on one side into the cached entities of the other.
 * getNeededDatabaseUpdates plans deletes followed by inserts, and canBeExecutedBefore orders them
 * against the containers' own updates. A side whose slot index is -1 has no collection slot, and
 * most methods then skip that side.
 */
package torn.bo;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import torn.bo.meta.RelationMetaData;
import torn.bo.util.KeyPair;

public class ManyToManyRelation extends AbstractRelation {

	// These special DatabaseUpdate types are used only within this class.

	private static final int CREATE = 1;

	private static final int MODIFY = 2;

	/**
	 * canBeExecutedBefore compares these type codes against the types of this relation's updates
	 * and of the containers' updates.
	 */
	private static final int DELETE = 3;

	/**
	 * A single handler instance passed to the superclass constructor of every ManyToManyRelation;
	 * the operations built below reach it through getHandler().
	 */
	private static final RelationHandler defaultHandler = new ManyToManyRelationHandler();

	/**
	 * Null when either side has no collection slot; fetched entities are then not checked for
	 * two-way consistency.
	 */
	private ReferentialIntegrityHandler integrityHandler;

	/**
	 * handleFetchedEntities and handleAllObjectsDiscarded call this lazily when isInitialized() is
	 * false, so the integrity handler is chosen before it is used.
	 */
	protected void initialize() {
		super.initialize();

		integrityHandler = (getSlotIndex(Side.LEFT) == -1 || getSlotIndex(Side.RIGHT) == -1) ?
			null/*do not track integrity*/ : new IntegrityHandler();
	}

	/**
	 * Deleting an entity on either side never cascades; getNeededDatabaseUpdates clears link rows
	 * by key for entities pending delete instead.
	 */
	public boolean requiresCascadeOnDelete(Side side) {
		return false;
	}

	/**
	 * Checks only two-way consistency: for each newly loaded entity, every cached entity on the
	 * other side that it lists must list it back. Nothing is kept between calls, so clear,
	 * addRelation and revokeRelation do nothing.
	 */
	private class IntegrityHandler extends ReferentialIntegrityHandler {

		public void handleNewObjects(Side side, Collection objects) {
			Side otherSide = side.other();
			int otherSlotIndex = getSlotIndex(otherSide);
			int sideSlotIndex = getSlotIndex(side);

			if (sideSlotIndex == -1 || otherSlotIndex == -1)
				return;

			// A snapshot of the opposite cache, taken once and scanned for each new entity, so the
			// work is new objects × cached others.
			Object[] others = getContainer(otherSide).getCacheContent().toArray();

			Iterator it = objects.iterator();
			while (it.hasNext()) {
				Entity entity = (Entity)it.next();
				EntityCollection slot = entity.getCollection(sideSlotIndex);

				Object ownKey = entity.getKey();

				for (int i=others.length-1; i>=0; --i) {
					Entity other = (Entity)others[i];
					// Only the others that this entity lists are checked, in the direction from
					// the new entity to the cached one.
					if (!slot.containsByKey(other.getKey()))
						continue;
					EntityCollection otherSlot = other.getCollection(otherSlotIndex);
					if (!otherSlot.containsByKey(ownKey))
						throw new ReferentialIntegrityException();
				}
			}
		}

		public void clear() {
			// Nothing is tracked.
		}

		public void addRelation(Object referrer, Object referent) {
			// Nothing is tracked.
		}

		public void revokeRelation(Object referrer, Object referent) {
			// Nothing is tracked.
		}
	}

	public ManyToManyRelation(RelationMetaData meta) {
		super(meta, defaultHandler);
	}

	/**
	 * This method iterates through the collection of fetched objects and
	 * adds or removes keys from the ones stored.
	 */
	private void adjustFetchedObjects(Side side, Collection fetched) {

		// Copied to an array so that each loop below can scan the fetched entities by index.
		Entity[] fetchedArray = (Entity[])fetched.toArray(new Entity[fetched.size()]);

		// The fetched rows reflect the database, so the unsaved creates, saves and deletes of the
		// opposite container must be replayed onto them.
		UpdateInformation ui = getContainer(side.other()).getUpdateInformation();
		EntityContainer sideContainer = getContainer(side);
		EntityContainer otherContainer = getContainer(side.other());
		int sideSlotIndex = getSlotIndex(side);
		int otherSlotIndex = getSlotIndex(side.other());

		// When the whole other side is pending delete, every fetched entity loses all of its links
		// on this side.
		if (ui.areAllEntitiesPendingDelete()) {
			for (int i=fetchedArray.length-1; i>=0; --i)
				fetchedArray[i].getCollection(sideSlotIndex).impl_clear();
		}

		/*
			Should exit with no-op quickly if we do not have any objects
			pending delete: we would only eliminate keys.
		 */

		Iterator it = ui.getEntitiesPendingDelete().iterator();
		// Example: if other-side entity B is pending delete and fetched entity A lists B, B's key
		// is removed from A's collection.
		while (it.hasNext()) {
			Entity pendingDelete = (Entity)it.next();

			for (int i=fetchedArray.length-1; i>=0; --i) {
				Entity entity = fetchedArray[i];
				if (entity.getCollection(sideSlotIndex).contains(pendingDelete))
					entity.getCollection(sideSlotIndex).impl_removeByKey(pendingDelete.getKey());
			}
		}

		/*
			If we do not have an inverse side we should only handle deletes.
		 */

		if (otherSlotIndex == -1)
			return;

		// A created other-side entity records its links only in its own collection. Each link is
		// mirrored into the fetched entity unless it is already there, which avoids duplicate
		// keys.
		it = ui.getEntitiesPendingCreate().iterator();
		while (it.hasNext()) {
			Entity pendingCreate = (Entity)it.next();

			for (int i=fetchedArray.length-1; i>=0; --i) {
				Entity entity = fetchedArray[i];
				if (pendingCreate.getCollection(otherSlotIndex).contains(entity)) {
					if (!entity.getCollection(sideSlotIndex).contains(pendingCreate))
						entity.getCollection(sideSlotIndex).impl_addByKey(pendingCreate.getKey());
				}
			}
		}

		// The collection of a saved other-side entity decides both ways. If saved B lists A but
		// not C, fetched A gains B's key and fetched C loses it.
		it = ui.getEntitiesPendingSave().iterator();
		while (it.hasNext()) {
			Entity pendingSave = (Entity)it.next();

			for (int i=fetchedArray.length-1; i>=0; --i) {
				Entity entity = fetchedArray[i];
				if (pendingSave.getCollection(otherSlotIndex).contains(entity)) {
					/*
						Add new pairs
					 */
					if (!entity.getCollection(sideSlotIndex).contains(pendingSave))
						entity.getCollection(sideSlotIndex).impl_addByKey(pendingSave.getKey());
				} else {
					/*
						Remove relations that have been changed
					 */
					if (entity.getCollection(sideSlotIndex).contains(pendingSave))
						entity.getCollection(sideSlotIndex).impl_removeByKey(pendingSave.getKey());
				}
			}
		}
	}

	/**
	 * Fetched entities are adjusted first, and only when the other container is dirty. The
	 * consistency check runs afterwards, so it sees the adjusted collections. A failed check is
	 * rethrown as DatabaseComodificationException.
	 */
	public void handleFetchedEntities(Side side, Collection objects)
			throws DatabaseComodificationException {

		if (side == null || objects == null)
			throw new IllegalArgumentException();

		if (!isInitialized())
			initialize();

		if (getSlotIndex(side) != -1) {
			EntityContainer container = getContainer(side.other());

			if (container.isDirty())
				adjustFetchedObjects(side, objects);
		}

		try {
			if (integrityHandler != null)
				integrityHandler.handleNewObjects(side, objects);
		} catch (ReferentialIntegrityException e) {
			throw new DatabaseComodificationException();
		}
	}

	/**
	 * Apart from initialization this has no effect, because the assigned integrity handler's clear
	 * does nothing.
	 */
	public void handleAllObjectsDiscarded(Side side) {
		if (!isInitialized())
			initialize();

		if (integrityHandler != null)
			integrityHandler.clear();
	}


	/**
	 * Empties the inverse collection of every cached entity on the other side, changing memory
	 * only. It returns at once when the other side has no slot.
	 */
	public void removeAll(Side side) {
		Side oside = side.other();
		EntityContainer othercontainer = getContainer(oside);
		int inverse = getSlotIndex(oside);

		if (inverse == -1)
			return;

		Iterator it = othercontainer.getCacheContent().iterator();
		while (it.hasNext()) {
			Entity other = (Entity)it.next();
			EntityCollection collection = other.getCollection(inverse);
			if (!collection.isEmpty())
				collection.impl_clear();
		}
	}

	/**
	 * Removes the key from every cached other-side entity that holds it; entities that are not
	 * cached are left alone.
	 */
	public void removeAllPairs(Side side, Object key) {
		if (side == null || key == null)
			throw new IllegalArgumentException();

		Side oside = side.other();
		EntityContainer othercontainer = getContainer(oside);
		int inverse = getSlotIndex(oside);

		if (inverse == -1)
			return;

		Iterator it = othercontainer.getCacheContent().iterator();

		while (it.hasNext()) {
			Entity other = (Entity)it.next();
			EntityCollection collection = other.getCollection(inverse);
			if (collection.containsByKey(key))
				collection.impl_removeByKey(key);
		}
	}

	/**
	 * Adds sideKey to the cached other-side entity otherKey. It does nothing if that entity is not
	 * cached or the other side has no slot. removePair below mirrors this for removal.
	 */
	public void addPair(Side side, Object sideKey, Object otherKey) {
		if (side == null || sideKey == null || otherKey == null)
			throw new IllegalArgumentException();

		Side oside = side.other();
		EntityContainer othercontainer = getContainer(oside);
		int inverse = getSlotIndex(oside);

		if (inverse == -1)
			return;

		Entity other = othercontainer.getCachedByKey(otherKey);

		if (other == null)
			return;

		other.getCollection(inverse).impl_addByKey(sideKey);
	}

	public void removePair(Side side, Object sideKey, Object otherKey) {
		if (side == null || sideKey == null || otherKey == null)
			throw new IllegalArgumentException();

		Side oside = side.other();
		EntityContainer othercontainer = getContainer(oside);
		int inverse = getSlotIndex(oside);

		if (inverse == -1)
			return;

		Entity other = othercontainer.getCachedByKey(otherKey);

		if (other == null)
			return;

		other.getCollection(inverse).impl_removeByKey(sideKey);
	}

	/**
	 * Each pair is ordered (left key, right key) whatever side the entity is on. For example, left
	 * L1 listing R1 and right R1 listing L1 both give (L1, R1). The list is created lazily, so
	 * null is returned when nothing is collected.
	 */
	private Collection collectPairs(Collection pairs, Side side, Entity entity) {
		int sideSlotIndex = getSlotIndex(side);

		if (sideSlotIndex == -1)
			return pairs;

		EntityCollection slot = entity.getCollection(sideSlotIndex);
		Object ownKey = entity.getKey();

		for (int i=slot.size()-1; i>=0; --i) {
			KeyPair keyPair = (side == Side.LEFT) ?
				new KeyPair(ownKey, slot.getKey(i)):
				new KeyPair(slot.getKey(i), ownKey);

			// contains() skips pairs already collected; this linear check makes collecting
			// quadratic in the number of pairs.
			if (pairs == null)
				pairs = new LinkedList();

			if (!pairs.contains(keyPair))
				pairs.add(keyPair);
		}

		return pairs;
	}

	private Collection collectPairs(Collection pairs, Side side, Collection entities) {
		if (getSlotIndex(side) == -1)
			return pairs;

		if (entities.isEmpty())
			return pairs;

		Iterator it = entities.iterator();
		while (it.hasNext())
			pairs = collectPairs(pairs, side, (Entity)it.next());

		return pairs;
	}

	/**
	 * Gathers the distinct keys of the entities, creating the list lazily. The incoming value,
	 * possibly null, is returned when entities is empty.
	 */
	private Collection collectKeys(Collection keys, Collection entities) {
		if (entities.isEmpty())
			return keys;

		Iterator it = entities.iterator();
		while (it.hasNext()) {
			Object key = ((Entity)it.next()).getKey();

			if (keys == null)
				keys = new LinkedList();

			if (!keys.contains(key))
				keys.add(key);
		}

		return keys;
	}

	/**
	 * Returns null, not an empty list, when neither container is dirty. Otherwise the list holds
	 * the delete operations first and the single insert last.
	 */
	public Collection getNeededDatabaseUpdates() {
		EntityContainer leftC = getContainer(Side.LEFT);
		EntityContainer rightC = getContainer(Side.RIGHT);

		int leftSlotIndex = getSlotIndex(Side.LEFT);
		int rightSlotIndex = getSlotIndex(Side.RIGHT);

		UpdateInformation leftU = leftC.getUpdateInformation();
		UpdateInformation rightU = rightC.getUpdateInformation();

		if (!leftC.isDirty() && !rightC.isDirty())
			return null;

		Collection updates = new LinkedList();
		Collection pairs = null;
		Collection leftKeys = null;
		Collection rightKeys = null;

		// If either side is entirely pending delete, one clear-all removes every link row, so only
		// the pairs of newly created entities are reinserted. Otherwise the rows of each deleted
		// or saved entity are cleared by key, and the current pairs of saved and created entities
		// are inserted again.
		if (leftU.areAllEntitiesPendingDelete() || rightU.areAllEntitiesPendingDelete()) {
			updates.add(create_deleteAllOperation());

			pairs = collectPairs(pairs, Side.LEFT, leftU.getEntitiesPendingCreate());
			pairs = collectPairs(pairs, Side.RIGHT, rightU.getEntitiesPendingCreate());
		} else {
			leftKeys = collectKeys(leftKeys, leftU.getEntitiesPendingDelete());
			rightKeys = collectKeys(rightKeys, rightU.getEntitiesPendingDelete());

			leftKeys = collectKeys(leftKeys, leftU.getEntitiesPendingSave());
			rightKeys = collectKeys(rightKeys, rightU.getEntitiesPendingSave());

			/*
				From this moment forward we can not use the pending save status
				for programatically update the database. We have to use the
				lists with all pairs collected at this point.
			 */

			pairs = collectPairs(pairs, Side.LEFT, leftU.getEntitiesPendingSave());
			pairs = collectPairs(pairs, Side.RIGHT, rightU.getEntitiesPendingSave());

			pairs = collectPairs(pairs, Side.LEFT, leftU.getEntitiesPendingCreate());
			pairs = collectPairs(pairs, Side.RIGHT, rightU.getEntitiesPendingCreate());
		}

		if (leftKeys != null && !leftKeys.isEmpty() && !leftU.areAllEntitiesPendingDelete())
			updates.add(create_clearAllRelationsOperation(Side.LEFT, leftKeys));

		if (rightKeys != null && !rightKeys.isEmpty() && !rightU.areAllEntitiesPendingDelete())
			updates.add(create_clearAllRelationsOperation(Side.RIGHT, rightKeys));

		// One CREATE update inserts every pair, and it is passed Side.LEFT because each pair holds
		// the left key first.
		if (pairs != null && !pairs.isEmpty())
			updates.add(create_addPairsOperation(pairs));

		return updates;
	}

	private DatabaseUpdate create_addPairsOperation(final Collection createdPairs) {
		return new AbstractDatabaseUpdate(this, CREATE) {
			public boolean canBeExecutedBefore(DatabaseUpdate successor) {
				return ManyToManyRelation.this.canBeExecutedBefore(this, successor);
			}
			public Object run(ConnectionContext con) throws SQLException {
				ManyToManyRelation.this.getHandler().addAll(con, ManyToManyRelation.this.getMetaData(),
				Side.LEFT, createdPairs);
				return null;
			}
		};
	}

	/**
	 * One key goes through clearRelation and several go through clearAllRelations; the caller adds
	 * this update only for a non-empty key list.
	 */
	private DatabaseUpdate create_clearAllRelationsOperation(final Side side, final Collection keys) {
		return new AbstractDatabaseUpdate(this, DELETE) {
			public boolean canBeExecutedBefore(DatabaseUpdate successor) {
				return ManyToManyRelation.this.canBeExecutedBefore(this, successor);
			}
			public Object run(ConnectionContext con) throws SQLException {
				if (keys.size() == 1) {
					ManyToManyRelation.this.getHandler().clearRelation(con, ManyToManyRelation.this.getMetaData(),
						side, keys.iterator().next());
				} else {
					ManyToManyRelation.this.getHandler().clearAllRelations(
						con,
						ManyToManyRelation.this.getMetaData(), side, keys);
				}
				return null;
			}
		};
	}

	/**
	 * Removes every row of the relation through the handler's clearAll.
	 */
	private DatabaseUpdate create_deleteAllOperation() {
		return new AbstractDatabaseUpdate(this, DELETE) {
			public boolean canBeExecutedBefore(DatabaseUpdate successor) {
				return ManyToManyRelation.this.canBeExecutedBefore(this, successor);
			}
			public Object run(ConnectionContext con) throws SQLException {
				ManyToManyRelation.this.getHandler().clearAll(con, ManyToManyRelation.this.getMetaData());
				return null;
			}
		};
	}

	/**
	 * Returns false when update1 must not run ahead of update2. A container DELETE may not precede
	 * a relation DELETE or MODIFY. A relation CREATE or MODIFY may not precede a container CREATE.
	 * Among this relation's own updates, a non-DELETE may not precede a DELETE, so inserts come
	 * after clears. Every other combination returns true.
	 */
	public boolean canBeExecutedBefore(DatabaseUpdate update1, DatabaseUpdate update2) {

		// Rules applied here are to make sure this Relation's updates does not clash with the Container's.

		EntityContainer left = getContainer(Side.LEFT);
		EntityContainer right = getContainer(Side.RIGHT);

		if ((update1.getExecutor() == left || update1.getExecutor() == right)
				&& update2.getExecutor() == this) {
			// Assume update2 belongs to the relation ...

			int type1 = update1.getType();
			int type2 = update2.getType();

			if (type1 == DELETE && (type2 == DELETE || type2 == MODIFY))
				return false;

		} else if (update1.getExecutor() == this
				&& (update2.getExecutor() == left || update2.getExecutor() == right)) {
			// Assume update1 belongs to the relation ...

			int type1 = update1.getType();
			int type2 = update2.getType();

			if ((type1 == CREATE || type1 == MODIFY) && type2 == CREATE)
				return false;

		} else if (update1.getExecutor() == this
				&& update2.getExecutor() == this) {

			int type1 = update1.getType();
			int type2 = update2.getType();

			if (type1 != DELETE && type2 == DELETE)
				return false;
		}

		return true;
	}

	/**
	 * Returns the shared empty key array for any side and referrers.
	 */
	public Object[] getReferents(Side side, Collection referrers) {
		// Must be implemented as part of the API.
		return Helper.emptyKeyList;
	}

}
