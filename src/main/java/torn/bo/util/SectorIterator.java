package torn.bo.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class wraps a given iterator allowing to divide elements of the underlying iterator into chunks of a given size.
 */
public class SectorIterator implements Iterator {
	private final Iterator iterator;
	private int sectorSize;
	private int sectorPos;

	/**
	 * Creates SectorIterator that uses the given iterator and accepts sectors of the given length.
	 */
	public SectorIterator( Iterator iter, int length ) {
		this.iterator = iter;
		this.sectorSize = length;
		// Starts as if a sector were just finished, so nextSector must be called before the first
		// next.
		this.sectorPos = length;
		}

	public Object next() {
		if ( sectorPos >= sectorSize )
			throw new NoSuchElementException();
		sectorPos++;
		return iterator.next();
		}

	public void remove() {
		if ( sectorPos == 0 )
			throw new NoSuchElementException();
		iterator.remove();
		}

	public boolean hasNext() {
		return ( sectorPos < sectorSize ) && iterator.hasNext();
		}

	public boolean hasNextSector() {
		return iterator.hasNext();
		}

	/**
	 * Only allowed once the current sector is used up. Five elements in sectors of 2 come as 2, 2
	 * and 1.
	 */
	public void nextSector() {
		if ( !hasNextSector() )
			throw new NoSuchElementException();
		if ( sectorPos < sectorSize )
			throw new RuntimeException( "Cannot move to next sector before the end of the current sector is reached" );
		sectorPos = 0;
		}
	}
