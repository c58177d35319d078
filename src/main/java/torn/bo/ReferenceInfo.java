package torn.bo;

public final class ReferenceInfo {

  private final EntityStub referent;
  private final EntityStub referee;

  public ReferenceInfo(EntityStub referent, EntityStub referee){
    this.referent = referent;
    this.referee = referee;
  }

  /**
   *  The entity holding the reference.
   */
  public EntityStub getReferent(){
    return referent;
  }

  /**
   *  The entity being referenced.
   */
  public EntityStub getReferee(){
    return referee;
  }
  
}
