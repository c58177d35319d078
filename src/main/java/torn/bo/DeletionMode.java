/*
 * A fixed set of three named deletion modes; the private constructor keeps others from being
 * created.
 */
package torn.bo;

public final class DeletionMode extends torn.util.Enum {
    
    public static final DeletionMode SHALLOW = new DeletionMode("SHALLOW");
    public static final DeletionMode DEEP = new DeletionMode("DEEP");
    public static final DeletionMode CASCADE = new DeletionMode("CASCADE");
    
    private DeletionMode(String name) { super(name); }

}
