package torn.bo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import torn.bo.event.EntityContainerAdapter;
import torn.bo.event.EntityContainerEvent;
import torn.bo.event.EntityHolderEvent;
import torn.bo.event.EntityHolderListener;
import torn.bo.util.AccessorTracker;
import torn.plug.DataSource;
import torn.plug.DataTarget;
import torn.util.CollectionUtils;
import torn.util.Disposable;
import torn.util.DisposableEventListener;
import torn.util.ListenerList;
import torn.util.WeakCollection;

/**
 * TODO:
 *   getField(-1) should return an object like printer descriptor
 *   getKey()
 * TODO:
 *   This class should only listen to the objects of a type it is responsible for.
 */
public class EntityHolder implements DataSource, DataTarget, Disposable, Cloneable {

	/** 
	 * Content reference. As some GUI may access the holder only 
	 * via 'getContent()' so the handler is frequently manipulated
	 * externally by reference by first fetching the unprotected handler. 
	 */
	private EntityReference content = EntityReference.empty;
	private Object key = null;
	private EntityContainer container;

	private Object[] ids;
	/** Read-write access to data. */
	private Accessor[] accessors;
	
	private HashMap fields = new HashMap(53);
	private Collection fieldIds = null;
	private ListenerList listeners = new ListenerList(true);
	private Handler handler;
	
	
	public EntityHolder(EntityContainer container, Accessor[] accessors) {
		if( container == null )
			throw new IllegalArgumentException("container cannot be null");
		this.container = container;
		this.ids = new Object[accessors.length];
		this.accessors = new Accessor[accessors.length];
		int len = accessors.length;
		for(int i = 0; i < len; i++) {
			// Field ids are taken from the accessor names. If two accessors share a name, the
			// later one wins in fields, while both stay in the accessors array.
			ids[i] = accessors[i].getName();
			this.accessors[i] = accessors[i];
			fields.put(ids[i], this.accessors[i]);
		}
		this.handler = new Handler(container, ids, this.accessors);
		this.handler.addTarget(this);
	}
	

	public EntityHolder(EntityContainer container, Object[] ids, Accessor[] accessors) {
		if( container == null )
			throw new IllegalArgumentException("container cannot be null");
		if( ids.length != accessors.length )
			throw new IllegalArgumentException("identifiers and accessors arrays length do not match");
		this.container = container;
		// The arrays are copied so that later changes to the caller's arrays do not reach this
		// holder. The accessor objects themselves are shared.
		this.ids = ids.clone();
		this.accessors = accessors.clone();
		int len = ids.length;
		for(int i = 0; i < len; i++)
			fields.put(ids[i], accessors[i]);
		handler = new Handler(container, this.ids, this.accessors);
		handler.addTarget(this);
	}
	

	/**
	 * Shares ids, accessors, fields and the handler with src. Field initializers still run, so the
	 * new holder starts empty and has its own listener list.
	 */
	protected EntityHolder(EntityHolder src) {
		ids = src.ids;
		accessors = src.accessors;
		fields = src.fields; // ever immutable

		container = src.container;
		handler = src.handler;
		handler.addTarget(this);
	}

	
	/**
	 * Get the current holder's content or null if not setted up
	 */
	public Entity getContent() {
		// The key is what identifies the content. When the reference no longer yields an entity,
		// the entity is looked up again in the container by key, and a DBException there is
		// reported as no content.
		if (key == null) return null;
		Entity entity = content.get();
		if (entity == null) {
			try {
				entity = container.getByKey(key, false);
			} catch (DBException e) {
				return null; // workaround for exceptions..
			}
		}
		return entity;
	}
	
	public Object getKey() { return key; }
	
	/**
	 * Check if entity equals one that is referenced by this holder. Fast check for entities, holders, entity copies.
	 * <p>
	 * (realize that currently entity copies have == content and key, but there is only one copy per
	 * tranaction when checked before pushing at the end of transaction, especially when container
	 * listeners manage content..). Checking key is not reliable as entities of different types
	 * can be put into the holder..
	 * @param entity object to compare, can be <code>null</code>
	 * @return true if objects represent same content and keys 
	 */
	public boolean contains(Entity entity) {
		// Identity requires both an equal key and the same container, because equal keys can occur
		// in different containers. A null entity matches only an empty holder.
		return entity == null ? (key == null) : (entity.getKey().equals(key) && entity.getContainer() == container);
	}

	/**
	 * Get the current holder's entities container or null if not setted up
	 */
	public EntityContainer getContainer() { return container; }
	
	/**
	 * Get the accessor that handles given field
	 * 
	 * @param fieldName name identifying accessor
	 * @return an object implementing Accessor
	 */
	public Accessor getAccessor(Object fieldName) {
		Accessor accessor = (Accessor)fields.get(fieldName);
		if( accessor == null )
			throw new IllegalArgumentException("No accessor with id : " + fieldName);
		return accessor;
	}
	
	/**
	 * Get the list of accessors managed by the holder, returned list is unmodifiable
	 */
	public List getAccessors() { return CollectionUtils.asUnmodifiableList(accessors); }
	
	
	public void setContent(Entity content) {
		if( content != null && content.getContainer() != container )
			throw new IllegalArgumentException("Content type mismatch");
		if( content != null && content.getState() == Entity.DISCARDED ) 
			throw new IllegalArgumentException("Attempt to set content as DISCARDED entity");
		// Setting an entity with the same key as the current one, or null on an empty holder,
		// changes nothing and fires no event, even if the entity object differs.
		if( content == null && key == null || content != null && content.getKey().equals(key) )
			return;
		// The content is stored before the event is fired, so listeners read the new content.
		setContentImpl(content);
		fireContentChanged();
	}
	
	private void setContentImpl(Entity content) {
		if( content != null ) {
			this.content = content.getReference();
			key = content.getKey();
		} else {
			this.content = EntityReference.empty;
			key = null;
		}
	}
	
	/**
	 * Check if the content was already set up
	 * 
	 * @return true if there is no associated content
	 */
	public boolean isEmpty() { return getContent() == null; }

	public Collection getFields() {
		if( fieldIds == null )
			fieldIds = CollectionUtils.asUnmodifiableList(fields.keySet().toArray());
		return fieldIds;
	}
	
	public Object getFieldImpl(Object fieldName) throws DBException {
		if( !fields.containsKey(fieldName) )
			throw new IllegalArgumentException("No such field exists : " + fieldName);
		// On an empty holder the accessor receives null as the entity.
		return ((Accessor)fields.get(fieldName)).get(getContent());
	}
	
	public Object getField(Object fieldName) {
		try {
			return getFieldImpl(fieldName);
		} catch (DBException e) {
			// logging is done at concrete strategy
			return null;
		}
	}

	public void setFieldImpl(Object fieldName, Object value) throws DBException {
		if (!fields.containsKey(fieldName))
			throw new IllegalArgumentException(new StringBuffer().append("No such field exists : ")
					.append(fieldName).toString());
		((Accessor) fields.get(fieldName)).set(getContent(), value);
	}
	public void setField(Object fieldName, Object value) {
		try {
			setFieldImpl(fieldName, value);
		} catch (DBException e) {/* Logging is done at the concrete strategy */}
	}

	/** copies all the fields that have the same ids */
	public void importDataImpl(DataSource map) throws DBException {
		Collection c = map.getFields();
		Accessor a;
		Iterator it = c.iterator();
		if( c.isEmpty() ) return;
		while(it.hasNext()) {
			Object id = it.next();
			a = (Accessor)this.fields.get(id);
			// Fields of the source that this holder lacks are skipped.
			if (a != null) a.set(getContent(), map.getField(id));
		}
	}
	
	public void importData(DataSource map) {
		try {
			importDataImpl(map);
		} catch (DBException e) { /* Impl masks logging */ }
	}

	
	/** Returns a copy of this object that doesn't contain any data and listeners but still
	    keeps in sync with the BO source if it is registered in it. */
	public EntityHolder copy() {
		try {
			// This is a shallow clone, so the copy shares fields, accessors and the handler. Only
			// the listener list is replaced, so the original's listeners never see the copy's
			// events. Registering with the handler keeps the copy following container events.
			EntityHolder o = (EntityHolder) super.clone();
			o.listeners = new ListenerList(true);
			o.content = EntityReference.empty;
			o.key = null;
			handler.addTarget(o);
			return o;
		} catch(CloneNotSupportedException _e) { throw new InternalError(); }
	}

	/** Returns the copy of itself ie. copies data but not listeners. */
	public Object clone() {
		try {
			EntityHolder o = (EntityHolder) super.clone();
			o.listeners = new ListenerList(true);
			handler.addTarget(o);
			return o;
		} catch(CloneNotSupportedException _e) { throw new InternalError(); }
	}
	
	
	
	/**
	 * This clears the handler, so the holder must not be copied, cloned or disposed again
	 * afterwards. The shared Handler itself stays installed on the container.
	 */
	public void dispose() {
		handler.removeTarget(this);
		content = EntityReference.empty;
		key = null;
		handler = null;
	}
	
	public void addEntityHolderListener(EntityHolderListener l) {
		listeners.add(l);
	}
	public void removeEntityHolderListener(EntityHolderListener l) {
		listeners.remove(l);
	}
	
	private void fireFieldsChanged() {
		fireFieldsChanged(EntityHolderEvent.ALL_FIELDS);
	}
	
	private void fireFieldsChanged(Object field) {
		if( listeners.isEmpty() )
			return;
		listeners.dispatchEvent(EntityHolderEvent.dispatcher, new EntityHolderEvent(this, EntityHolderEvent.FIELDS_CHANGED, field));
	}

	private void fireContentChanged() {
		if( listeners.isEmpty() )
			return;
		listeners.dispatchEvent(EntityHolderEvent.dispatcher, new EntityHolderEvent(this, EntityHolderEvent.CONTENT_CHANGED, null));
	}
	
	public String toString() {
		// This reads only the reference without reloading by key, so it can print NULL while a key
		// is still set.
		Entity e = content.get();
		return e == null ? "NULL" : e.toString();
	}

	private static class Handler extends EntityContainerAdapter implements DisposableEventListener {
		
		EntityContainer container;
		final WeakCollection holders = new WeakCollection(new LinkedList());
		final Object[] ids;
		final Accessor[] accessors;
		AccessorTracker tracker;
		
		public Handler(EntityContainer container, Object[] ids, Accessor[] accessors) {
			this.container = container;
			this.ids = ids;
			this.accessors = accessors;
			install();
		}
		
		public void install() {
			container.addEntityContainerListener(this);
			tracker = new AccessorTracker(container, new AccessorTracker.Listener() {
				public void update(EntityContainer container, EntityContainerEvent evt, Collection indices) {
					// changes of the own container are handled by the container listener methods
					if( container == Handler.this.container || indices.isEmpty() )
						return;
					Iterator it = indices.iterator();
					while(it.hasNext()) {
						int i = ((Integer)it.next()).intValue();
						fireFieldsChanged(Handler.this.ids[i]);
					}
				}
			});
			int len = accessors.length;
			for(int i = 0; i < len; i++)
				tracker.addAccessor(accessors[i]);
		}
		
		public void dispose(){
			if(container != null){
				container.removeEntityContainerListener(this);
				// Clearing the container makes a second dispose a no-op.
				container = null;
			}
		}
		
		private void fireFieldsChanged(Object field) {
			EntityHolder holder;
			for(Iterator it = holders.iterator(); it.hasNext();) {
				holder = (EntityHolder)it.next();
				// Empty holders get no field events.
				if( holder.getContent() != null )
					holder.fireFieldsChanged(field);
			}
		}
		/**
		 * Any container-wide change re-resolves every non-empty holder by key. A holder whose
		 * entity is gone, or whose lookup fails, is emptied and fires CONTENT_CHANGED.
		 */
		public void contentsChanged(EntityContainerEvent evt) {
			for(Iterator it = holders.iterator(); it.hasNext();) {
				EntityHolder holder = (EntityHolder)it.next();
				Object key = holder.key;
				if (key == null) continue;
				try {
					Entity entity = container.getByKey(key, false);
					if (entity != null) {
						// This calls setContentImpl rather than setContent so that the new
						// reference replaces the old one despite the equal key. Listeners then get
						// FIELDS_CHANGED for all fields instead of CONTENT_CHANGED.
						holder.setContentImpl(entity);
						holder.fireFieldsChanged();
					} else {
						holder.setContentImpl(null);
						holder.fireContentChanged();
					}
				} catch (DBException e) {
					holder.setContentImpl(null);
					holder.fireContentChanged();
				}
			}
		}
		/**
		 * Only holders whose key the event involves are re-resolved, with the same outcomes as in
		 * contentsChanged.
		 */
		public void entitiesDiscarded(EntityContainerEvent evt) {
			for(Iterator it = holders.iterator(); it.hasNext();) {
				EntityHolder holder = (EntityHolder)it.next();
				Object key = holder.key;
				if (key != null && evt.isInvolvedByKey(key)) {
					try {
						Entity entity = container.getByKey(key, false);
						if (entity != null) {
							holder.setContentImpl(entity);
							holder.fireFieldsChanged();
						} else {
							holder.setContentImpl(null);
							holder.fireContentChanged();
						}
					} catch (DBException e) {
						holder.setContentImpl(null);
						holder.fireContentChanged();
					}
				}
			}
		}
		public void entitiesChanged(EntityContainerEvent evt) {
			for(Iterator it = holders.iterator(); it.hasNext();) {
				EntityHolder holder = (EntityHolder)it.next();
				Object key = holder.key;
				if (key != null && evt.isInvolvedByKey(key))
					holder.fireFieldsChanged();
			}
		}
		/**
		 * A removed entity always empties the holder. No lookup is attempted.
		 */
		public void entitiesRemoved(EntityContainerEvent evt) {
			for(Iterator it = holders.iterator(); it.hasNext();) {
				EntityHolder holder = (EntityHolder)it.next();
				Object key = holder.key;
				if( key != null && evt.isInvolvedByKey(key) ) {
					holder.setContentImpl(null);
					holder.fireContentChanged();
				}
			}
		}
		
		public void addTarget(EntityHolder holder) { holders.add(holder); }
		public void removeTarget(EntityHolder holder) { holders.remove(holder); }
	}
}
