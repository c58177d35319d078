package torn.bo.util;

import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import torn.bo.Condition;
import torn.bo.DatabaseComodificationException;
import torn.bo.DatabaseModule;
import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.bo.RecordCouldNotBeSavedException;
import torn.bo.RecordDoesNotExistException;
import torn.bo.SQLProcessingAbortedException;
import torn.bo.Side;
import torn.bo.meta.SlotMetaData;
import torn.bo.types.SQLTypeHandler;

public class BOUtils {
	/**
	 * Returns a view, not a copy: it reads the entities' keys from the given collection on each
	 * use, and removal is unsupported.
	 */
	public static Collection keysOf( final Collection collection ) {
		if ( collection == null )
			throw new IllegalArgumentException();
		return new Keys( collection );
		}

	/**
	 * Gives the container on the other side of the relation the slot belongs to.
	 */
	public static EntityContainer getReferencedContainer( DatabaseModule module, SlotMetaData smd ) {
		Object relationId = smd.getRelationId();
		Side side = smd.getRelationSide();
		return module.getRelation( relationId ).getContainer( side.other() );
		}

	/**
	 * Writes the formatted values separated by ", "; an empty iterator appends nothing.
	 */
	public static void append( StringBuffer buffer, SQLTypeHandler handler, Iterator iterator ) {
		if ( iterator.hasNext() ) {
			buffer.append( handler.format( iterator.next() ) );
			while ( iterator.hasNext() )
				buffer.append( ", " ).append( handler.format( iterator.next() ) );
			}
		}

	public static boolean isLike( String value, String pattern ) {
		return isLike( value, pattern, false );
		}

	public static boolean isLikeIgnoreCase( String value, String pattern ) {
		return isLike( value, pattern, true );
		}

	/**
	 * SQL LIKE style match: '_' matches one character and '%' any run, including none. A '_' or
	 * '%' in the pattern is always a wildcard.
	 */
	public static boolean isLike( String value, String pattern, boolean ignoreCase ) {
		return isLike( value, 0, pattern, 0, ignoreCase );
		}

	private static boolean isLike( String value, int valuePos, String pattern, int patternPos, boolean ignoreCase ) {
		// TODO: Consider implementation using CharacterIterator.

		int valueLength = value.length();
		int patternLength = pattern.length();

		// { the pattern is over }: so must be the value; an over value is left to the '%'-only check below
		if ( patternPos == patternLength )
			return valuePos == valueLength;

		// general case
		for ( ; patternPos < patternLength && valuePos < valueLength; patternPos++, valuePos++ ) {
			char pc = pattern.charAt( patternPos );
			switch( pc ) {
				case '_':
					// any character - do nothing, we are satisfied with one character eating
					break;
				case '%':
					// skip the '%'; a trailing '%' matches the rest of the value
					patternPos++;
					if ( patternPos == patternLength )
						return true;
					char nextPc = pattern.charAt( patternPos );
					boolean directCompare = ( nextPc != '_' && nextPc != '%' );
					// Backtracking: each remaining value position is tried as the start of the
					// rest of the pattern, so "a%c" against "abcbc" tries the first 'c' and, if
					// that fails, the later one.
					for ( ; valuePos < valueLength; valuePos++ ) {
						// non-wildcard next char in the pattern - go directly to its next occurrence in the value, instead of proceeding one by one
						if ( directCompare ) {
							if ( ignoreCase ) {
								while ( valuePos < valueLength && Character.toLowerCase( value.charAt( valuePos ) ) != Character.toLowerCase( nextPc ) )
									valuePos++;
								}
							else {
								while ( valuePos < valueLength && value.charAt( valuePos ) != nextPc )
									valuePos++;
								}
							}
						// When no candidate is found this runs with valuePos at the end, and
						// succeeds only if the rest of the pattern is all '%'.
						if ( isLike( value, valuePos, pattern, patternPos, ignoreCase ) )
							return true;
						}
					return false;

				default:
					// no wildcard - compare directly
					if ( ignoreCase ) {
						if ( Character.toLowerCase( pc ) != Character.toLowerCase( value.charAt( valuePos ) ) )
							return false;
						}
					else {
						if ( pc != value.charAt( valuePos ) )
							return false;
						}
				}
			}
		// both may end as no chars left, but no harm to check
		if ( patternLength == patternPos )
			return valueLength == valuePos;

		// Value used up: the rest of the pattern matches only if it is all '%', so "ab" fits
		// "ab%%" but not "ab_".
		for ( ; patternPos < patternLength; patternPos++ )
			if ( pattern.charAt( patternPos ) != '%' )
				return false;

		return true;
		}

	/**
	 * In this method we provide logic for dividing entities into 3 groups.
	 * satisfies - entities satisfying conditions.
	 * not satisfies - entities NOT satisfying conditions.
	 * other - entities from the passed-in collection which cannot be checked against the condition.
	 */
	public static void filterEntities( Iterator iterator, Condition condition, boolean allowEvolution, Collection satisfyingCollection, Collection restCollection ) {
		// Entities with any result other than YES or DONT_KNOW are dropped.
		filterEntities( iterator, condition, allowEvolution, satisfyingCollection, restCollection, null );
		}

	/**
	 * YES goes to the satisfying collection, DONT_KNOW to the rest, any other result to the other
	 * one. A null collection drops that group.
	 */
	public static void filterEntities( Iterator iterator, Condition condition, boolean allowEvolution,
									   Collection satisfyingCollection, Collection restCollection, Collection otherCollection ) {
		while ( iterator.hasNext() ) {
			Entity entity = (Entity) iterator.next();
			int result = condition.fits( entity, allowEvolution );
			if ( result == Condition.YES ) {
				if ( satisfyingCollection != null )
					satisfyingCollection.add( entity );
				}
			else if ( result == Condition.DONT_KNOW ) {
				if ( restCollection != null )
					restCollection.add( entity );
				}
			else {
				if ( otherCollection != null )
					otherCollection.add( entity );
				}
			}
		}

	private static class Keys extends AbstractCollection {
		final Collection objects;

		public Keys( Collection objects ) {
			this.objects = objects;
			}

		public int size() {
			return objects.size();
			}

		/**
		 * Linear scan comparing keys; null never matches.
		 */
		public boolean contains( Object object ) {
			if ( object == null )
				return false;
			for ( Iterator iterator = objects.iterator(); iterator.hasNext(); ) {
				Entity entity = (Entity) iterator.next();
				if ( entity.getKey().equals( object ) )
					return true;
				}
			return false;
			}

		public Iterator iterator() {
			return new Iterator() {
				final Iterator iterator = objects.iterator();

				public boolean hasNext() {
					return iterator.hasNext();
					}

				public Object next() {
					return ( (Entity) iterator.next() ).getKey();
					}

				public void remove() {
					throw new UnsupportedOperationException();
					}
				};
			}
		}

	/**
	 * BO-specific exceptions are excluded first, even if their message mentions "socket". The
	 * message check is case-sensitive.
	 */
	public static boolean isConnectionLost( SQLException ex ) {
		if ( isBOSpecificException( ex ) )
			return false; // BO specific exception - not a lost connection

		if ( ex.getMessage() != null && ex.getMessage().indexOf( "socket" ) != -1 )
			return true;

		switch ( ex.getErrorCode() ) {
			case 17002:
				return true;
			case 17009: // "Closed Connection"
				return true;
			case 1012: // "ORA-01012: not logged on"
				return true;
			}
		return false;
		}

	public static boolean isBOSpecificException( SQLException ex ) {
		if ( ex instanceof RecordCouldNotBeSavedException )
			return true;
		if ( ex instanceof RecordDoesNotExistException )
			return true;
		if ( ex instanceof DatabaseComodificationException )
			return true;
		if ( ex instanceof SQLProcessingAbortedException )
			return true;
		return false;
		}

	/**
	 * Same as isBOSpecificException except that SQLProcessingAbortedException is not counted.
	 */
	public static boolean isCacheConsistencyProblem( SQLException ex ) {
		if ( ex instanceof RecordCouldNotBeSavedException )
			return true;

		if ( ex instanceof RecordDoesNotExistException )
			return true;

		if ( ex instanceof DatabaseComodificationException )
			return true;
		return false;
		}

	}
