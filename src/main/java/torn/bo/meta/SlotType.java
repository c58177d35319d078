/*
 * Defines the fixed set of slot kinds as four shared instances.
 */
package torn.bo.meta;

public final class SlotType extends torn.util.Enum {

	public final static SlotType FIELD      = new SlotType("FIELD");
	public final static SlotType COLLECTION = new SlotType("COLLECTION");
	public final static SlotType REFERENCE  = new SlotType("REFERENCE");
	public final static SlotType LOB        = new SlotType("LOB");
	
	/**
	 * The private constructor keeps these four constants as the only instances.
	 */
	private SlotType(String name) {
		super(name);
	}
	
}
