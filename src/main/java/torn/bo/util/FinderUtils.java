/*
 * Builds an EntityFinder over a fixed set of entities and picks the lookup by size: a shared
 * finder that returns null for an empty set, a single key comparison for one entity, a backward
 * linear scan below twenty, and a binary search over a sorted array otherwise. The sorted variant
 * sorts the given array in place by Entity's natural order, which must agree with key order for
 * the search to work. It also caches the last key and result in unsynchronized fields.
 */
package torn.bo.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import torn.bo.Entity;

public class FinderUtils {
	/**
	 * Arrays.binarySearch passes the array element first and the search key second, so the
	 * element's key is compared with the raw key.
	 */
	private static final Comparator entity_keyComparator = new Comparator() {
		public int compare( Object first, Object second ) {
			return ((Comparable) ((Entity) first).getKey()).compareTo( second );
			}
		};

	/**
	 * Sets of 20 or more entities use the sorted finder; a set of 19 still gets a linear scan.
	 */
	private static final int LARGE_SET_THRESHOLD = 20;
	private static final EntityFinder emptyFinder = new EntityFinder() {
		public Entity findByKey( Object key ) {
			return null;
			}
		};

	public static EntityFinder createFinder( Collection entities ) {
		int size = entities.size();
		if ( size == 0 )
			return emptyFinder;
		if ( size == 1 )
			return createSingletonFinder( (Entity) entities.iterator().next() );
		if ( size < LARGE_SET_THRESHOLD )
			return createSimpleFinder( createArray( entities ) );
		return createSortedFinder( createArray( entities ) );
		}

	public static EntityFinder createFinder( Entity[] entities ) {
		int size = entities.length;
		if ( size == 0 )
			return emptyFinder;
		if ( size == 1 )
			return createSingletonFinder( entities[ 0 ] );
		if ( size < LARGE_SET_THRESHOLD )
			return createSimpleFinder( entities );
		return createSortedFinder( entities );
		}

	public static EntityFinder createFinder( Entity entity ) {
		return createSingletonFinder( entity );
		}

	private static Entity[] createArray( Collection entities ) {
		return (Entity[]) entities.toArray( new Entity[ entities.size() ] );
		}

	private static EntityFinder createSingletonFinder( final Entity entity ) {
		return new EntityFinder() {
			public Entity findByKey( Object key ) {
				return entity.getKey().equals( key ) ? entity : null;
				}
			};
		}

	private static EntityFinder createSimpleFinder( final Entity[] entities ) {
		return new EntityFinder() {
			public Entity findByKey( Object key ) {
				for ( int i = entities.length - 1; i >= 0; i-- ) {
					Entity entity = entities[ i ];
					if ( entity.getKey().equals( key ) )
						return entity;
					}
				return null;
				}
			};
		}

	private static EntityFinder createSortedFinder( final Entity[] entities ) {
		Arrays.sort( entities );
		return new EntityFinder() {
			Object lastKey = null;
			Entity lastEntity = null;

			public Entity findByKey( Object key ) {
				// A repeated key returns the cached result, including a cached miss; a null key
				// throws NullPointerException here.
				if ( !key.equals( lastKey ) ) {
					lastKey = key;
					int position = Arrays.binarySearch( entities, key, entity_keyComparator );
					lastEntity = ( position < 0 ) ? null : entities[ position ];
					}
				return lastEntity;
				}
			};
		}
	}
