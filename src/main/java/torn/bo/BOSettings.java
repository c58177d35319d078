package torn.bo;

public final class BOSettings
{
  public static BOSettings getDefaultSettings()
    {
      return defaultSettings;
    }
    
//
//
//    
    
  /** Maximal number of items in list variable in one SQL query.
        Default value is <code>500</code>. */

  public void setMaxListItemsForSQLQuery (int maxListItemsInSQLQuery)
    {
      this.maxListItemsInSQLQuery = maxListItemsInSQLQuery;
    }
    
  public int getMaxListItemsForSQLQuery()
    {
      return maxListItemsInSQLQuery;
    }
    
    
  /** Returned by various get() implementations
        if it impossible to perform a request. */

  public void setErrorObject (Object errorObject)
    {
      this.errorObject = errorObject;
    }
    
  public Object getErrorObject()
    {
      return errorObject;
    }


  /** Set by default to <code>true</code>. */

  public void setAllowConcurrentQueries (boolean allowConcurrentQueries)
    {
      this.allowConcurrentQueries = allowConcurrentQueries;
    }
    
  public boolean getAllowConcurrentQueries()
    {
      return allowConcurrentQueries;
    }

//
//
//

  private static BOSettings defaultSettings = new BOSettings();

  private int maxListItemsInSQLQuery = 500;
  private Object errorObject = "<ERROR>";
  private boolean allowConcurrentQueries = true;
}
