/*
 * Keeps the cached entities of a one-to-many master-detail relation consistent with unsaved edits,
 * and turns those edits into ordered database operations. Each master holds a collection of detail
 * keys in masterSlot, and each detail holds a reference to its master in detailSlot; either slot
 * may be absent (-1). Fetched entities pass through handleFetchedEntities, which patches them
 * against the other container's pending creates, saves and deletes, then feeds the inner integrity
 * handler a map from detail key to master key. The pair-editing methods keep both slots and that
 * map in step, getNeededDatabaseUpdates builds operations, and canBeExecutedBefore orders them
 * against container operations.
 */
package torn.bo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import torn.bo.meta.RelationMetaData;
import torn.bo.util.BOUtils;
import torn.bo.util.KeyPairConsumer;
import torn.util.CollectionUtils;

public class MasterDetailRelation extends AbstractRelation {

	/**
	 * Operation type codes given to AbstractDatabaseUpdate and compared in canBeExecutedBefore;
	 * CREATE is only compared here, never assigned to an operation this class builds.
	 */
	private static final int CREATE = 1;
	private static final int MODIFY = 2;
	private static final int DELETE = 3;

	/**
	 * The master is the left side of the relation and the detail the right side.
	 */
	public static final Side MASTER = Side.LEFT;
	public static final Side DETAIL = Side.RIGHT;

	/**
	 * One handler instance serves every relation of this class and performs the SQL for fetching,
	 * saving, creating and clearing relation rows.
	 */
	private static final RelationHandler defaultHandler =
		new MasterDetailRelationHandler ();

	/**
	 * Set by initialize: detailSlot indexes each detail's reference to its master, masterSlot
	 * indexes each master's collection of detail keys; -1 means that side has no such slot.
	 */
	private int detailSlot;
	private int masterSlot;

	private EntityContainer detailContainer;
	private EntityContainer masterContainer;

	/**
	 * Non-null only when both slots exist, since the detail-to-master map needs both sides to
	 * check a pair.
	 */
	private ReferentialIntegrityHandler integrityHandler;

	/**
	 * Deleting a master must cascade to its details; deleting a detail leaves its master intact.
	 */
	public boolean
	requiresCascadeOnDelete (Side side)
	{
		if (side == null) throw new IllegalArgumentException ();

		return side == MASTER;
	}

	public MasterDetailRelation (RelationMetaData metaData)
	{
		super (metaData, defaultHandler);

		// only master-detail relation metadata is accepted
		if (metaData.getType () != RelationMetaData.MASTER_DETAIL)
			throw new IllegalArgumentException ();
	}

	/**
	 * Caches slots and containers; most public methods call this first when the relation is not
	 * yet initialized, because every other method reads these fields.
	 */
	protected void
	initialize ()
	{
		super.initialize ();

		detailSlot = getSlotIndex (DETAIL);
		masterSlot = getSlotIndex (MASTER);

		detailContainer = getContainer (DETAIL);
		masterContainer = getContainer (MASTER);
		
		integrityHandler = (detailSlot != -1 && masterSlot != -1) ? new IntegrityHandler () : null;
	}

	/**
	 * Rewrites each fetched detail's master reference so it reflects the master container's
	 * unsaved state instead of the database row: clears all if every master is pending delete,
	 * drops references to deleted masters, then applies created and saved masters' detail lists.
	 */
	private void
	adjustFetchedDetailObjects (Collection entities)
	{
		Entity[] fetched_entities	= (Entity[]) entities.toArray (new Entity [entities.size ()]);
		UpdateInformation updateInfo= masterContainer.getUpdateInformation ();


		// With the whole master side pending delete, no fetched detail may keep a master.
		if (updateInfo.areAllEntitiesPendingDelete ()) {

			for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

				Entity fetched_entity = fetched_entities [i];

				fetched_entity.getRef (detailSlot).impl_setKey (null);
			}
		}

		Iterator deleted_entities = updateInfo.getEntitiesPendingDelete ().iterator ();

		while (deleted_entities.hasNext ()) {

			Entity deleted_entity = (Entity) deleted_entities.next ();

			for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

				Entity fetched_entity = fetched_entities [i];

				if (fetched_entity.getRef (detailSlot).is (deleted_entity)) {

					fetched_entity.getRef (detailSlot).impl_setKey (null);
				}
			}
		}

		// Created and saved masters are read through their detail collections, which exist only
		// when masterSlot does.
		if (masterSlot != -1) {

			Iterator created_entities = updateInfo.getEntitiesPendingCreate ().iterator ();

			while (created_entities.hasNext ()) {

				Entity created_entity = (Entity) created_entities.next ();

				for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

					Entity fetched_entity = fetched_entities [i];

					if (created_entity.getCollection (masterSlot).contains (fetched_entity)) {

						// Only an empty reference is filled; a detail already pointing elsewhere
						// keeps its master.
						if (fetched_entity.getRef (detailSlot).isNull ()) {

							fetched_entity.getRef (detailSlot).impl_setKey (created_entity.getKey ());
						}
					}
				}
			}

			Iterator saved_entities = updateInfo.getEntitiesPendingSave ().iterator ();

			while (saved_entities.hasNext ()) {

				Entity saved_entity = (Entity) saved_entities.next ();

				for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

					Entity fetched_entity = fetched_entities [i];

					// A saved master's list decides: if it lists the detail, the detail gets it as
					// master when it has none; if not, but the detail points to it, the reference
					// is cleared. Example: fetched D1 points to M1, saved M1 no longer lists D1,
					// so D1's reference becomes null.
					if (saved_entity.getCollection (masterSlot).contains (fetched_entity)) {

						if (fetched_entity.getRef (detailSlot).isNull ())
							fetched_entity.getRef (detailSlot).impl_setKey (saved_entity.getKey ());
					}
					else if (fetched_entity.getRef (detailSlot).is (saved_entity)) {

						fetched_entity.getRef (detailSlot).impl_setKey (null);
					}
				}
			}
		}
	}

	/**
	 * Mirror of the detail case: edits each fetched master's detail collection to reflect the
	 * detail container's unsaved changes. masterSlot is valid here because handleFetchedEntities
	 * calls this only when the master side has a slot.
	 */
	private void
	adjustFetchedMasterObjects (Collection entities)
	{
		Entity[] fetched_entities	= (Entity[]) entities.toArray (new Entity [entities.size ()]);
		UpdateInformation updateInfo= detailContainer.getUpdateInformation ();

		if (updateInfo.areAllEntitiesPendingDelete ()) {

			for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

				Entity fetched_entity = fetched_entities [i];

				// Every detail is pending delete, so every fetched master's list is emptied.
				fetched_entity.getCollection (masterSlot).impl_clear ();
			}
		}

		Iterator deleted_entities = updateInfo.getEntitiesPendingDelete ().iterator ();

		while (deleted_entities.hasNext ()) {

			Entity deleted_entity = (Entity) deleted_entities.next ();

			for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

				Entity fetched_entity = fetched_entities [i];

				if (fetched_entity.getCollection (masterSlot).contains (deleted_entity))
					fetched_entity.getCollection (masterSlot).impl_removeByKey (deleted_entity.getKey ());
			}
		}

		// Created and saved details are matched by their master reference, which exists only when
		// detailSlot does.
		if (detailSlot != -1) {

			Iterator created_entities = updateInfo.getEntitiesPendingCreate ().iterator ();

			while (created_entities.hasNext ()) {

				Entity created_entity = (Entity) created_entities.next ();

				for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

					Entity fetched_entity = fetched_entities [i];

					// Example: new detail D3 references fetched master M1; M1 does not list D3
					// yet, so D3's key is added once, and the contains check keeps it from being
					// added twice.
					if (! created_entity.getRef (detailSlot).is (fetched_entity))
						continue;

					if (! fetched_entity.getCollection (masterSlot).contains (created_entity))
						fetched_entity.getCollection (masterSlot).impl_addByKey (created_entity.getKey ());
				}
			}

			Iterator saved_entities = updateInfo.getEntitiesPendingSave ().iterator ();

			while (saved_entities.hasNext ()) {

				Entity saved_entity = (Entity) saved_entities.next ();

				for (int i = fetched_entities.length - 1; i >= 0 ; i--) {

					Entity fetched_entity = fetched_entities [i];

					// A saved detail joins the list of the master it now references and leaves any
					// other fetched master's list. Example: D1 moved from M1 to M2 in memory;
					// fetched M1 drops D1, fetched M2 gains it.
					if (saved_entity.getRef (detailSlot).is (fetched_entity)) {

						if (! fetched_entity.getCollection (masterSlot).contains (saved_entity)) {

							fetched_entity.getCollection (masterSlot).impl_addByKey (saved_entity.getKey ());
						}
					}
					else {
					
						if (fetched_entity.getCollection (masterSlot).contains (saved_entity)) {
	
							fetched_entity.getCollection (masterSlot).impl_removeByKey (saved_entity.getKey ());
						}
					}
				}
			}
		}
	}

	/**
	 * Patches fetched entities only when this side has a slot and the other side's container holds
	 * unsaved changes, then records their pairs. ReferentialIntegrityException is unchecked here
	 * and is rethrown as DatabaseComodificationException, reporting that fetched data contradicts
	 * the cache.
	 */
	public void
	handleFetchedEntities (Side side, Collection entities)
		throws DatabaseComodificationException
	{
		if (side == null || entities == null) throw new IllegalArgumentException ();

		if (! isInitialized ())
			initialize ();

		try {
			
			if (getSlotIndex (side) != -1) {
				
				EntityContainer other_container = getContainer (side.other ());
				
				if (other_container.isDirty ()) {

					if (side == DETAIL)
						adjustFetchedDetailObjects (entities);
					else
						adjustFetchedMasterObjects (entities);
				}
			}

			if (integrityHandler != null)
				integrityHandler.handleNewObjects (side, entities);
		}
		catch (ReferentialIntegrityException ex) {
		
			throw new DatabaseComodificationException ();
		}
	}

	public void
	handleAllObjectsDiscarded (Side side)
	{
		if (! isInitialized ()) initialize ();
		
		// nothing to do
	}

	/**
	 * Drops every pair and clears the integrity map first. For MASTER, each cached detail loses
	 * its master reference; for DETAIL, each cached master with a non-empty list is emptied
	 * through clear and flagged dirty in its container.
	 */
	public void
	removeAll (Side side)
	{
		if (! isInitialized ()) initialize ();
		
		if (integrityHandler != null)
			integrityHandler.clear ();
		
		if (side == MASTER) {

			if (detailSlot == -1) return;

			Iterator i = detailContainer.getCacheContent ().iterator ();

			while (i.hasNext ()) {

				Entity entity = (Entity) i.next ();
				EntityRef master_ref = entity.getRef (detailSlot);

				if (! master_ref.isNull ()) {

					master_ref.getKey ();
					
					master_ref.impl_setKey (null);
				}
			}
		}
		else {

			if (masterSlot == -1) return;
			
			Iterator i = masterContainer.getCacheContent ().iterator ();

			while (i.hasNext ()) {

				Entity entity = (Entity) i.next ();
				EntityCollection detail = entity.getCollection (masterSlot);

				if (! detail.isEmpty ()) {
				
					detail.clear ();
				
					masterContainer.notify_objectIsDirty (entity);
				}
			}
		}
	}

	/**
	 * For MASTER, key is a master key: every cached detail pointing to it is unlinked and the pair
	 * revoked. For DETAIL, key is a detail key removed from every cached master list holding it.
	 */
	public void
	removeAllPairs (Side side, Object key)
	{
		if (side == null || key == null) throw new IllegalArgumentException ();

		if (! isInitialized ()) initialize ();
		
		if (side == MASTER) {

			if (detailSlot == -1) return;

			Iterator i = detailContainer.getCacheContent ().iterator ();

			while (i.hasNext ()) {

				Entity entity = (Entity) i.next ();
				
				if (key.equals (entity.getRef (detailSlot).getKey ())) {

					if (integrityHandler != null)
						integrityHandler.revokeRelation (key, entity.getKey ());
					
					entity.getRef (detailSlot).impl_setKey (null);
				}
			}
		}
		else {

			if (masterSlot == -1) return;

			Iterator i = masterContainer.getCacheContent ().iterator ();

			while (i.hasNext ()) {

				Entity entity = (Entity) i.next ();
				EntityCollection collection = entity.getCollection (masterSlot);

				if (collection.containsByKey (key)) {
					
					if (integrityHandler != null)
						integrityHandler.revokeRelation (entity.getKey (), key);

					collection.impl_removeByKey (key);
				}
			}
		}
	}

	/**
	 * With side MASTER, leftKey is the master key and rightKey the detail key; with DETAIL the
	 * roles swap, since rightKey is then looked up among masters. The map is updated before the
	 * slot and cache checks, so the pair is tracked even when no cached entity needs patching.
	 */
	public void
	addPair (Side side, Object leftKey, Object rightKey)
	{
		if (side == null || leftKey == null || rightKey == null) throw new IllegalArgumentException ();

		if (! isInitialized ()) initialize ();

		if (side == MASTER) {
			
			if (integrityHandler != null)
				integrityHandler.addRelation (leftKey, rightKey);
			
			if (detailSlot == -1) return;

			Entity entity = detailContainer.getCachedByKey (rightKey);

			if (entity == null) return;
			// A detail already linked to a master cannot take a second one.
			if (entity.getRef (detailSlot).getKey () != null)
				throw new ReferentialIntegrityException ();

			entity.getRef (detailSlot).impl_setKey (leftKey);
		}
		else {

			if (integrityHandler != null)
				integrityHandler.addRelation (rightKey, leftKey);
			
			if (masterSlot == -1) return;

			Entity entity = masterContainer.getCachedByKey (rightKey);

			if (entity == null) return;
			if (entity.getCollection (masterSlot).containsByKey (leftKey))
				throw new ReferentialIntegrityException ();

			entity.getCollection (masterSlot).impl_addByKey (leftKey);
		}
	}

	/**
	 * Inverse of addPair with the same key roles; throws when the cached detail has no master or
	 * the cached master does not list the detail, and does nothing when the entity is not cached.
	 */
	public void
	removePair (Side side, Object leftKey, Object rightKey)
	{
		if (side == null || leftKey == null || rightKey == null) throw new IllegalArgumentException ();

		if (! isInitialized ()) initialize ();

		if (side == MASTER) {
			
			if (integrityHandler != null)
				integrityHandler.revokeRelation (leftKey, rightKey);
			
			if (detailSlot == -1) return;

			Entity entity = detailContainer.getCachedByKey (rightKey);

			if (entity == null) return;
			if (entity.getRef (detailSlot).getKey () == null)
				throw new ReferentialIntegrityException ();

			entity.getRef (detailSlot).impl_setKey (null);
		}
		else {

			if (integrityHandler != null)
				integrityHandler.revokeRelation (rightKey, leftKey);
			
			int master_slot = getSlotIndex (MASTER);

			if (master_slot == -1) return;

			Entity entity = getContainer (MASTER).getCachedByKey (rightKey);

			if (entity == null) return;
			if (! entity.getCollection (master_slot).containsByKey (leftKey))
				throw new ReferentialIntegrityException ();

			entity.getCollection (master_slot).impl_removeByKey (leftKey);
		}
	}

	/**
	 * Null-tolerant equality, needed because a detail's master key may be null.
	 */
	private boolean
	eq (Object o1, Object o2)
	{
		return o1 == null ? o2 == null : o1.equals (o2);
	}

	/**
	 * Checks a (master key, detail key) pair read from the database against the cache. Returns
	 * true when no cached entity contradicts it, false when a contradicting entity is DIRTY so its
	 * local edit wins, and throws when a clean cached entity disagrees. Example: database links M1
	 * to D1, cached D1 points to M2; dirty D1 gives false, clean D1 throws.
	 */
	private boolean
	checkReference (Object leftKey, Object rightKey)
		throws DatabaseComodificationException
	{
		if (masterSlot != -1) {

			Entity master = masterContainer.getCachedByKey (leftKey);

			if (master != null && ! master.getCollection (masterSlot).containsByKey (rightKey)) {
			
				if (master.getState () == Entity.DIRTY)
					return false;

				throw new DatabaseComodificationException ();
			}
		}

		if (detailSlot != -1) {

			Entity detail = detailContainer.getCachedByKey (rightKey);

			if (detail != null && ! eq (leftKey, detail.getRef (detailSlot).getKey ())) {
			
				if (detail.getState () == Entity.DIRTY)
					return false;
				
				throw new DatabaseComodificationException ();
			}
		}

		return true;
	}

	/**
	 * Only masters have referents, so a DETAIL request yields the shared empty list. Detail keys
	 * of pairs accepted by checkReference are collected; pairs rejected for a dirty entity are
	 * skipped.
	 */
	public Object[]
	getReferents (Side side, Collection leftObjects)
		throws SQLException, DatabaseComodificationException
	{
		if (side == null) throw new IllegalArgumentException ();

		if (side == DETAIL)
			return Helper.emptyEntityList;

		// 10 per master is only an initial capacity; the list grows as needed.
		final ArrayList referents = new ArrayList (10 * leftObjects.size ());
		// A one-element array lets the anonymous consumer record a failure, because consume cannot
		// throw the checked exception; it is rethrown once the whole fetch has finished.
		final boolean [] error = new boolean [] {false};

		getHandler ().fetchRelatedObjects (

			getModule ().getConnectionContext (),
			getMetaData (),
			
			MASTER,
			leftObjects,
			
			new KeyPairConsumer () {
			
				public void
				consume (Object key1, Object key2)
				{
					try {
					
						if (checkReference (key1, key2))
							referents.add (key2);
					}
					catch (DatabaseComodificationException ex) {
					
						error [0] = true;
					}
				}
			}
		);

		if (error [0])
			throw new DatabaseComodificationException ();
		
		return referents.toArray ();
	}

	/**
	 * Returns null when neither container is dirty or every detail is pending delete. If every
	 * master is pending delete, one clear-all is queued; otherwise relations of deeply deleted
	 * masters are cleared and each saved master's list is rewritten when its slot is writable. New
	 * masters then get their relations created.
	 */
	public Collection
	getNeededDatabaseUpdates ()
	{
		if (! isInitialized ()) initialize ();

		UpdateInformation left_info = masterContainer.getUpdateInformation ();
		UpdateInformation right_info = detailContainer.getUpdateInformation ();

		if (! masterContainer.isDirty () && ! detailContainer.isDirty ()) return null;
		if (right_info.areAllEntitiesPendingDelete ()) return null;

		Collection result = new LinkedList ();

		if (left_info.areAllEntitiesPendingDelete ()) {

			if (! right_info.areAllEntitiesPendingDelete ())
				result.add (create_deleteAllOperation ());
		}
		else {

			Collection pending_delete = left_info.getEntitiesPendingDelete ();

			if (! pending_delete.isEmpty ()) {

				Collection deep_deleted = new ArrayList (pending_delete);

				for (Iterator i = deep_deleted.iterator (); i.hasNext ();) {

					Entity entity = (Entity) i.next ();

					// Masters deleted in any mode other than DEEP are left out of the clear
					// operation.
					if (left_info.getDeletionMode (entity) != DeletionMode.DEEP)
						i.remove ();
				}

				if (! deep_deleted.isEmpty () && ! right_info.areAllEntitiesPendingDelete ()) {

					DatabaseUpdate op = create_clearRelationsOperation (deep_deleted);

					result.add (op);
				}
			}

			if (masterSlot != -1 && ! masterContainer.getMetaData ().isSlotReadOnly (masterSlot)) {

				Collection pending_save = left_info.getEntitiesPendingSave ();
	
				for (Iterator i = pending_save.iterator (); i.hasNext ();) {
	
					Entity entity = (Entity) i.next ();
	
					DatabaseUpdate op = create_saveRelationOperation (entity);
	
					result.add (op);
				}
			}
		}

		if (masterSlot != -1 && ! left_info.getEntitiesPendingCreate ().isEmpty ()) {

			Collection pending_create = left_info.getEntitiesPendingCreate ();
			Object[] rightPendingCreate = BOUtils.keysOf (right_info.getEntitiesPendingCreate ()).toArray ();

			entityLoop:

			for (Iterator i = pending_create.iterator (); i.hasNext ();) {

				Entity entity = (Entity) i.next ();
				EntityCollection detail = entity.getCollection (masterSlot);
				
				if (detail.isEmpty ())
					continue;

				// A new master is skipped when every key in its list is a new detail. Example: M
				// lists D1, D2 and both are pending create, so j reaches 0 and M is skipped; if D2
				// is not new, the loop breaks and M gets an operation.
				if (rightPendingCreate.length > 0) {

					for (int j = detail.size () - 1; j >= 0; j--) {
						
						if (! CollectionUtils.contains (rightPendingCreate, detail.getKey (j)))
							break;

						if (j == 0)
							continue entityLoop;
					}
				}

				DatabaseUpdate op = create_createRelationOperation (entity);

				result.add (op);
			}
		}

		return result;
	}

	/**
	 * Builds a MODIFY operation that, when run, reads the master's current detail keys, so edits
	 * made after building but before running are saved too.
	 */
	private DatabaseUpdate
	create_saveRelationOperation (final Entity entity)
	{
		return new AbstractDatabaseUpdate (this, MODIFY) {
	
			public boolean canBeExecutedBefore (DatabaseUpdate op)
			{
				return MasterDetailRelation.this.canBeExecutedBefore (this, op);
			}

			public Object
			run (ConnectionContext ctx) throws SQLException
			{
				int slot = getSlotIndex (MASTER);
	
				getHandler ().saveRelation (
					ctx,
					getMetaData (),
					MASTER,
					entity.getKey (),
					Arrays.asList (entity.getCollection (slot).getKeys ())
				);
				
				return null;
			}
		};
	}

	/**
	 * Same as the save operation but asks the handler to create the relation rows for a new
	 * master.
	 */
	private DatabaseUpdate
	create_createRelationOperation (final Entity entity)
	{
		return new AbstractDatabaseUpdate (this, MODIFY) {
	
			public boolean canBeExecutedBefore (DatabaseUpdate op)
			{
				return MasterDetailRelation.this.canBeExecutedBefore (this, op);
			}

			public Object
			run (ConnectionContext ctx) throws SQLException
			{
				int slot = getSlotIndex (MASTER);
	
				getHandler ().createRelation (
					ctx,
					getMetaData (),
					MASTER,
					entity.getKey (),
					Arrays.asList (entity.getCollection (slot).getKeys ())
				);
				
				return null;
			}
		};
	}

	/**
	 * One master clears through clearRelation; several go through clearAllRelations with their
	 * keys in one call.
	 */
	private DatabaseUpdate
	create_clearRelationsOperation (final Collection entities)
	{
		return new AbstractDatabaseUpdate (this, DELETE) {

			public boolean canBeExecutedBefore (DatabaseUpdate op)
			{
				return MasterDetailRelation.this.canBeExecutedBefore (this, op);
			}

			public Object
			run (ConnectionContext ctx) throws SQLException
			{
				if (entities.size () == 1) {
				
					Entity entity = (Entity) entities.iterator ().next ();

					getHandler ().clearRelation (
						ctx,
						getMetaData (),
						MASTER,
						entity.getKey ()
					);
				}
				else {
				
					getHandler ().clearAllRelations (
						ctx,
						getMetaData (),
						MASTER,
						BOUtils.keysOf (entities)
					);
				}
				
				return null;
			}
		};
	}

	/**
	 * Removes every relation row through the handler's clearAll.
	 */
	private DatabaseUpdate
	create_deleteAllOperation ()
	{
		return new AbstractDatabaseUpdate (this, DELETE) {

			public boolean canBeExecutedBefore (DatabaseUpdate op)
			{
				return MasterDetailRelation.this.canBeExecutedBefore (this, op);
			}

			public Object
			run (ConnectionContext ctx) throws SQLException
			{
				getHandler ().clearAll (
					ctx,
					getMetaData ()
				);
				
				return null;
			}
		};
	}

	/**
	 * Returns false when o1 must not run before o2. A master-container DELETE waits for
	 * detail-container or relation DELETE and MODIFY operations; a detail-container or relation
	 * CREATE or MODIFY waits for a master-container CREATE. Every other pair may run in either
	 * order.
	 */
	public boolean
	canBeExecutedBefore (DatabaseUpdate o1, DatabaseUpdate o2)
	{
		EntityContainer
			master_container = getContainer (MASTER),
			detail_container = getContainer (DETAIL);

		if (o1.getExecutor () == master_container && (o2.getExecutor () == detail_container || o2.getExecutor () == this)) {

			int
				o1_type = o1.getType (),
				o2_type = o2.getType ();

			if (o1_type == DELETE) {

				if (o2_type == DELETE || o2_type == MODIFY)
					return false;
			}
		}
		else if ((o1.getExecutor () == detail_container || o1.getExecutor () == this) && o2.getExecutor () == master_container) {

			int
				o1_type = o1.getType (),
				o2_type = o2.getType ();

			if (o1_type == MODIFY || o1_type == CREATE) {

				if (o2_type == CREATE)
					return false;
			}
		}

		return true;
	}

	/**
	 * referenceMap maps each known detail key to its master key; as a TreeMap it needs mutually
	 * comparable, non-null detail keys.
	 */
	private class IntegrityHandler extends ReferentialIntegrityHandler {
		
		final Map referenceMap = new TreeMap ();

		/**
		 * objectKey is a master key and discardEntityKey a detail key. An unknown pair is rejected
		 * when the entity on the opposite side of the fetch is cached; a known detail with a
		 * different master is rejected when either entity is cached, else remapped. Example: map
		 * holds D1 to M1, fetch reports D1 under M2; nothing cached makes the map hold D1 to M2.
		 */
		private void
		handleFetchedRelation (Side side, Object objectKey, Object discardEntityKey)
		{
			if (side == null) throw new IllegalArgumentException ();

			if (! isInitialized ())
				initialize ();
			
			Object keyFromTheMap = referenceMap.get (discardEntityKey);
			
			if (keyFromTheMap == null) {
				
				if (side == MASTER) {
					
					if (detailContainer.getCachedByKey (discardEntityKey) != null)
						throw new ReferentialIntegrityException ();
				}
				else {
					
					if (masterContainer.getCachedByKey (objectKey) != null)
						throw new ReferentialIntegrityException ();
				}
				
				referenceMap.put (discardEntityKey, objectKey);
			}
			else {
				
				if (! keyFromTheMap.equals (objectKey)) {
					
					if (detailContainer.getCachedByKey (discardEntityKey) != null)
						throw new ReferentialIntegrityException ();
					
					if (masterContainer.getCachedByKey (objectKey) != null)
						throw new ReferentialIntegrityException ();

					referenceMap.put (discardEntityKey, objectKey);
				}
			}
		}
		
		/**
		 * Masters report each listed detail key; details report their master key, and details
		 * without a master are skipped.
		 */
		public void
		handleNewObjects (Side side, Collection objects)
		{
			if (side == MASTER) {
	
				Iterator i = objects.iterator ();
				
				while (i.hasNext ()) {
					
					Entity entity = (Entity) i.next ();
					Object objectKey = entity.getKey ();
					EntityCollection detail = entity.getCollection (masterSlot);
					
					for (int j = detail.size () - 1; j >= 0; j--) {
						
						Object discardEntityKey = detail.getKey (j);
						
						handleFetchedRelation (MASTER, objectKey, discardEntityKey);
					}
				}
			}
			else {
			
				Iterator i = objects.iterator ();

				while (i.hasNext ()) {
					
					Entity entity = (Entity) i.next ();
					Object discardKey = entity.getKey ();
					Object objectKey = entity.getRef (detailSlot).getKey ();
					
					if (objectKey != null)
						handleFetchedRelation (DETAIL, objectKey, discardKey);
				}
			}
		}
		
		/**
		 * Overwrites any master recorded earlier for the same detail.
		 */
		public void
		addRelation (Object objectKey, Object discardKey)
		{
			referenceMap.put (discardKey, objectKey);
		}
		
		/**
		 * Removal is by detail key alone; objectKey is not compared.
		 */
		public void
		revokeRelation (Object objectKey, Object discardKey)
		{
			referenceMap.remove (discardKey);
		}
		
		public void
		clear ()
		{
			referenceMap.clear ();
		}
	}
}
