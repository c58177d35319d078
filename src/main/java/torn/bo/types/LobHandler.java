package torn.bo.types;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DatabaseModule;
import torn.bo.DatabaseOperation;
import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.bo.EntityStub;
import torn.bo.util.BytesTransferProcess;
import torn.bo.util.TransferProcess;
import torn.cache.Cache;

/** The base class for classes that handle LOB fields of entities.
* Subclasses provide the database-specific access to the LOB object;
* this class implements reading, writing, progressive transfers and
* caching of the LOB contents on top of it.
*
* @see torn.bo.util.TransferProcess
*/
public abstract class LobHandler {

  private EntityStub ownerStub;
  private String lobField;
  private Object uniqueId;

  /**
   * Shared by all handlers and keyed by each handler's uniqueId. While it is null, every cache
   * method does nothing and every read goes to the LOB.
   */
  private static Cache lobCache = null;

  protected LobHandler() {
  };


  /** Get the lob field name. */
  public String getLobField() {
    return lobField;
  }

  /** Initializes this handler with owning entity (or rather, stub)
  * and field name.
  */
  final void init(Object pUniqueId, Entity owner, String lobField) {
    this.uniqueId = pUniqueId;
    // Only a stub of the owner is kept. getOwner() may have to fetch the entity, while
    // getOwnerKey() tries to avoid that.
    this.ownerStub = new EntityStub(owner);
    this.lobField = lobField;
  }

  /** Get the owner's entity container. */
  public EntityContainer getContainer() {
    return ownerStub.getContainer();
  }

  /** Shorthand for getContainer().getModule() invoking. */
  public DatabaseModule getModule() {
    return ownerStub.getContainer().getModule();
  }

  /** Get the owner of this LOB. */
  public Entity getOwner() throws DBException {
    return ownerStub.getEntity();
  }

  /** Get the owner key (an attempt to get value avoiding fetching the entity whole). */
  public Object getOwnerKey() {
    return ownerStub.getKey();
  }

  /** Get the underlying lob (not in exclusive mode). */
  public Object getLob() throws DBException {
    return getLob(false);
  }

  public String toString() {
    return "LOB handler #" + uniqueId;
  }

  // ----------------------------------------
  // Actual field operations
  // ----------------------------------------


  /** Computes the length of the currently assigned lob. Cached bytes
  * are used if available, otherwise the length is taken from the LOB object.
  */
  public long length() throws DBException {
    // Only a cached byte array gives the length here. A cached String falls through to the LOB
    // length, because its char count need not equal the stored length.
    byte[] b = getCachedBytes();
    if(b != null) {
      return b.length;
    }
    try {
      return length(getLob(false));
    } catch(SQLException sqle) {
      throw new DBException(sqle);
    }
  }

  /** Clears the contents of the LOB field. */
  public void clear() throws DBException {
    try {
      clearImpl();
      // The cache entry is removed only after clearImpl() succeeds. If clearImpl() fails, the
      // transaction is rolled back and the cache is left as it was.
      flushCachedData();
    } catch(DBException dbe) {
      rollback();
      throw dbe;
    }
  }

  /** Puts the byte contents to this lob, using the LOB output stream. */
  public void putBytes(final byte[] bytes) throws DBException {
    Object lob = getEmptyLob(true);
    getModule().execute(new DatabaseOperation() {
        public Object run(ConnectionContext context) throws SQLException {
          try {
            OutputStream os = getLobOutputStream(lob);
            os.write(bytes);
            os.close();
          } catch(IOException ioe) {
            throw new SQLException(ioe.getMessage());
          }

          // The stream is closed before the commit so that everything written is part of the
          // committed data.
          context.commit();

          return null;
        }
      });
    // The cache is updated only after the operation returns, so a failed write never replaces the
    // cached contents.
    cacheData(bytes); // cache the data
  }

  /** Reads the content of the BLOB field into the byte array. The byte array
  * may have been cached during another conversation. */
  public byte[] getBytes() throws DBException {
    byte[] ba = getCachedBytes();
    if(ba != null) {
      return ba;
    }
    try {
      final Object lob = getLob(false);
      ba = (byte[]) getModule().execute(new DatabaseOperation() {
          public Object run(ConnectionContext context) throws SQLException {
            try {
              final long len = length(lob);
              InputStream is = getLobInputStream(lob);
              byte[] ba = new byte[(int) len];
              int n = 0, c;
              // A single read may return fewer bytes than asked. The loop keeps reading until the
              // array is full or the stream returns 0 or -1.
              while(n < ba.length && (c = is.read(ba, n, ba.length - n)) > 0) {
                n += c;
              }
              is.close();

              return ba;

            } catch(IOException ioe) {
              throw new SQLException(ioe.getMessage());
            }
          }
        });
    } catch(DBException dbe) {
      rollback();
      throw dbe;
    }
    cacheData(ba);
    return ba;
  }

  /** Treats the contents of this lob as a string, using getLobReader()
  * method. The string may have been cached during another conversation. */
  public String getString() throws DBException {
    String str = getCachedString();
    if(str != null) {
      return str;
    }
    final Object lob = getLob(false);
    str = (String) getModule().execute(new DatabaseOperation() {
        public Object run(ConnectionContext context) throws SQLException {
          try {
            final long len = length(lob);

            Reader r = getLobReader(lob);
            char[] buf = new char[(int) len];
            int n = 0, c;
            while(n < buf.length && (c = r.read(buf, n, buf.length - n)) > 0) {
              n += c;
            }
            r.close();
            // Only the n characters actually read go into the string, so a short read gives a
            // shorter string.
            return new String(buf, 0, n);
          } catch(IOException ioe) {
            throw new SQLException(ioe.getMessage());
          }
        }
      });
    // The value is cached as a String, so a later getBytes() or length() will not use it.
    // getBytes() reads the LOB again and then replaces this entry with bytes.
    cacheData(str);
    return str;
  }

  /** Puts the string contents to this lob, using a writer obtained from getLobWriter() method. */
  public void putString(final String str) throws DBException {
    try {
      final Object lob = getEmptyLob(true);
      getModule().execute(new DatabaseOperation() {
          public Object run(ConnectionContext context) throws SQLException {
            try {
              Writer w = getLobWriter(lob);
              w.write(str);
              w.close();
              context.commit();
            } catch(IOException ioe) {
              throw new SQLException(ioe.getMessage());
            }
            return null;
          }
        });
      cacheData(str);


    } catch(DBException dbe) {
      rollback();
      throw dbe;
    }

  }

  /** Puts contents given in an input stream. */
  public void putStream(final InputStream inStream) throws DBException, IOException {
    // The stream contents are not kept anywhere, so the old cache entry is dropped instead of
    // being replaced.
    flushCachedData(); // no cache
    try {
      final Object lob = getEmptyLob(true);
      getModule().execute(new DatabaseOperation() {
          public Object run(ConnectionContext context) throws SQLException {
            try {
              int chunkSize = getChunkSize(lob);
              BufferedInputStream bufInStream =
                new BufferedInputStream(inStream, chunkSize);
              OutputStream outStream = getLobOutputStream(lob);
              byte[] buf = new byte[chunkSize];
              int c;
              while((c = bufInStream.read(buf, 0, chunkSize)) > 0) {
                outStream.write(buf, 0, c);
              }
              outStream.flush();
              outStream.close();

              context.commit();
              return null;
            } catch(IOException ioe) {
              throw new SQLException(ioe.getMessage());
            }
          }
        });
    } catch(DBException dbe) {
      rollback();
      throw dbe;
    }

  }

  /** Gets all contents of lob as a stream. */
  public void getStream(final OutputStream outputStream) throws DBException, IOException {
    byte[] b = getCachedBytes();
    if(b != null) {
      outputStream.write(b);
      return;
    }
    // This also drops a cached String, because getCachedBytes() returns null for it.
    flushCachedData();
    final Object lob = getLob(false);
    getModule().execute(new DatabaseOperation() {
        public Object run(ConnectionContext context) throws SQLException {
          try {
            int chunkSize = getChunkSize(lob);
            OutputStream bufOutStream =
              new BufferedOutputStream(outputStream, chunkSize);
            InputStream inStream = getLobInputStream(lob);
            byte[] buf = new byte[chunkSize];
            int c;
            while((c = inStream.read(buf)) > 0) {
              bufOutStream.write(buf, 0, c);
            }
            inStream.close();
            // The wrapper is flushed but not closed, so the caller's stream stays open. The caller
            // owns it.
            bufOutStream.flush();
            return null;

          } catch(IOException ioe) {
            throw new SQLException(ioe.getMessage());
          }
        }
      });
  }

  /** Makes a stream transfer process for the contents. This can be
  * used to put through a TransferThread.
  */
  public TransferProcess getStreamTransferProcess(OutputStream outputStream)
    throws DBException, IOException {

    try {
      Object lob = getLob(false);
      final int length = (int) length(lob);
      final int chunkSize = getChunkSize(lob);
      final InputStream in = getLobInputStream(lob);
      final BufferedOutputStream out = new BufferedOutputStream(outputStream, chunkSize);

      return new TransferProcess()  {

        // This is length divided by chunkSize, rounded up. For example, 10000 bytes with a 4096
        // chunk size gives 2 + 1 = 3 chunks. An empty LOB gives 0 chunks, so nextChunk() never
        // writes or flushes.
        final int chunkCount = length / chunkSize + (length % chunkSize > 0 ? 1 : 0);
        final byte data[] = new byte[chunkSize];
        int chunkLeft = chunkCount;

        public void nextChunk() throws DBException, IOException {
          try {
            if(chunkLeft > 0) {
              int read = 0, c;
              try {
                // Each call fills a whole chunk unless the LOB stream ends first. Only the last
                // chunk is shorter.
                while(read < chunkSize && (c = in.read(data, read, chunkSize - read)) > 0) {
                  read += c;
                }
              } catch(IOException e) {
                throw new DBException(e);
              }
              out.write(data, 0, read);

              // Finish loading
              if(--chunkLeft == 0)  {
                out.flush();
                in.close();
                // The data passed through the caller's stream and was not kept, so there is
                // nothing to cache.
                flushCachedData();
              }
            }
          } catch(IOException ioe) {
            // abort() closes only the LOB input. The caller's output stream is left open.
            abort();
            throw ioe;
          } catch(DBException e)  {
            abort();
            throw e;
          }
        }

        public void abort() {
          try {
            in.close();
          } catch(IOException ee) {
          }
        }

        public int getChunkCount() {
          return chunkCount;
        }

      };
    } catch(SQLException sqle) {
      throw new DBException(sqle);
    }

  }

  /** Creates a bytes transfer process, which allows to read the
  * contents progressively. The read bytes are cached when the last
  * chunk has been read.
  */
  public BytesTransferProcess getBytesTransferProcess() throws DBException {
    try {
      Object lob = getLob(false);
      final int length = (int) length(lob);
      final int chunkSize = getChunkSize(lob);
      final InputStream in = getLobInputStream(lob);

      return new BytesTransferProcess()  {

        final int chunkCount = length / chunkSize + (length % chunkSize > 0 ? 1 : 0);
        // The whole LOB is read into this one array, and each chunk fills the next slice of it.
        final byte data[] = new byte[length];
        int chunkLeft = chunkCount;
        int bytesRead = 0;

        public void nextChunk() throws DBException {
          try {
            if(chunkLeft > 0) {
              // The end is capped at length. For example, with 10000 bytes and a 4096 chunk size,
              // the third call reads positions 8192 to 10000.
              int end = Math.min(bytesRead + chunkSize, length), c;
              while(bytesRead < end && (c = in.read(data, bytesRead, end - bytesRead)) > 0) {
                bytesRead += c;
              }

              // Finish loading
              if(--chunkLeft == 0) {
                in.close();
                // Data is cached only after the last chunk, so a partly filled array is never
                // cached. getBytes() can still return it before that point.
                cacheData(data);
              }
            }
          } catch(IOException e) {
            abort();
            throw new DBException(e);
          }
        }

        public void abort() {
          try {
            in.close();
          } catch(IOException ee) {
          }
        }

        public int getChunkCount() {
          return chunkCount;
        }

        public byte[] getBytes() {
          return data;
        }

      };
    } catch(SQLException sqle) {
      throw new DBException(sqle);
    }

  }

  /** Creates a bytes transfer process that writes the given data
  * into the LOB chunk by chunk. */
  public BytesTransferProcess putBytesTransferProcess(final byte[] data)
    throws DBException  {

    try {
      Object lob = getEmptyLob(true);
      // The emptied LOB is committed before writing starts. The chunks are then written outside a
      // DatabaseOperation, and the last chunk commits again.
      getModule().getConnectionContext().commit();
      final int chunkSize = getChunkSize(lob);
      final OutputStream out = getLobOutputStream(lob);

      return new BytesTransferProcess()  {

        int bytesLeft = data.length;
        final int chunkCount = data.length / chunkSize +
          (data.length % chunkSize > 0 || data.length == 0 ? 1 : 0);
        int chunkLeft = chunkCount;

        public byte[] getBytes() {
          return data;
        }

        public void nextChunk() throws DBException, IOException {
          try {
            if(chunkLeft > 0) {
              int toWrite = Math.min(bytesLeft, chunkSize);
              try {
                // The offset is the number of bytes already written. For example, with 10000 bytes
                // and 5904 bytes left, writing starts at 4096.
                out.write(data, data.length - bytesLeft, toWrite);
              } catch(IOException e) {
                throw new DBException(e);
              }

              // Finish loading
              if(--chunkLeft == 0) {
                out.close();
                getModule().getConnectionContext().commit();
                cacheData(data);
              }

              // After the last chunk this can go negative. That does not matter because chunkLeft
              // is then 0 and nothing else reads it.
              bytesLeft -= chunkSize;
            }
          } catch(SQLException sqle)  {
            abort();
            throw new DBException(sqle);
          } catch(IOException ioe) {
            abort();
            throw ioe;
          } catch(DBException dbe)  {
            abort();
            throw dbe;
          }
        }

        // This is best effort: close and roll back, and ignore any failure from either step.
        public void abort() {
          try {
            out.close();
            rollback();
          } catch(IOException ee) {
          } catch(DBException dbe)  {
          }

        }

        public int getChunkCount() {
          return chunkCount;
        }
      };

    } catch(DBException dbe)  {
      // Any failure while preparing the process rolls back, including a failure after the first
      // commit.
      rollback();
      throw dbe;
    } catch(SQLException sqle)  {
      rollback();
      throw new DBException(sqle);
    }
  }

  /** Creates a transfer process that writes the contents of an input
  * stream into the LOB. The <code>inputLength</code> argument must state
  * the exact length of the input data.
  */
  public TransferProcess putStreamTransferProcess(final InputStream in, final int inputLength)
    throws DBException, IOException {

    try {
      final Object lob = getEmptyLob(true);
      getModule().getConnectionContext().commit();
      final int chunkSize = getChunkSize(lob);
      final OutputStream out = getLobOutputStream(lob);
      final DataInputStream bufInStream = new DataInputStream(new BufferedInputStream(in, chunkSize));

      return new TransferProcess()  {
        final int chunkCount = inputLength / chunkSize +
          (inputLength % chunkSize > 0 || inputLength == 0 ? 1 : 0);
        final byte data[] = new byte[chunkSize];
        int chunkLeft = chunkCount;
        int bytesLeft = inputLength;

        public void nextChunk() throws DBException, IOException {
          try {
            if(chunkLeft > 0) {
              int read = Math.min(bytesLeft, chunkSize);
              // readFully() throws an EOFException if the stream ends before inputLength bytes.
              // That goes through the IOException path and aborts the transfer.
              bufInStream.readFully(data, 0, read);
              bytesLeft -= read;
              try {
                out.write(data, 0, read);
              } catch(IOException e) {
                throw new DBException(e);
              }

              // Finish loading
              if(--chunkLeft == 0) {
                out.close();
                getModule().getConnectionContext().commit();
                // The written contents are not kept, so the cache entry is removed instead of
                // being replaced.
                flushCachedData();
              }
            }
          } catch(SQLException sqle)  {
            abort();
            throw new DBException(sqle);
          } catch(IOException ioe) {
            abort();
            throw ioe;
          } catch(DBException dbe)  {
            abort();
            throw dbe;
          }
        }

        public void abort() {
          try {
            out.close();
            rollback();
          } catch(IOException ee) {
          } catch(DBException dbe)  {
          }
        }

        public int getChunkCount() {
          return chunkCount;
        }

      };

    } catch(DBException dbe)  {
      rollback();
      throw dbe;
    } catch(SQLException sqle)  {
      rollback();
      throw new DBException(sqle);
    }
  }


  // ----------------------------------------
  // Abstract methods
  // ----------------------------------------

  /** Rolls back the transaction. Called when an exception occurs
  * while handling the LOB.
  */
  protected abstract void rollback() throws DBException;

  /** Must return the LOB object to work with, obtained for this
  * entity, optionally in exclusive mode.
  */
  protected abstract Object getLob(boolean exclusive) throws DBException;

  /** Gets the blank LOB (so that it does not contain old data),
  * optionally in exclusive mode.
  */
  protected abstract Object getEmptyLob(boolean exclusive) throws DBException;

  /** Gets an input stream over the contents of the LOB object. */
  protected abstract InputStream getLobInputStream(Object o) throws SQLException;

  /** Gets an output stream over the LOB object. */
  protected abstract OutputStream getLobOutputStream(Object o) throws SQLException;

  /** Gets a reader over the contents of the LOB object. */
  protected abstract Reader getLobReader(Object o) throws SQLException;

  /** Gets a writer over the LOB object. */
  protected abstract Writer getLobWriter(Object o) throws SQLException;

  /** Used when getting progressive streams. */
  protected abstract int getChunkSize(Object o) throws SQLException;

  /** This method must properly compute the length of LOB. */
  protected abstract long length(Object o) throws SQLException;

  /**
   * Called by clear(). If it throws a DBException, clear() rolls back the transaction.
   */
  protected abstract void clearImpl() throws DBException;

  // ----------------------------------------
  // Caching
  // ----------------------------------------

  public static Cache getLobCache() {
    return lobCache;
  }
  public static void setLobCache(Cache cache) {
    lobCache = cache;
  }

  private byte[] getCachedBytes() {
    Object o = getCachedData();
    if(o instanceof byte[]) {
      return (byte[]) o;
    } else {
      return null;
    }
  }

  private String getCachedString() {
    Object o = getCachedData();
    if(o instanceof String) {
      return (String) o;
    } else {
      return null;
    }
  }

  /** Gets LOB data cached for this LOB handler. */
  public Object getCachedData() {
    // The cache is looked up by uniqueId only, so handlers created with the same id share one
    // entry.
    return lobCache != null ? lobCache.get(uniqueId) : null;
  }

  /** Flushes cached data. */
  public void flushCachedData() {
    if(lobCache != null) {
      lobCache.remove(uniqueId);
    }
  }

  /** Cache the data associated with this LOB. */
  protected void cacheData(Object o) {
    if(lobCache != null) {
      lobCache.put(uniqueId, o);
    }
  }

}
