/*
 * Makes a LOB output stream or writer cut the LOB down to exactly what was written through it.
 * Each wrapper counts what it passes on to the wrapped stream and, on close, calls trim, which
 * runs dbms_lob.trim on the LOB's own connection.
 */
package torn.bo.types;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

class OracleLobUtils
{
  private static CallableStatement getTrimStatement(Connection conn) throws SQLException
  {
    return conn.prepareCall("BEGIN dbms_lob.trim(:p_lob, :p_length); END;");
  }

  /**
   * Trims the given LOB to the given length, cutting off any data
   * left after the newly written content.
   */
  static void trim(Object lob, long length) throws IOException
  {
    try
    {
      // Only CLOB and BLOB are accepted here, because anything that is not a CLOB is cast to BLOB.
      CallableStatement stmt = getTrimStatement(
        lob instanceof CLOB ?
          ((CLOB)lob).getConnection():
          ((BLOB)lob).getConnection()
      );
      try
      {
        stmt.setObject(1, lob);
        stmt.setLong(2, length);
        stmt.executeUpdate();
      }
      finally
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      throw new IOException(e.getMessage());
    }
  }
  
  static OutputStream trimmingOutputStream(final Object lob, final OutputStream stream)
  {
    return new OutputStream() {
      // Counts bytes; example: a LOB holding 1000 bytes that gets 300 bytes written is trimmed to
      // 300 on close.
      long totalLen = 0;
      public void close() throws IOException
      {
        // Closing first lets buffered data reach the LOB before the trim runs.
        stream.close();
        OracleLobUtils.trim(lob, totalLen);
      }
      public void flush() throws IOException
      {
        stream.flush();
      }
      public void write(int b) throws IOException
      {
        stream.write(b);
        totalLen++;
      }
      public void write(byte[] b, int off, int len) throws IOException
      {
        stream.write(b, off, len);
        totalLen += len;
      }
    };
  }

  static Writer trimmingWriter(final Object lob, final Writer writer)
  {
    return new Writer() {
      long totalLen = 0;
      public void close() throws IOException
      {
        writer.close();
        OracleLobUtils.trim(lob, totalLen);
      }
      public void flush() throws IOException
      {
        writer.flush();
      }
      // Writer's other write methods pass through this one, so every character is counted.
      public void write(char[] cbuf, int off, int len) throws IOException
      {
        writer.write(cbuf, off, len);
        totalLen += len;
      }
    };
  }

}
