/*
 * Hands out sequential names table$001, table$002 and onward from one shared counter; synchronized
 * so concurrent calls do not interleave their updates.
 */
package torn.bo.util;

public class Symbols {
	private static char[] tableName = {'t','a','b','l','e','$','0','0','0'};

	public static synchronized String genTableName() {
		// Increments the last digit with carry, so table$009 becomes table$010.
		tableName[ tableName.length - 1 ]++;
		if ( tableName[ tableName.length - 1 ] > '9' ) {
			tableName[ tableName.length - 1 ] = '0';
			tableName[ tableName.length - 2 ]++;
			if ( tableName[ tableName.length - 2 ] > '9' ) {
				tableName[ tableName.length - 2 ] = '0';
				tableName[ tableName.length - 3 ]++;
				if ( tableName[ tableName.length - 3 ] > '9' ) // wrap around after 999
					tableName[ tableName.length - 3 ] = '0';
				}
			}
		return new String(tableName);
		}

	}
