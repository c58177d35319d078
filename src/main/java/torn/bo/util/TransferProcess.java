package torn.bo.util;

import java.io.IOException;

import torn.bo.DBException;

public interface TransferProcess {

	/**
	 * Transfers the next chunk of data.
	 */
	public void nextChunk() throws DBException, IOException;

	/**
	 * Aborts the process of data transfer and disposes all resources that were used by this object.
	 */
	public void abort();

	/**
	 * Returns the count of “chunks” into which this process divides the data to transfer.
	 */
	public int getChunkCount();
	}
