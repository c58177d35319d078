/*
 * Immutable pair of non-null keys, equal only to a pair with equal elements in the same order,
 * with a lazily cached hash.
 */
package torn.bo.util;

public class KeyPair {
	private final Object first, second;
	/**
	 * -1 marks an uncomputed hash, so a pair whose sum is -1 recomputes it on every call.
	 */
	private int hash = -1;

	public KeyPair( Object first, Object second ) {
		if ( first == null || second == null )
			throw new IllegalArgumentException();
		this.first = first;
		this.second = second;
		}

	public Object getFirst() {
		return first;
		}

	public Object getSecond() {
		return second;
		}

	public boolean equals( Object object ) {
		// Unequal hashes reject early; swapped pairs share a hash but still fail the element
		// checks.
		if ( !( object instanceof KeyPair ) || hashCode() != object.hashCode() )
			return false;
		KeyPair keyPair = (KeyPair) object;
		return first.equals( keyPair.getFirst() ) && second.equals( keyPair.getSecond() );
		}

	public int hashCode() {
		if ( hash == -1 )
			hash = first.hashCode() + second.hashCode();
		return hash;
		}

	public String toString() {
		return new StringBuffer().append( "( " ).append( first ).append( ", " ).append( second ).append( " )" ).toString();
		}
	}
