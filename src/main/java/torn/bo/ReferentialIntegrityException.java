/*
 * Unchecked exception that can carry a ReferenceInfo describing the reference involved, with or
 * without a message.
 */
package torn.bo;

public class ReferentialIntegrityException extends RuntimeException {

  private ReferenceInfo referenceInfo;

  public ReferentialIntegrityException(){
    super();
  }

  public ReferentialIntegrityException(String s){
    super(s);
  }

  public ReferentialIntegrityException(ReferenceInfo referenceInfo){
    super();
    this.referenceInfo = referenceInfo;
  }

  public ReferentialIntegrityException(String s, ReferenceInfo referenceInfo){
    super(s);
    this.referenceInfo = referenceInfo;
  }

  /**
   * Returns null when one of the two constructors without a ReferenceInfo was used.
   */
  public ReferenceInfo getReferenceInfo(){
    return referenceInfo;
  }
}
