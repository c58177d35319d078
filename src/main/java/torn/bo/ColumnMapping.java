/*
 * Immutable pairing of an accessor with a table column's name, value class and editability. The
 * shorter constructors fill in defaults and pass them to the full constructor. The defaults are
 * the accessor's name for the column name, the accessor's accessed-object class for the column
 * class, and false for editable.
 */
package torn.bo;

/** Pairs an accessor with table column parameters:
    column name, class and editability.
 */

public final class ColumnMapping
{
  public ColumnMapping (Accessor accessor)
    {
      // The accessor is dereferenced before the full constructor's check, so a null accessor here
      // throws NullPointerException rather than IllegalArgumentException.
      this (accessor.getName(), accessor, accessor.getAccessedObjectClass(), false);
    }

  public ColumnMapping (String columnName, Accessor accessor)
    {
      this (columnName, accessor, accessor.getAccessedObjectClass(), false);
    }

  public ColumnMapping (String columnName, Accessor accessor, boolean editable)
    {
      this (columnName, accessor, accessor.getAccessedObjectClass(), editable);
    }
    
  public ColumnMapping (String columnName, Accessor accessor, Class columnClass)
    {
      this (columnName, accessor, columnClass, false);
    }
    
  /** @throws IllegalArgumentException if one of the arguments is <code>null</code>. */
  
  public ColumnMapping (String columnName, Accessor accessor, Class columnClass, boolean editable)
    {
      // editable is a primitive, so only the three reference arguments need the null check.
      if (columnName == null || accessor == null || columnClass == null)
        throw new IllegalArgumentException();
        
      this.accessor = accessor;
      this.columnName = columnName;
      this.columnClass = columnClass;
      this.editable = editable;
    }
    
  public final Accessor getAccessor()
    {
      return accessor;
    }
    
  public final String getColumnName()
    {
      return columnName;
    }
    
  public final boolean isEditable()
    {
      return editable;
    }
    
  public final Class getColumnClass()
    {
      return columnClass;
    }


//
//
    
  private final Accessor accessor;
  private final String columnName;
  private final Class columnClass;
  private final boolean editable;
}
