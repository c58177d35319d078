package torn.bo.util;

import java.util.Collection;

import torn.bo.types.SQLTypeHandler;

/**
 * Contains common methods used for preparing IN and NOT_IN SQL statements.
 */
public class SQLUtils {

	/**
	 * Appends SQL expression for checking if the given column contains any values from the passed-in collection.
	 * If the collection contains only one element the appended expression will contain "=" sign, otherwise the "IN"
	 * operator will be used. If the size of the passed-in collection exceeds the passed-in maximum list size,
	 * the values are split into several IN lists joined with OR.
	 */
	public static void appendInStatement( StringBuffer buffer, String column, Collection collection, SQLTypeHandler typeHandler, int oracle_maxListSize ) {
		int size = collection.size();
		if ( size == 1 ) {
			buffer.append( column ).append( " = " ).append( typeHandler.format( collection.iterator().next() ) );
			}
		else if ( size > oracle_maxListSize ) {
			buffer.append( "( " );
			SectorIterator iterator = new SectorIterator( collection.iterator(), oracle_maxListSize );
			boolean wasFirst = false;
			while ( iterator.hasNextSector() ) {
				if ( wasFirst )
					buffer.append( " OR " );
				else
					wasFirst = true;
				iterator.nextSector();
				buffer.append( column ).append( " IN ( " );
				BOUtils.append( buffer, typeHandler, iterator );
				buffer.append( " )" );
				}
			buffer.append( " )" );
			}
		else {
			buffer.append( column ).append( " IN ( " );
			BOUtils.append( buffer, typeHandler, collection.iterator() );
			buffer.append( " )" );
			}
		}

	public static void appendNotInStatement( StringBuffer buffer, String column, Collection collection, SQLTypeHandler typeHandler, int oracle_maxListSize ) {
		int size = collection.size();
		if ( size == 1 ) {
			buffer.append( column ).append( " <> " ).append( typeHandler.format( collection.iterator().next() ) );
			}
		else if ( size > oracle_maxListSize ) {
			buffer.append( "( " );
			SectorIterator iterator = new SectorIterator( collection.iterator(), oracle_maxListSize );
			boolean wasFirst = false;
			while ( iterator.hasNextSector() ) {
				if ( wasFirst )
					buffer.append( " AND " );
				else
					wasFirst = true;
				iterator.nextSector();
				buffer.append( column ).append( " NOT IN ( " );
				BOUtils.append( buffer, typeHandler, iterator );
				buffer.append( " )" );
				}
			buffer.append( " )" );
			}
		else {
			buffer.append( column ).append( " NOT IN ( " );
			BOUtils.append( buffer, typeHandler, collection.iterator() );
			buffer.append( " )" );
			}
		}

	}
