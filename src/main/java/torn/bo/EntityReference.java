package torn.bo;

/**
An interface of class that simply returns Entity... and does nothing more.
Unlike EntityRef it doesn't hold any state and just forwardes information to the
EntityHolder.
 */
public abstract class EntityReference {
	public abstract Entity get();

	public static final EntityReference empty = new EntityReference() {
		public Entity get() { return null; }
	};

}
