package torn.bo.util;

public interface BytesTransferProcess extends TransferProcess {

	/**
	 * Returns array with bytes obtained from last invocation of {@link #nextChunk()}.
	 */
	public byte[] getBytes();
	
	}
