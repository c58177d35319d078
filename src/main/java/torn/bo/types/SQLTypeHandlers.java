/*
 * Converts between Java values and Oracle SQL: each handler renders a value as a literal for a
 * hand-built statement and reads the same type back from a result set. Each handler is an
 * anonymous Handler whose constructor registers it in allHandlers under the class its getJavaClass
 * returns, so the map fills while the static fields are initialized, in declaration order.
 * getSQLTypeHandler then looks handlers up by exact class.
 */
package torn.bo.types;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains implementations of SQLTypeHandler for all types supported by the tool.
 * Handlers for particular types can be obtained by method
 * {@link #getSQLTypeHandler(Class)}.
 */
public class SQLTypeHandlers
{
  /**
   * Always throws, so the lines after a call to it in the extract methods never run.
   */
  private static void doesNotFit(SQLTypeHandler typeHandler)
  {
    throw new RuntimeException("Type of data received from query does not fit the handled type : "
      +typeHandler.getJavaClass().getName());
  }

  /**
   * Must be declared before the handler fields: static initializers run in textual order and each
   * Handler constructor puts itself into this map.
   */
  private static final Map allHandlers = new HashMap(23);

  private static final String NULL = "NULL";

  /**
   * Each Java pattern pairs with the Oracle pattern below it, so to_date parses what format wrote;
   * SimpleDateFormat keeps state while formatting, hence the synchronized block around each use.
   */
  private static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("dd/MM/yyyy");
  private static final String sqlDateFormatString = "DD/MM/YYYY";
  private static final SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm:ss");
  private static final String sqlTimeFormatString = "HH24:Mi:SS";
  private static final SimpleDateFormat sqlTimestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  private static final String sqlTimestampFormatString = "DD/MM/YYYY HH24:Mi:SS";


  public static final SQLTypeHandler
    stringHandler = new Handler()
    {
      public Class getJavaClass() { return stringClass == null ? (stringClass = classForName("java.lang.String")): stringClass; }

      public String format(Object x)
      {
        if (x == null) return NULL;
        String str = (String) x;
        // Fast path: with no quote inside, the value is simply wrapped in quotes.
        if (str.indexOf('\'') == -1)
          return new StringBuffer().append('\'').append(str).append('\'').toString();

        final int strLen = str.length();
        StringBuffer buf = new StringBuffer(strLen+10);
        buf.append('\'');
        for (int i=0; i<strLen; i++)
        {
          char ch = str.charAt(i);
          // Quotes are doubled, as SQL requires inside a literal; example: it's becomes 'it''s'.
          if (ch == '\'')
            buf.append("''");
          else
            buf.append(ch);
        }
        buf.append('\'');
        return new String(buf);
      }

      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        return rs.getString(idx);
      }
    },

    dateHandler = new Handler()
    {
      public Class getJavaClass() { return sqlDateClass == null ? (sqlDateClass = classForName("java.sql.Date")): sqlDateClass; }

      public String format(Object x)
      {
        if (x == null) return NULL;
        java.util.Date date = (java.util.Date) x;
        StringBuffer buf = new StringBuffer();
        buf.append("to_date('");
        // Produces to_date with the day, month and year text and the DD/MM/YYYY pattern; the time
        // of day is not part of the literal.
        synchronized (sqlDateFormat) { sqlDateFormat.format(x, buf, new FieldPosition(0)); }
        buf.append("', '"); buf.append(sqlDateFormatString); buf.append("')");
        return buf.toString();
      }

      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        return rs.getDate(idx);
      }
    },

    timeHandler = new Handler()
    {
      public Class getJavaClass() { return sqlTimeClass == null ? (sqlTimeClass = classForName("java.sql.Time")): sqlTimeClass; }

      public String format(Object x)
      {
        if (x == null) return NULL;
        java.util.Date date = (java.util.Date) x;
        StringBuffer buf = new StringBuffer();
        buf.append("to_date('");
        // Example: 14:05:09 is written as to_date('14:05:09', 'HH24:Mi:SS'), with no date part in
        // the literal.
        synchronized (sqlTimeFormat) { sqlTimeFormat.format(x, buf, new FieldPosition(0)); }
        buf.append("', '"); buf.append(sqlTimeFormatString); buf.append("')");
        return buf.toString();
      }

      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        return rs.getTime(idx);
      }
    },

    timestampHandler = new Handler()
    {
      public Class getJavaClass() { return sqlTimestampClass == null ? (sqlTimestampClass = classForName("java.sql.Timestamp")): sqlTimestampClass; }

      public String format(Object x)
      {
        if (x == null) return NULL;
        java.util.Date date = (java.util.Date) x;
        StringBuffer buf = new StringBuffer();
        buf.append("to_date('");
        // The pattern stops at whole seconds, so fractional seconds of a Timestamp are not in the
        // literal.
        synchronized (sqlTimestampFormat) { sqlTimestampFormat.format(x, buf, new FieldPosition(0)); }
        buf.append("', '"); buf.append(sqlTimestampFormatString); buf.append("')");
        return buf.toString();
      }

      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        return rs.getTimestamp(idx);
      }
    },

    bigDecimalHandler = new Handler()
    {
      public Class getJavaClass() { return bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")): bigDecimalClass; }
      public String format(Object x) { if (x == null) return NULL; return ((java.math.BigDecimal)x).toString(); }
      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        Object obj = rs.getObject(idx);
        if (obj == null) return null; // getObject(idx) returns null in case of empty value
        // Any non-null value that the driver does not return as BigDecimal is rejected through
        // doesNotFit.
        if (!(obj instanceof java.math.BigDecimal))
          doesNotFit(this);
        return obj;
      }
    },

    bigIntegerHandler = new Handler()
    {
      public Class getJavaClass() { return bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")): bigIntegerClass; }
      public String format(Object x) { if (x == null) return NULL; return ((java.math.BigInteger)x).toString(); }
      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        Object obj = rs.getObject(idx);
        if (obj == null) return null; // getObject(idx) returns null in case of empty value
        // The value arrives as BigDecimal, as for bigDecimalHandler, and is converted only if it
        // has no fractional digits.
        if (!(obj instanceof java.math.BigDecimal))
          doesNotFit(this);

        java.math.BigDecimal dec = (java.math.BigDecimal) obj;
        if (dec.scale() != 0) // scale is not 0, does not fit into BigInteger
          doesNotFit(this);

        // Example: 42 with scale 0 gives BigInteger 42; 4.20 has scale 2 and is rejected above.
        return dec.unscaledValue();
      }
    },

    doubleHandler = new Handler()
    {
      public Class getJavaClass() { return doubleClass == null ? (doubleClass = classForName("java.lang.Double")): doubleClass; }
      public String format(Object x) { if (x == null) return NULL; return ((Double)x).toString(); }
      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        // getDouble returns 0 for SQL NULL, so wasNull is what tells NULL apart from a real zero;
        // the int and long handlers below do the same.
        double x = rs.getDouble(idx);
        return rs.wasNull()? null: new Double(x);
      }
    },

    integerHandler = new Handler()
    {
      public Class getJavaClass() { return integerClass == null ? (integerClass = classForName("java.lang.Integer")): integerClass; }
      public String format(Object x) { if (x == null) return NULL; return x.toString(); }
      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        int x = rs.getInt(idx);
        return rs.wasNull()? null: new Integer(x);
      }
    },

    longHandler = new Handler()
    {
      public Class getJavaClass() { return longClass == null ? (longClass = classForName("java.lang.Long")): longClass; }
      public String format(Object x) { if (x == null) return NULL; return x.toString(); }
      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        long x = rs.getLong(idx);
        return rs.wasNull()? null: new Long(x);
      }
    },

    booleanHandler = new Handler()
    {
      // Booleans are stored as the single characters Y and N.
      private final static String YES = "Y";
      private final static String NO = "N";

      private final static String YES_FORMATTED = "'Y'";
      private final static String NO_FORMATTED = "'N'";

      public String format(Object x)
      {
        if (x == null) return NULL;
        return ((Boolean)x).booleanValue()? YES_FORMATTED: NO_FORMATTED;
      }

      public Object extract(ResultSet rs, int idx) throws SQLException
      {
        String value = rs.getString(idx);
        // A NULL column reads as FALSE, and so does any value other than Y, even though format
        // writes NULL for a null Boolean.
        if (value == null) return Boolean.FALSE;
        return value.equals(YES) ? Boolean.TRUE: Boolean.FALSE;
      }

      public Class getJavaClass() { return booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")): booleanClass; }
    };

  /**
   * Returns a SQLTypeHandler responsible for given Java class.
   * @param cls the Java Class the SQL type handler should be returned for
   * @return the SQL type handler responsible for given Java Class.
   * @throws IllegalArgumentException if the required class is not supported
   */
  public static SQLTypeHandler getSQLTypeHandler(Class cls) throws IllegalArgumentException
  {
    // Lookup is by exact Class object, so a subclass of a registered class, or java.util.Date,
    // finds no handler.
    SQLTypeHandler handler = (SQLTypeHandler)allHandlers.get(cls);
    if (handler == null)
      throw new IllegalArgumentException("Type "+cls.getName()+" is not supported");
    return handler;
  }


  // abstract class serving to build the static map of all handlers.
  private abstract static class Handler implements SQLTypeHandler
  {
    /**
     * getJavaClass runs on the anonymous subclass during construction; this works because those
     * methods use only static fields, not instance state.
     */
    public Handler()
    {
      // register self for particular java class
      allHandlers.put(getJavaClass(), this);
    }

    /**
     * No handler in this class overrides this, so every handler reports true.
     */
    public boolean needsUpdate() { return true; }
  }

  // These variables are used to prevent classForName to be called too many times
  static Class stringClass, sqlDateClass, sqlTimeClass, sqlTimestampClass;
  /**
   * These fields have no initializers, so values stored into them while the handlers are built
   * earlier in static initialization are not reset to null.
   */
  static Class bigDecimalClass, bigIntegerClass, doubleClass, integerClass, longClass;
  static Class booleanClass;

  static Class classForName(String className)
  {
    // A missing core class becomes NoClassDefFoundError, an unchecked error, so static
    // initialization of this class fails.
    try { return Class.forName(className); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

}
