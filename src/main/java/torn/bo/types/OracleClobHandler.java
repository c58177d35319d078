package torn.bo.types;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DatabaseOperation;
import torn.bo.Entity;
import torn.bo.meta.EntityMetaData;

/**
  * ClobHandler for Oracle database, working with CLOB's of character data.
  */
public class OracleClobHandler extends LobHandler
{
  /**
   * Returns locator for the CLOB field of the owner entity.
   * An empty CLOB is created if the field is null.
   * @param create not used
   * @param lock if true, that record is locked by SELECT... FOR UPDATE NOWAIT
   * @return locator for the CLOB
   * @throws DBException in case of database error or object being lost
   */
  private CLOB getCLOB(final boolean create, final boolean lock) throws DBException
  {
    return (CLOB)getModule().execute(new DatabaseOperation()
    {
      final EntityMetaData metaData = getContainer().getMetaData();

      public Object run(ConnectionContext ctx) throws SQLException
      {
        Object clob = fetchCLOB(ctx);
        if (clob == null)
        {
          // the CLOB field is null
          createEmptyCLOB(ctx);
          clob = fetchCLOB(ctx);
          if (clob==null)
            throw new SQLException("Unexpected error creating CLOB");
        }
        return clob;
      }

      /**
       * Fetches (opens) the CLOB field of the owner object for modification
       * The row has to be already present in database
       */
      Object fetchCLOB(ConnectionContext ctx) throws SQLException
      {
        ResultSet rs = ctx.executeQuery(
          "SELECT "+getLobField()+" FROM "+metaData.getTableName()+" WHERE "
          +metaData.getKeyColumnName()+" = "+metaData.getKeySQLTypeHandler().format(getOwnerKey())+
          (lock? " FOR UPDATE NOWAIT": ""));
        try
        {
          rs.next();
          return ((OracleResultSet)rs).getCLOB(1);
        }
        finally
        {
          rs.close();
        }
      }

      /**
       * Fills the CLOB field of the owner object with EMPTY_CLOB
       * The row has to be already present in the database
       */
      void createEmptyCLOB(ConnectionContext ctx) throws SQLException
      {
        // fill the CLOB column with EMPTY_CLOB
        ctx.executeUpdate("UPDATE "+metaData.getTableName()+" SET "+getLobField()+" = EMPTY_CLOB()"
          +" WHERE "+metaData.getKeyColumnName()+" = "+metaData.getKeySQLTypeHandler().format(getOwnerKey()));
        ctx.commit();
      }
    });
  }


  protected long length(Object lob) throws SQLException
  {
    return ((CLOB)lob).length();
  }

  protected void clearImpl() throws DBException
  {
    // fill CLOB with EMPTY_CLOB instead of null
    final Entity owner = getOwner();
    CLOB clob = (CLOB)getModule().execute(new DatabaseOperation()
    {
      public Object run(ConnectionContext ctx) throws SQLException
      {
        EntityMetaData metaData = owner.getMetaData();
        // fill the CLOB column with EMPTY_CLOB
        ctx.executeUpdate("UPDATE "+metaData.getTableName()+" SET "+getLobField()+" = EMPTY_CLOB()"
          +" WHERE "+metaData.getKeyColumnName()+" = "+metaData.getKeySQLTypeHandler().format(owner.getKey()));
        ctx.commit();
        return null;
      }
    });
  }

  protected Object getLob(boolean lockRecord) throws DBException
  {
    return getCLOB(false, lockRecord);
  }

  protected Object getEmptyLob(boolean lockRecord) throws DBException
  {
    return getCLOB(true, lockRecord);
  }

  protected InputStream getLobInputStream(Object lob) throws SQLException
  {
    return ((CLOB)lob).getAsciiStream();
  }

  protected OutputStream getLobOutputStream(Object lob) throws SQLException
  {
    return OracleLobUtils.trimmingOutputStream(lob, ((CLOB)lob).getAsciiOutputStream());
  }

  protected Reader getLobReader(Object lob) throws SQLException
  {
    return ((CLOB)lob).getCharacterStream();
  }

  protected Writer getLobWriter(Object lob) throws SQLException
  {
    return OracleLobUtils.trimmingWriter(lob, ((CLOB)lob).getCharacterOutputStream());
  }

  protected int getChunkSize(Object lob) throws SQLException
  {
    return ((CLOB)lob).getChunkSize();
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

}
