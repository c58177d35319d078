/*
 * Compiles a template string into a Formatter that renders an Entity as text. createPresentation
 * scans the spec one character at a time with a small state machine, splitting literal text from
 * $name and $(name) references into tokens. Names with a dot become accessor tokens and others
 * become slot tokens. The returned Formatter joins each token's output. Field and accessor tokens
 * look up per-class formatters in a shared static registry and cache that lookup until registering
 * or unregistering bumps a change counter.
 */
package torn.bo.tools;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import torn.bo.Accessor;
import torn.bo.DBException;
import torn.bo.Entity;
import torn.bo.EntityUtils;
import torn.util.Formatter;

public class PresentationFactory {
  
  /**
   * Parser states: literal text, just after '$', inside a plain name, inside a $( ) name, and just
   * after the escape character.
   */
  private static final int TEXT = 0;
  private static final int ID_START = 1;
  private static final int ID_STD = 2;
  private static final int ID_BRACKETED = 3; // bracketed identifier
  private static final int ESCAPED = 4;

  /**
   * The escape makes the next character literal, so "//" yields "/" and "/$" yields a plain "$"
   * instead of starting a field.
   */
  private static final char escapeChar = '/';

  private static boolean isIdentifierChar(char ch) {
    return (ch >= '0' && ch <= '9') ||
      (ch >= 'a' && ch <= 'z') ||
      (ch >= 'A' && ch <= 'Z') ||
      ch == '-' || ch == '_' || ch == '.';
  }

  /**
   * A dot marks a path, so "owner.name" becomes an AccessorToken while "name" becomes a FieldToken
   * that reads a slot directly.
   */
  private static Token createFieldToken(StringBuffer sb) {
    String name = sb.toString();
    if(name.indexOf('.') != -1) {
      return new AccessorToken(name);
    }
    return new FieldToken(name);
  };

  /** Static methods - factory method etc. */
  public static Formatter createPresentation(String pSpec) throws ParseException  {
    int len = pSpec.length();
    StringBuffer sb = new StringBuffer(len);
    ArrayList tokens = new ArrayList(2);

    int state = TEXT;
    char ch;

    // The loop runs one step past the end and feeds '\0' as an end marker, so each state either
    // flushes its pending text or name or rejects the spec; a real NUL character in the spec is
    // handled the same way.
    for(int pos = 0; pos <= len; pos++) {
      ch = pos == len ? '\0' : pSpec.charAt(pos);
      switch(state)  {
      case ESCAPED:
        // EOF not allowed
        if(ch == '\0') {
          throw new ParseException("Unexpected end of line after escape", pos);
        }
        sb.append(ch);
        state = TEXT;
        break;

      case TEXT:
        if(ch == escapeChar) {
          state = ESCAPED;
        } else if(ch == '\0') {
          // EOF
          if(sb.length() > 0) {
            tokens.add(new StringToken(sb.toString()));
          }
          sb.setLength(0);
        } else if(ch == '$') {
          if(sb.length() > 0) {
            tokens.add(new StringToken(sb.toString()));
          }
          sb.setLength(0);
          state = ID_START;
        } else {
          sb.append(ch);
        }
        break;

      case ID_START:
        if(ch == escapeChar) {
          throw new ParseException("Escapes not allowed within identifier",
            pos);
        } else if(ch == '\0') {
          throw new ParseException("Unexpected end of line", pos);
        } else if(ch == '(') {
          state = ID_BRACKETED;
        } else if(isIdentifierChar(ch)) {
          sb.append(ch);
          state = ID_STD;
        } else {
          throw new ParseException("Field identifier expected", pos);
        }
        break;

      // A plain name ends at the first non-identifier character, which is kept as text, so "$id:
      // x" gives field "id" and text ": x"; a '$' starts the next name at once, so "$a$b" gives
      // two fields.
      case ID_STD:
        if(ch == escapeChar) {
          throw new ParseException("Escapes not allowed within identifier",
            pos);
        } else if(ch == '\0') {
          if(sb.length() > 0) {
            tokens.add(createFieldToken(sb));
          }
          sb.setLength(0);
        } else if(ch == '$') {
          if(sb.length() > 0) {
            tokens.add(createFieldToken(sb));
          }
          sb.setLength(0);
          state = ID_START;
        } else if(isIdentifierChar(ch)) {
          sb.append(ch);
        } else {
          if(sb.length() > 0) {
            tokens.add(createFieldToken(sb));
          }
          sb.setLength(0);
          state = TEXT;
          sb.append(ch);
        }
        break;

      // Bracketed names take any character except '/' and ')', so "$(a b)" gives the name "a b";
      // "$()" is rejected as empty.
      case ID_BRACKETED:
        if(ch == escapeChar) {
          throw new ParseException("Escapes not allowed within identifier",
            pos);
        } else if (ch == '\0') {
          throw new ParseException("Unexpected end of line", pos);
        } else if(ch == ')') {
          if(sb.length() > 0) {
            tokens.add(createFieldToken(sb));
            sb.setLength(0);
            state = TEXT;
          } else {
            throw new ParseException("Empty identifier", pos);
          }
        } else {
          sb.append(ch);
        }
        break;
      }
    }

    // A single token gets a formatter that returns its string without a buffer; an empty spec
    // gives zero tokens and a formatter that yields "". The capacity of twice the spec length is
    // only an initial size for the buffer.
    if(tokens.size() == 1) {
      return createPresentation((Token) tokens.get(0));
    } else {
      Token[] tokensArr = (Token[]) tokens.toArray(new Token[tokens.size()]);
      return createPresentation(tokensArr, 2 * len);
    }
  };

  public static void registerFieldFormatter(Class fieldClass, Formatter formatter) {
    // Bumping the counter makes every token redo its registry lookup on its next resolve, so the
    // change reaches formatters already created.
    changeCount++;
    registeredFormatters.put(fieldClass, formatter);
  }

  public static void unregisterFieldFormatter(Class fieldClass) {
    changeCount++;
    registeredFormatters.remove(fieldClass);
  }

  private static int changeCount = 0;
  private static HashMap registeredFormatters = new HashMap(23);

  private static Formatter createPresentation(final Token token) {
    return new Formatter() {
      public String format(Object o) {
        return token.resolve((Entity) o);
      }
    };
  }

  private static Formatter createPresentation(final Token[] tokens, final int size) {
    return new Formatter() {
      public String format(Object o) {
        Entity entity = (Entity) o;
        StringBuffer buf = new StringBuffer(size); // own buffer: format() may nest
        int len = tokens.length;
        for(int i = 0; i < len; i++) {
          tokens[i].resolve(entity, buf);
        }
        return buf.substring(0, buf.length());
      };
    };
  }

  /** Token abstract class. */
  private static abstract class Token {
    /**
     * The buffer form appends to a shared output; the String form serves the single-token
     * formatter.
     */
    public abstract void resolve(Entity entity, StringBuffer sb);
    public abstract String resolve(Entity entity);
  }

  /** String token class. */
  private static class StringToken extends Token {
    final String content;

    public StringToken(String content) {
      this.content = content;

    }

    public void resolve(Entity entity, StringBuffer sb) {
      sb.append(content);
    };

    public String resolve(Entity entity) {
      return content;
    }

    public String toString() {
      return "'" + content + "'";
    }
  }

  /** Field token class. */
  private static class FieldToken extends Token {
    /**
     * Starts at -1 so the first resolve always performs the lookup, because changeCount starts at
     * 0 and only increments.
     */
    int changeCheck = -1;
    Formatter formatter;
    String slotId;
    int slotIndex = -1;

    public FieldToken(String slotId) {
      this.slotId = slotId;
    }

    public void resolve(Entity entity, StringBuffer sb) {
      sb.append(resolve(entity));
    };

    public String resolve(Entity entity) {
      // The slot index is taken from the first entity resolved and reused afterwards, so later
      // entities must share that slot layout.
      if(slotIndex == -1) {
        slotIndex = entity.getSlotIndex(slotId);
      }

      Object obj;
      try {
        // A null slot renders as an empty string, and a DBException renders as "<ERROR>" instead
        // of propagating.
        obj = EntityUtils.getSlotContents(entity, slotIndex);
        if(obj == null) {
          return "";
        }
      } catch(DBException dbe) {
        return "<ERROR>";
      }

      // The registry is keyed by the slot's declared Java class from metadata, not by the value's
      // runtime class, and HashMap lookup matches only that exact class.
      if(changeCheck != changeCount) {
        Class fieldClass =
          entity.getMetaData().getSlotMetaData(slotIndex).getJavaClass();
        formatter = (Formatter) registeredFormatters.get(fieldClass);
        changeCheck = changeCount;
      }

      if(formatter == null) {
        return obj.toString();
      }
      return formatter.format(obj);
    }

    public String toString() {
      return "$" + slotId;
    }
  }

  /** Accessor token class. */
  private static class AccessorToken extends Token {
    /**
     * Works like FieldToken.changeCheck: -1 forces the lookup on first use.
     */
    int changeCheck = -1; // when this is != to changeCount
    // we're out of date
    Formatter formatter;
    Accessor accessor;
    String description;

    public AccessorToken(String description) {
      this.description = description;
    }

    public void resolve(Entity entity, StringBuffer sb) {
      sb.append(resolve(entity));
    };

    public String resolve(Entity entity) {
      // The accessor is built once from the first entity's container and reused for all later
      // entities.
      if(accessor == null) {
        AccessorGenerator gen = new AccessorGenerator(entity.getContainer());
        accessor = gen.createAccessor(description);
      }

      Object obj;
      try {
        obj = accessor.get(entity);
        if(obj == null) {
          return "";
        }
      } catch(DBException dbe) {
        return "<ERROR>";
      }

      if(changeCheck != changeCount) {
        // The formatter is chosen by the class the accessor reports, so it is the same for every
        // value the path returns.
        Class objClass = accessor.getAccessedObjectClass();
        formatter = (Formatter) registeredFormatters.get(objClass);
        changeCheck = changeCount;
      }

      if(formatter == null) {
        return obj.toString();
      }
      return formatter.format(obj);
    }

    public String toString() {
      return "$(" + description + ")";
    }
  }
}
