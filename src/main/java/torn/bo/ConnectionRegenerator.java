package torn.bo;

import java.sql.Connection;

/** 
 * Interface used in case of lost <code>Connection</code>.
 */

public interface ConnectionRegenerator
{
    /** Returns new <code>Connection</code> replacing the broken one. */

  Connection regenerateConnection (Connection broken);
}
