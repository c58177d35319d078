package torn.bo.types;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DatabaseOperation;
import torn.bo.Entity;
import torn.bo.IllegalOperationException;
import torn.bo.meta.EntityMetaData;

/**
 * Binary LOB handling for Oracle. Data is read and written through oracle.sql.BLOB locators
 * selected by the owner entity's key.
 */
public class OracleBlobHandler extends LobHandler
{
  /**
   * Returns locator for the BLOB field of the owner entity.
   * To obtain write BLOB (with ability to update), record lock is acquired.
   * To obtain read-only BLOB, no locks are acquired.
   * @param lock determinating whether lock should be acquired when getting BLOB.
   * @return locator for the BLOB
   * @throws DBException thrown in case of database error or object being lost
   */
  private BLOB getBLOB(final boolean lock) throws DBException
  {
    return (BLOB)getModule().execute(new DatabaseOperation()
    {
      final EntityMetaData metaData = getContainer().getMetaData();

      public Object run(ConnectionContext ctx) throws SQLException
      {
        BLOB blob = fetchBLOB(ctx);
        // A NULL column has no locator to stream into. The column is set to EMPTY_BLOB() and
        // selected again, so callers always get a non-null locator.
        if (blob == null)
        {
          // the BLOB field is null
          createEmptyBLOB(ctx);
          blob = fetchBLOB(ctx);
          if (blob==null)
            throw new SQLException("Unexpected error creating BLOB");
        }
        return blob;
      }

      /**
       * Fetches (opens) the BLOB field of the owner object for modification
       * The row has to be already present in database
       */
      BLOB fetchBLOB(ConnectionContext ctx) throws SQLException
      {
        ResultSet rs = ctx.executeQuery(
          "SELECT "+getLobField()+" FROM "+metaData.getTableName()+" WHERE "
          +metaData.getKeyColumnName()+" = "+metaData.getKeySQLTypeHandler().format(getOwnerKey())+
          (lock? " FOR UPDATE NOWAIT": ""));
        try
        {
          rs.next();
          // The locator is read through the Oracle driver's result set, so this needs an
          // OracleResultSet.
          return ((OracleResultSet)rs).getBLOB(1);
        }
        finally
        {
          rs.close();
        }
      }

      /**
       * Fills the BLOB field of the owner object with EMPTY_BLOB
       * The row has to be already present in the database
       */
      void createEmptyBLOB(ConnectionContext ctx) throws SQLException
      {
        // fill the BLOB column with EMPTY_BLOB
        ctx.executeUpdate("UPDATE "+metaData.getTableName()+" SET "+getLobField()+" = EMPTY_BLOB()"
          +" WHERE "+metaData.getKeyColumnName()+" = "+metaData.getKeySQLTypeHandler().format(getOwnerKey()));
        // This commit ends the transaction and drops any lock the first fetch took. The second
        // fetch locks the row again when lock is set.
        ctx.commit();
      }
    });
  }

  protected long length(Object lob) throws SQLException
  {
    return ((BLOB)lob).length();
  }

  protected void clearImpl() throws DBException
  {
    final Entity owner = getOwner();
    // The column is reset to EMPTY_BLOB() rather than NULL, and the change is committed at once.
    BLOB blob = (BLOB)getModule().execute(new DatabaseOperation()
    {
      public Object run(ConnectionContext ctx) throws SQLException
      {
        EntityMetaData metaData = owner.getMetaData();
        // fill the BLOB column with EMPTY_BLOB
        ctx.executeUpdate("UPDATE "+metaData.getTableName()+" SET "+getLobField()+" = EMPTY_BLOB()"
          +" WHERE "+metaData.getKeyColumnName()+" = "+metaData.getKeySQLTypeHandler().format(owner.getKey()));
        ctx.commit();
        return null;
      }
    });
  }

  protected Object getLob(boolean lockRecord) throws DBException
  {
    return getBLOB(lockRecord);
  }

  /**
   * Nothing is cleared here. Leftover bytes past the new content are cut off when the trimming
   * output stream is closed.
   */
  protected Object getEmptyLob(boolean lockRecord) throws DBException
  {
    return getBLOB(lockRecord);
  }

  protected InputStream getLobInputStream(Object lob) throws SQLException
  {
    return ((BLOB)lob).getBinaryStream();
  }

  protected OutputStream getLobOutputStream(Object lob) throws SQLException
  {
    // On close, the BLOB is trimmed to the byte count written. Writing 10 bytes over a 100-byte
    // BLOB leaves a length of 10, not 100.
    return OracleLobUtils.trimmingOutputStream(lob, ((BLOB)lob).getBinaryOutputStream());
  }

  protected int getChunkSize(Object lob) throws SQLException
  {
    return ((BLOB)lob).getChunkSize();
  }

  protected void rollback() throws DBException
  {
    try
    {
      getModule().getConnectionContext().rollback();
    }
    catch (SQLException e)
    {
      throw new DBException(e);
    }
  }

  protected Reader getLobReader(Object lob) throws SQLException
  {
    // BLOB content is bytes, so only the binary stream methods apply.
    throw new IllegalOperationException("BLOB does not support Unicode streams");
  }

  protected Writer getLobWriter(Object lob) throws SQLException
  {
    throw new IllegalOperationException("BLOB does not support Unicode streams");
  }
}
