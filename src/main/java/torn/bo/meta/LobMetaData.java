package torn.bo.meta;

import torn.bo.types.LobManager;

/**
 * Meta data of a slot holding a large object,
 * whose value is a LobHandler.
 */
public final class LobMetaData extends SlotMetaData {

	private final LobManager.LobFamily lobFamily;

	/**
	 * Create non-read-only lob meta data.
	 */
	public LobMetaData(Object id, LobManager.LobFamily lobFamily) {
		this(id, lobFamily, false);
	}

	/**
	 * Create lob meta data with the given read-only flag.
	 */
	public LobMetaData(Object id, LobManager.LobFamily lobFamily, boolean readOnly) {
		super(id, readOnly);
		this.lobFamily = lobFamily;
	}

	/**
	 * Always returns SlotType.LOB.
	 */
	public final SlotType getType() {
		return SlotType.LOB;
	}

	/**
	 * Returns LobHandler class
	 */
	public final Class getJavaClass() {
		return lobHandlerClass == null ? (lobHandlerClass = classForName("torn.bo.types.LobHandler")) : lobHandlerClass;
	}

	public final boolean isRelationSlot() {
		return false;
	}

	/**
	 * Returns the lob family of this slot.
	 */
	public final LobManager.LobFamily getLobFamily() {
		return lobFamily;
	}

	static Class lobHandlerClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
