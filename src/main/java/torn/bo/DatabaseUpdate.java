package torn.bo;

/**
 * An interface implemented by all database operations
 * that potentialy modify state of data in a database (insertions,
 * updates and deletions).
 */
public interface DatabaseUpdate extends DatabaseOperation {
    // Constants ------------------------------------------------------
    
    int CREATE = 1;
    int MODIFY = 2;
    int DELETE = 3;
    
    // Abstract -------------------------------------------------------
    
    /**
     * The object responsible for executing the database update. It may
     * be either Relation or EntityContainer.
     */
    public Object getExecutor();
    
    /**
     * Asks whether this operation may be executed before the argument
     * operation.
     */
    public boolean canBeExecutedBefore(DatabaseUpdate another);
    
    public int getType();
}
