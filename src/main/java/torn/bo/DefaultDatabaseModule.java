/*
 * Keeps a registry of entity containers and relations by id, checks their cross-references, and
 * runs database operations through one shared connection context. A commit collects the pending
 * updates of every container and relation, orders them so each can run before all that follow it,
 * runs them in a single transaction, and then has the containers accept their changes. execute
 * serializes work on executionLock and goes through the query monitor when one is set. On a lost
 * connection it may rebuild the connection, either inline with one retry or on a background
 * thread, no more often than regenerateConnectionFrequency allows. Listeners are told about
 * changes in connection state. Cache operations first collect deferred routines from all
 * containers and only then run them.
 */
package torn.bo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import torn.bo.event.ConnectionStateEvent;
import torn.bo.event.ConnectionStateListener;
import torn.bo.log.Log;
import torn.bo.meta.SlotMetaData;
import torn.bo.monitor.QueryMonitor;
import torn.bo.util.BOUtils;
import torn.bo.util.DeferredRoutine;
import torn.util.ListenerList;

public class DefaultDatabaseModule extends DatabaseModule {
    
    /**
     * Created on the first addConnectionStateListener call; while it is null,
     * fireConnectionStateEvent does nothing.
     */
    private ListenerList listenerList;
    
    /**
     * Maps each container id to its container.
     */
    private final HashMap containers = new HashMap(53);
    /**
     * Maps each relation id to its relation.
     */
    private final HashMap relations = new HashMap(53);
    /**
     * Maps a container id to the relations that use it on either side. addRelation can create an
     * entry before that container is added.
     */
    private final HashMap containers_relations = new HashMap(53);
    
    /**
     * Shared default handler. setExceptionHandler(null) turns handling off, because
     * handleException checks for null.
     */
    private static final ExceptionHandler defaultExceptionHandler
	= new DefaultExceptionHandler();
    private       ExceptionHandler exceptionHandler = defaultExceptionHandler;
    private       ConnectionRegenerator connectionRegenerator;
    private final StandardConnectionContext context = new StandardConnectionContext(this);
    
    /**
     * Live read-only views of the map values, so containers and relations added later show up
     * without a new copy.
     */
    private Collection export_containers = Collections.unmodifiableCollection(containers.values());
    private Collection export_relations = Collections.unmodifiableCollection(relations.values());
    
    private QueryMonitor queryMonitor;
    
    /**
     * Time of the last regeneration attempt, read by canRegenerateConnection. Starting at 0 means
     * the first attempt is not throttled.
     */
    private volatile long lastRegenerateConnectionRequest = 0;
    /**
     * Minimum milliseconds between regeneration attempts. Example: an attempt at t=10000 and a
     * loss at t=13000 give 3000 < 5000, so no reconnect is tried and the original error is thrown.
     */
    private int regenerateConnectionFrequency = 5000;
    private boolean reconnectUsingSeparateThread = false;
    /**
     * Guards the connection context in execute, setConnection and setQueryTimeout, so the
     * connection is never swapped during an operation.
     */
    private final Object executionLock = new Object();
    /**
     * Non-null while a background reconnect runs. It blocks further attempts until the thread
     * clears it.
     */
    private volatile ReconnectThread reconnectThread;
    
    public DefaultDatabaseModule() {
    }
    
    // public ---------------------------------------------------------
    
    public void addContainer(EntityContainer container) {
	Object id = container.getId();
	// A duplicate id is rejected before any state changes.
	if(containers.containsKey(id)) {
	    throw new IllegalArgumentException
		("Module already contains container " + id);
	} else {
	    containers.put(id, container);
	    container.setModule(this);
	    // Keeps a list that earlier addRelation calls built for this id; otherwise adds an empty
	    // list so getRelationsForContainer accepts this id.
	    if(containers_relations.get(id) == null) {
		containers_relations.put(id, new LinkedList());
	    }
	}
    }
    
    /**
     * Throws instead of returning null for an unknown id.
     */
    public EntityContainer getContainer(Object containerId) {
	EntityContainer container = (EntityContainer)containers.get(containerId);
	if(container == null) {
	    throw new IllegalArgumentException("No such container exists : " + containerId);
	} else {
	    return container;
	}
    }
    
    private String nameOf(EntityContainer container) {
	return "container  \"" + container.getId() + "\"";
    }
    
    private String nameOf(Relation relation) {
	return "relation  \"" + relation.getId() + "\"";
    }
    
    private String nameOf(SlotMetaData slotMetaData) {
	return "slot \"" + slotMetaData.getId() + "\"";
    }
    
    /**
     * Runs three passes over the registry and throws on the first broken reference. Call it after
     * all containers and relations have been added.
     */
    public void checkConsistency() throws RuntimeException {
	for(Iterator i = relations.values().iterator(); i.hasNext();) {
	    Relation relation = (Relation)i.next();
	    // Pass one: both containers of each relation must be registered, and any slot ids it names
	    // must exist there as relation slots.
	    Object relation_left_container_id = relation.getMetaData().getContainerId(Side.LEFT);
	    Object relation_right_container_id = relation.getMetaData().getContainerId(Side.RIGHT);
	    Object relation_left_slot_id = relation.getMetaData().getSlotId(Side.LEFT);
	    Object relation_right_slot_id = relation.getMetaData().getSlotId(Side.RIGHT);
	    
	    EntityContainer relation_left_container =
		(EntityContainer)containers.get(relation_left_container_id);
	    EntityContainer relation_right_container =
		(EntityContainer)containers.get(relation_right_container_id);
	    
	    if(relation_left_container == null) {
		throw new RuntimeException
		    ("Missing container \"" + relation_left_container_id
		     + "\" referenced by " + nameOf(relation));
	    }
	    if(relation_right_container == null) {
		throw new RuntimeException
		    ("Missing container \"" + relation_right_container_id
		     + "\" referenced by " + nameOf(relation));
	    }
	    
	    if(relation_left_slot_id != null) {
		// The empty branch is the success case; only the else branch reports a missing slot.
		if(relation_left_container.getMetaData().hasSlot(relation_left_slot_id)) {
		} else {
		    throw new RuntimeException
			("Missing slot \"" + relation_left_slot_id
			 + "\" in " + nameOf(relation_left_container)
			 + " referenced by "
			 + nameOf(relation));
		}
	    }
	    
	    if(relation_right_slot_id != null) {
		if(relation_right_container.getMetaData().hasSlot(relation_right_slot_id)) {
		} else {
		    throw new RuntimeException
			("Missing slot \"" + relation_right_slot_id
			 + "\" in " + nameOf(relation_right_container)
			 + " referenced by "
			 + nameOf(relation));
		}
	    }
	    
	    // The slot metadata is looked up only after the slot is known to exist.
	    SlotMetaData relation_left_slot_meta
		= relation_left_slot_id == null ? null :
		relation_left_container.getMetaData().getSlotMetaData(relation_left_slot_id);
	    SlotMetaData relation_right_slot_meta
		= relation_right_slot_id == null ? null :
		relation_right_container.getMetaData().getSlotMetaData(relation_right_slot_id);
	    
	    if(relation_left_slot_meta != null) {
		if(!relation_left_slot_meta.isRelationSlot()) {
		    throw new RuntimeException
			(nameOf(relation_left_slot_meta)
			 + " in " + nameOf(relation_left_container)
			 + " referenced by " + nameOf(relation)
			 + " is not a reference slot as excpected");
		}
	    }
	    if(relation_right_slot_meta != null) {
		if(!relation_right_slot_meta.isRelationSlot()) {
		    throw new RuntimeException
			(nameOf(relation_right_slot_meta)
			 + " in " + nameOf(relation_right_container)
			 + " referenced by " + nameOf(relation)
			 + " is not a reference slot as excpected");
		}
	    }
	}
	
	// Pass two: each relation slot of each container must name a registered relation whose
	// container on that slot's side is this container.
	for(Iterator i = containers.values().iterator(); i.hasNext();) {
	    EntityContainer container = (EntityContainer)i.next();
	    int slotCount = container.getMetaData().getSlotCount();
	    for(int s = 0; s < slotCount; s++) {
		SlotMetaData slotMetaData = container.getMetaData().getSlotMetaData(s);
		if(slotMetaData.isRelationSlot()) {
		    Object relationId = slotMetaData.getRelationId();
		    Side side = slotMetaData.getRelationSide();
		    if(!relations.containsKey(relationId)) {
			throw new RuntimeException
			    ("Missing relation \"" + relationId
			     + "\" referenced by " + nameOf(container));
		    } else {
			Relation relation = (Relation)relations.get(relationId);
			if(!relation.getMetaData().getContainerId(side).equals(container.getId())) {
			    throw new RuntimeException
				(nameOf(slotMetaData)
				 + " in " + nameOf(container)
				 + " has invalid reference to " + nameOf(relation));
			}
		    }
		}
	    }
	    
	}
	
	// Pass three compares the key's Java class with the foreign key column class by identity, so
	// any two distinct classes count as a mismatch.
	for(Iterator i = relations.values().iterator(); i.hasNext();) {
	    Relation relation = (Relation)i.next();
	    
	    EntityContainer left_container = relation.getContainer(Side.LEFT);
	    if(left_container.getMetaData().getKeySQLTypeHandler().getJavaClass() !=
	       relation.getMetaData().getColumnMetaData(Side.LEFT).getSQLTypeHandler().getJavaClass()) {
		throw new RuntimeException
		    ("The class of key in " + nameOf(left_container)
		     + " does not match the class of foreign key in " + nameOf(relation));
	    }
	    
	    EntityContainer right_container = relation.getContainer(Side.RIGHT);
	    if(right_container.getMetaData().getKeySQLTypeHandler().getJavaClass() !=
	       relation.getMetaData().getColumnMetaData(Side.RIGHT).getSQLTypeHandler().getJavaClass()) {
		throw new RuntimeException
		    ("The class of key in " + nameOf(right_container)
		     + " does not match the class of foreign key in " + nameOf(relation));
	    }
	}
    }
    
    public void addRelation(Relation relation) {
	Object id = relation.getId();
	if(relations.containsKey(id)) {
	    throw new IllegalArgumentException
		("Module already contains relation " + id);
	} else {
	    relations.put(id, relation);
	    relation.setModule(this);
	    
	    Object container_id;
	    Collection container_relation_collection;
	    
	    // Adds the relation to the lists of both containers. Because of the contains check, a
	    // relation whose two sides use the same container is listed only once.
	    container_id = relation.getMetaData().getContainerId(Side.LEFT);
	    container_relation_collection = (Collection)containers_relations.get(container_id);
	    if(container_relation_collection == null) {
		container_relation_collection = new LinkedList();
		containers_relations.put(container_id, container_relation_collection);
	    }
	    if(!container_relation_collection.contains(relation)) {
		container_relation_collection.add(relation);
	    }
	    
	    container_id = relation.getMetaData().getContainerId(Side.RIGHT);
	    container_relation_collection = (Collection)containers_relations.get(container_id);
	    if(container_relation_collection == null) {
		container_relation_collection = new LinkedList();
		containers_relations.put(container_id, container_relation_collection);
	    }
	    if(!container_relation_collection.contains(relation)) {
		container_relation_collection.add(relation);
	    }
	}
    }
    
    public Relation getRelation(Object relationId) {
	Relation relation = (Relation)relations.get(relationId);
	if(relation == null) {
	    throw new IllegalArgumentException("No such relation exists : " + relationId);
	} else {
	    return relation;
	}
    }
    
    /**
     * Returns a read-only view. It throws only for ids never seen by addContainer or addRelation,
     * so an id that a relation names but that was never added as a container still yields a list.
     */
    public Collection getRelationsForContainer(Object containerId) {
	Collection relationCollection = (Collection)containers_relations.get(containerId);
	if(relationCollection == null) {
	    throw new IllegalArgumentException
		("No such container exists : " + containerId);
	} else {
	    return Collections.unmodifiableCollection(relationCollection);
	}
    }
    
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
	this.exceptionHandler = exceptionHandler;
    }
    
    public ExceptionHandler getExceptionHandler() {
	return exceptionHandler;
    }
    
    public void setConnectionRegenerator(ConnectionRegenerator connectionRegenerator) {
	this.connectionRegenerator = connectionRegenerator;
    }
    
    public ConnectionRegenerator getConnectionRegenerator() {
	return connectionRegenerator;
    }
    
    public ConnectionContext getConnectionContext() {
	return context;
    }
    
    public void setConnection(Connection connection) {
	synchronized(executionLock) {
	    context.setConnection(connection);
	}
    }
    
    /**
     * Changed under the lock so a running operation keeps a consistent timeout.
     */
    public void setQueryTimeout(int timeoutInSeconds) {
	synchronized(executionLock) {
	    context.setQueryTimeout(timeoutInSeconds);
	}
    }
    
    public void commitChanges() throws DBException {
	List operations = new LinkedList();
	for(Iterator i = containers.values().iterator(); i.hasNext();) {
	    EntityContainer container = (EntityContainer)i.next();
	    Collection ops = container.getNeededDatabaseUpdates();
	    // A null result means nothing is pending for that container.
	    if(ops == null) { continue; }
	    operations.addAll(ops);
	}
	for(Iterator i = relations.values().iterator(); i.hasNext();) {
	    Relation relation = (Relation)i.next();
	    Collection ops = relation.getNeededDatabaseUpdates();
	    if(ops == null) { continue; }
	    operations.addAll(ops);
	}
	// With nothing pending there is no transaction, and acceptChanges is not called either.
	if(operations.isEmpty()) { return; }
	// Reorders the list in place; the return value is not needed.
	order(operations);
	// Runs through execute, so locking, monitoring and reconnect apply. After an inline reconnect,
	// the whole batch is replayed on the new connection.
	execute(new DatabaseOperation() {
	    public Object run(ConnectionContext context) throws SQLException {
		try {
		    if(Log.isOn()) {
			Log.write("[ ---- START TRANSACTION ---- ]");
		    }
		    for(Iterator i = operations.iterator(); i.hasNext();) {
			((DatabaseUpdate)i.next()).run(context);
		    }
		    context.commit();
		    if(Log.isOn()) {
			Log.write("[ ---- COMMITED ---- ]");
		    }
		} catch(SQLException e) {
		    // Tries a rollback and then rethrows the original SQLException, so execute still
		    // reports the failure. A failed rollback is only logged.
		    try {
			context.rollback();
			if(Log.isOn()) {
			    Log.write("[ ---- ROLLBACK ---- ]");
			}
		    } catch(SQLException ee) {
			if(Log.isOn()) {
			    Log.write("[ ---- ROLLBACK FAILED ---- ]");
			}
		    }
		    throw e;
		}
		return null;
	    }
	});
	// Reached only if execute did not throw, so containers accept changes only after the commit.
	acceptChanges();
    }
    
    private String operationsInfo(List operations) {
	StringBuffer info = new StringBuffer();
	for(Iterator i = operations.iterator(); i.hasNext();) {
	    info.append("\n").append(i.next());
	}
	return info.toString();
    }
    
    /**
     * Always throws. The return type lets callers write "throw cannotOrder(...)" so the compiler
     * sees that the branch ends.
     */
    private IllegalOperationException cannotOrder(List operations) {
	throw new IllegalOperationException
	    ("Cannot order database operations, conflicting operations are :"
	     + operationsInfo(operations));
    }
    
    /**
     * Re-ordes database operations in such a way that they will not
     * violate integrity constraints.
     * If the operations cannot be re-ordered, an exception will be
     * thrown.
     */
    private List order(List operations) {
	// Selection ordering: it picks the first operation that can run before every other one, orders
	// the rest recursively, and puts the pick in front. Example: for A, B and C where A cannot
	// precede B but B can precede both, B is placed first, and the two-element case then orders A
	// and C. The list is changed in place.
	final int size = operations.size();
	
	if(size <= 1) {
	    return operations;
	}
	
	if(size == 2) {
	    DatabaseUpdate o1 = (DatabaseUpdate)operations.get(0);
	    DatabaseUpdate o2 = (DatabaseUpdate)operations.get(1);
	    if(o1.canBeExecutedBefore(o2)) {
		return operations;
	    } else if(o2.canBeExecutedBefore(o1)) {
		// Swaps the two elements inside the caller's list instead of building a new list.
		operations.clear();
		operations.add(o2);
		operations.add(o1);
		return operations;
	    } else {
		throw cannotOrder(operations);
	    }
	}
	
	DatabaseUpdate possibleFirstOperation = null;
	for(Iterator it = operations.iterator(); it.hasNext();) {
	    DatabaseUpdate op = (DatabaseUpdate)it.next();
	    boolean canBeFirst = true;
	    for(Iterator it2 = operations.iterator(); it2.hasNext();) {
		DatabaseUpdate op2 = (DatabaseUpdate)it2.next();
		// An operation is not compared with itself.
		if(op == op2) {
		} else {
		    if(!op.canBeExecutedBefore(op2)) {
			canBeFirst = false;
			break;
		    }
		}
	    }
	    if(canBeFirst) {
		possibleFirstOperation = op;
		break;
	    }
	}
	if(possibleFirstOperation == null) {
	    throw cannotOrder(operations);
	} else {
	    // The same list is shrunk, ordered by the recursive call and then given its head back, so
	    // the caller's list ends up ordered.
	    operations.remove(possibleFirstOperation);
	    order(operations);
	    operations.add(0, possibleFirstOperation);
	    return operations;
	}
	
    }
    
    /**
     * Two phases: every container accepts its changes first, and only then do the returned
     * routines run, so no routine runs while another container is still unaccepted.
     */
    private void acceptChanges() {
	List defferedWork = new LinkedList();
	for(Iterator i = containers.values().iterator(); i.hasNext();) {
	    DeferredRoutine routine = ((EntityContainer)i.next()).acceptChanges();
	    if(routine != null) {
		defferedWork.add(routine);
	    }
	}
	for(Iterator i = defferedWork.iterator(); i.hasNext();) {
	    ((DeferredRoutine)i.next()).run();
	}
    }
    
    /**
     * Uses the same two-phase pattern with discardChanges. It works only on the in-memory
     * containers and makes no database call.
     */
    public void rollbackChanges() {
	List defferedWork = new LinkedList();
	for(Iterator i = containers.values().iterator(); i.hasNext();) {
	    DeferredRoutine routine = ((EntityContainer)i.next()).discardChanges();
	    if(routine != null) {
		defferedWork.add(routine);
	    }
	}
	for(Iterator i = defferedWork.iterator(); i.hasNext();) {
	    ((DeferredRoutine)i.next()).run();
	}
    }
    
    /**
     * Drops container contents using the same two-phase deferred pattern.
     */
    public void flushCachedData() {
	if(Log.isOn()) {
	    Log.write("[ ---------- REFRESH ---------- ]");
	}
	List defferedWork = new LinkedList();
	for(Iterator i = containers.values().iterator(); i.hasNext();) {
	    DeferredRoutine routine = ((EntityContainer)i.next()).discardContents();
	    if(routine != null) {
		defferedWork.add(routine);
	    }
	}
	for(Iterator i = defferedWork.iterator(); i.hasNext();) {
	    ((DeferredRoutine)i.next()).run();
	}
    }
    
    /**
     * Sweeps cached data using the same two-phase deferred pattern.
     */
    public void sweepCachedData() {
	if(Log.isOn()) {
	    Log.write("[ ---------- SWEEP ---------- ]");
	}
	List defferedWork = new LinkedList();
	for(Iterator i = containers.values().iterator(); i.hasNext();) {
	    DeferredRoutine routine = ((EntityContainer)i.next()).sweepCachedData();
	    if(routine != null) {
		defferedWork.add(routine);
	    }
	}
	for(Iterator i = defferedWork.iterator(); i.hasNext();) {
	    ((DeferredRoutine)i.next()).run();
	}
    }
    
    /**
     * Only containers are checked; relations do not count toward dirtiness.
     */
    public boolean isDirty() {
	for(Iterator i = containers.values().iterator(); i.hasNext();) {
	    EntityContainer container = (EntityContainer)i.next();
	    if(container.isDirty()) {
		return true;
	    }
	}
	return false;
    }
    
    public Collection getContainers() {
	return export_containers;
    }
    
    public Collection getRelations() {
	return export_relations;
    }
    
    public void setUseBatchUpdate(boolean useBatchUpdate) {
	context.setUseBatchUpdate(useBatchUpdate);
    }
    
    public boolean getUseBatchUpdate() {
	return context.getUseBatchUpdate();
    }
    
    public void setAbortTimeout(int timeout) {
	context.setAbortTimeout(timeout);
    }
    
    public int getAbortTimeout() {
	return context.getAbortTimeout();
    }
    
    public void setMonitor(QueryMonitor queryMonitor) {
	this.queryMonitor = queryMonitor;
    }
    
    public QueryMonitor getMonitor() {
	return queryMonitor;
    }
    
    // private --------------------------------------------------------
    
    private Object performOperation(DatabaseOperation operation) throws SQLException {
	// When a monitor is set, it wraps the run of the operation against the shared context.
	if(queryMonitor != null) {
	    return queryMonitor.execute(context, operation);
	} else {
	    return operation.run(context);
	}
    }
    
    /**
     * With no handler, the exception is only wrapped in DBException by the caller.
     */
    private void handleException(SQLException e) {
	if(exceptionHandler != null) {
	    exceptionHandler.handleError(e);
	}
    }
    
    public void setRegenerateConnectionFrequency(int millisecondsBetweenRegenerations) {
	this.regenerateConnectionFrequency = millisecondsBetweenRegenerations;
    }
    
    public int getRegenerateConnectionFrequency() {
	return regenerateConnectionFrequency;
    }
    
    public void setReconnectUsingSeparateThread(boolean reconnectUsingSeparateThread) {
	this.reconnectUsingSeparateThread = reconnectUsingSeparateThread;
    }
    
    public boolean getReconnectUsingSeparateThread(boolean reconnectUsingSeparateThread) {
	return this.reconnectUsingSeparateThread;
    }
    
    /**
     * All three must hold. Example: a regenerator is set, no thread is running, and 6000 ms have
     * passed since the last attempt, which is at least 5000, so an attempt is allowed.
     */
    private boolean canRegenerateConnection() {
	return connectionRegenerator != null && reconnectThread == null
	    && (System.currentTimeMillis() - lastRegenerateConnectionRequest) >= regenerateConnectionFrequency;
    }
    
    private boolean regenerateConnection() {
	
	// Recorded before the null check, so even an attempt that fails or is refused delays the next
	// one.
	lastRegenerateConnectionRequest = System.currentTimeMillis();
	if(connectionRegenerator == null) return false;
	
	fireConnectionStateEvent(ConnectionStateEvent.RECONNECTING_STARTED);
	if(Log.isOn()) Log.write("[TRYING TO REESTABLISH CONNECTION TO DATABASE]");
	// The regenerator gets the current connection, which may already be closed.
	Connection connection = connectionRegenerator.regenerateConnection(context.getConnection());
	if(connection == null) {
	    if(Log.isOn()) Log.write("[COULD NOT REESTABLISH CONNECTION TO DATABASE]");
	    fireConnectionStateEvent(ConnectionStateEvent.RECONNECTING_FAILED);
	    return false;
	}
	
	if(Log.isOn()) Log.write("[CONNECTION TO DATABASE REESTABLISHED]");
	// setConnection takes executionLock. Inside execute the lock is already held and reentered;
	// from ReconnectThread it waits until no execute call is running.
	setConnection(connection);
	fireConnectionStateEvent(ConnectionStateEvent.CONNECTION_ACTIVATED);
	return true;
    }
    
    /**
     * A closed connection counts as lost even when the exception does not say so. If isClosed
     * itself fails, the decision falls back to BOUtils.
     */
    protected boolean isConnectionLost(SQLException e) {
	Connection c = context.getConnection();
	try {
	    if(c != null && c.isClosed()) return true;
	} catch(SQLException ignored){
	}
	return BOUtils.isConnectionLost(e);
    }
    
    // implementation of torn.bo.DatabaseModule -----------------------
    
    public synchronized Object execute(DatabaseOperation operation) throws DBException {
	// Holds both the module monitor and executionLock, so only one operation at a time uses the
	// shared context.
	synchronized(executionLock) {
	    SQLException thrown;
	    try {
		return performOperation(operation);
	    } catch(SQLException e) {
		// Failures that are not a lost connection go straight to the handler and out as
		// DBException.
		if(isConnectionLost(e)) {
		    fireConnectionStateEvent(ConnectionStateEvent.CONNECTION_LOST);
		    if(canRegenerateConnection()) {
			// In separate-thread mode the current call still fails with the original exception;
			// the thread only restores the connection for later calls.
			if(reconnectUsingSeparateThread) {
			    if(reconnectThread == null) {
				reconnectThread = new ReconnectThread(this);
				reconnectThread.start();
			    }
			} else {
			    // Inline mode retries the operation once on the new connection. If regeneration
			    // fails, control falls through and the original exception is thrown.
			    if(regenerateConnection()) {
				try {
				    return performOperation(operation);
				} catch(SQLException ee) {
				    // The retry's exception replaces the original one and is reported on its own.
				    thrown = ee;
				    if(isConnectionLost(ee)) {
					fireConnectionStateEvent(ConnectionStateEvent.CONNECTION_LOST);
				    }
				    handleException(thrown);
				    throw new DBException(thrown);
				}
			    }
			}
		    }
		}
		thrown = e;
		handleException(thrown);
		throw new DBException(thrown);
	    }
	}
    }
    
    public void addConnectionStateListener(ConnectionStateListener l) {
	// The list is created lazily, so a module with no listeners dispatches nothing.
	if(listenerList == null) {
	    listenerList = new ListenerList();
	}
	listenerList.add(l);
    }
    
    public void removeConnectionStateListener(ConnectionStateListener l) {
	if(listenerList != null) {
	    listenerList.remove(l);
	}
    }
    
    /**
     * Events are sent synchronously on the calling thread, which during execute still holds
     * executionLock.
     */
    private void fireConnectionStateEvent(int code) {
	if(listenerList != null) {
	    listenerList.dispatchEvent
		(ConnectionStateEvent.dispatcher,
		 new ConnectionStateEvent(this, code));
	}
    }
    
    /**
     * Runs one regeneration attempt off the calling thread. execute creates it only when no other
     * one is running.
     */
    private static class ReconnectThread extends Thread {
	
	private final DefaultDatabaseModule module;
	
	private ReconnectThread(DefaultDatabaseModule module) {
	    this.module = module;
	}
	
	public void run() {
	    module.regenerateConnection();
	    // Cleared after the attempt, whether it succeeded or failed, so a later loss can start a
	    // new thread once the frequency window has passed.
	    module.reconnectThread = null;
	}
    }
}
