/*
 * Follows each accessor's slot path from the root container through the module's relations, and
 * keeps one listener delegate on each container that path reaches. Each delegate records the
 * indices of the accessors whose paths pass through its container. Inserting or removing an
 * accessor shifts the stored indices so they keep matching positions in the accessor list. When a
 * watched container reports added or changed entities, its delegate passes the event and its
 * indices to the listener, if one is set.
 */
package torn.bo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import torn.bo.Accessor;
import torn.bo.DatabaseModule;
import torn.bo.EntityContainer;
import torn.bo.event.EntityContainerAdapter;
import torn.bo.event.EntityContainerEvent;
import torn.util.Disposable;
import torn.util.DisposableEventListener;

/**
 * Listens to the containers referenced along the paths of registered accessors and reports their changes
 * to a listener, together with the indices of the affected accessors.
 */
public class AccessorTracker implements Disposable {
	private final DatabaseModule module;
	private final EntityContainer container;
	/**
	 * Maps each reached container to its single ContainerDelegate, so accessors that share a
	 * container share one registration.
	 */
	private final HashMap delegates = new HashMap();
	private final ArrayList accessors = new ArrayList();

	private Listener listener;

	public AccessorTracker( EntityContainer container ) {
		this( container, null );
		}

	public AccessorTracker( EntityContainer container, Listener listener ) {
		if ( container == null || container.getModule() == null )
			throw new IllegalArgumentException();
		this.container = container;
		this.module = container.getModule();
		this.listener = listener;
		}

	public void addAccessor( Accessor accessor ) {
		addAccessor( accessors.size(), accessor );
		}

	/**
	 * Shifting comes before install, so the new accessor's own index is not moved. For example,
	 * inserting at 1 over stored indices 0,1,2 gives 0,2,3, and install then adds 1.
	 */
	public void addAccessor( int accessorIndex, Accessor accessor ) {
		accessors.add( accessorIndex, accessor );
		shiftIndices( accessorIndex, 1 );
		install( accessorIndex, accessor );
		}

	public void removeAccessor( int accessorIndex ) {
		// Uninstalling comes before shifting. This purges the removed index before higher ones
		// slide into it. For example, removing 1 from 0,1,2 drops 1, then 2 becomes 1.
		Accessor accessor = (Accessor) accessors.remove( accessorIndex );
		if ( accessor != null )
			uninstall( accessorIndex, accessor );
		shiftIndices( accessorIndex + 1, -1 );
		}

	// renumbers the indices of the accessors from the given one on, after one was inserted or removed before them
	private void shiftIndices( int fromIndex, int delta ) {
		for ( Iterator iterator = delegates.values().iterator(); iterator.hasNext(); )
			((ContainerDelegate) iterator.next()).shiftIndices( fromIndex, delta );
		}

	private void install( int accessorIndex, Accessor accessor ) {
		int[] path = accessor.getPath();
		if ( path == null )
			return;

		EntityContainer container = this.container;
		// Starts at 1 because each step follows the slot at path[i - 1]. A path of length n
		// therefore registers n-1 containers, and a path of length 0 or 1 registers none.
		for ( int i = 1, n = path.length; i < n; i++ ) {
			container = BOUtils.getReferencedContainer( module, container.getMetaData().getSlotMetaData( path[i - 1] ) );
			ContainerDelegate delegate = (ContainerDelegate) delegates.get( container );
			if ( delegate == null ) {
				delegate = new ContainerDelegate( container );
				delegates.put( container, delegate );
				}
			// Added once per step, so a path that revisits a container stores the same index more
			// than once.
			delegate.addIndex( accessorIndex );
			}
		}

	/**
	 * Scans every delegate instead of retracing the path, and disposes any delegate left without
	 * indices.
	 */
	private void uninstall( int accessorIndex, Accessor accessor ) {
		Collection collection = delegates.values();
		for ( Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
			ContainerDelegate delegate = (ContainerDelegate) iterator.next();
			delegate.removeIndex( accessorIndex );
			if ( delegate.isUseless() ) {
				delegate.dispose();
				iterator.remove();
				}
			}
		}

	public void dispose() {
		Collection collection = delegates.values();
		for ( Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
			((ContainerDelegate) iterator.next()).dispose();
			iterator.remove();
			}
		}

	public interface Listener extends EventListener {
		public void update( EntityContainer container, EntityContainerEvent event, Collection indices );
		}

	private class ContainerDelegate extends EntityContainerAdapter implements DisposableEventListener {
		EntityContainer container;
		List indices = new ArrayList();
		/**
		 * A live view, so the listener always sees the indices as they are at the moment of the
		 * event.
		 */
		Collection exportIndices = Collections.unmodifiableCollection( indices ); // read-only view handed to the listener

		public ContainerDelegate( EntityContainer container ) {
			this.container = container;
			container.addEntityContainerListener( this );
			}

		public void entitiesChanged( EntityContainerEvent event ) {
			// A delegate with no indices stays silent even while it is still attached.
			if ( AccessorTracker.this.listener != null && !isUseless() )
				AccessorTracker.this.listener.update((EntityContainer) event.getSource(), event, exportIndices );
			}

		public void entitiesAdded( EntityContainerEvent event ) {
			if ( AccessorTracker.this.listener != null && !isUseless() )
				AccessorTracker.this.listener.update((EntityContainer) event.getSource(), event, exportIndices );
			}

		public void addIndex( int index ) {
			indices.add( new Integer( index ) );
			}

		/**
		 * Loops until nothing is removed, clearing duplicate entries of the index.
		 */
		public void removeIndex( int index ) {
			while ( indices.remove( new Integer( index ) ) );
			}

		public void shiftIndices( int fromIndex, int delta ) {
			for ( int i = 0; i < indices.size(); i++ ) {
				int index = ((Integer) indices.get( i )).intValue();
				if ( index >= fromIndex )
					indices.set( i, new Integer( index + delta ) );
				}
			}

		public boolean isUseless() {
			return indices.size() == 0;
			}

		public void dispose() {
			// Detaches from the container. The delegate's map entry must be removed by the caller,
			// as uninstall and dispose do.
			container.removeEntityContainerListener( this );
			}
		}

	}
