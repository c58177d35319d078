/*
 * Callback that receives two keys per call through consume.
 */
package torn.bo.util;

public interface KeyPairConsumer {

	public void consume( Object key1, Object key2 );

	}
