package torn.bo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import torn.bo.meta.SlotType;

public class EntityUtils {

	/**
	 * For collection slots, this method returns the slot content as a
	 * <code>List</code> (no matter what kind of object the slot type really
	 * implements).
	 */
	public static Object getSlotContents(Entity entity, Object slotName) throws DBException {
		return getSlotContents(entity, entity.getSlotIndex(slotName));
	}

	public static Object getSlotContents(Entity entity, int slotIndex) throws IndexOutOfBoundsException, DBException {
		SlotType type = entity.getMetaData().getSlotType(slotIndex);

		if (type == SlotType.FIELD) {
			return entity.getField(slotIndex);
		} else if (type == SlotType.LOB) {
			return entity.getLob(slotIndex);
		} else if (type == SlotType.REFERENCE) {
			EntityRef reference = entity.getRef(slotIndex);
			return reference.get();
		} else if (type == SlotType.COLLECTION) {
			EntityCollection collection = entity.getCollection(slotIndex);
			return Arrays.asList(collection.getAll());
		} else {
			throw new InternalError();
		}
	}

	/**
	 * For collection slots, this method returns the slot content as a
	 * collection of keys (no matter what kind of object the slot type really
	 * implements).
	 */
	public static Object getRawSlotContents(Entity entity, Object slotName) {
		return getRawSlotContents(entity, entity.getSlotIndex(slotName));
	}

	public static Object getRawSlotContents(Entity entity, int slotIndex) throws IndexOutOfBoundsException {
		SlotType type = entity.getMetaData().getSlotType(slotIndex);

		if (type == SlotType.FIELD) {
			return entity.getField(slotIndex);
		} else if (type == SlotType.LOB) {
			return entity.getLob(slotIndex);
		} else if (type == SlotType.REFERENCE) {
			EntityRef reference = entity.getRef(slotIndex);
			return reference.getKey();
		} else if (type == SlotType.COLLECTION) {
			EntityCollection collection = entity.getCollection(slotIndex);
			return Arrays.asList(collection.getKeys());
		} else {
			throw new InternalError();
		}
	}

	/**
	 * The <code>value</code> must be a collection of keys, a key or a
	 * simple slot value, depending on the slot type.
	 */
	public static void setRawSlotContents(Entity entity, int slotIndex, Object value)
			throws IndexOutOfBoundsException, ClassCastException {
		
		SlotType type = entity.getMetaData().getSlotType(slotIndex);

		if (type == SlotType.FIELD) {
			entity.setField(slotIndex, value);
		} else if (type == SlotType.REFERENCE) {
			EntityRef reference = entity.getRef(slotIndex);
			reference.setKey(value);
		} else if (type == SlotType.COLLECTION) {
			EntityCollection collection = entity.getCollection(slotIndex);
			collection.setKeys((Collection)value);
		} else if (type == SlotType.LOB) {
			throw new RuntimeException("Canot set value to LOB slot");
		} else {
			throw new InternalError();
		}
	}

	/**
	 * If a reference is given, then it is assumed to point to an <code>Entity</code> instance. If a collection is given
	 * then it is assumed that the nested objects are <code>Entity</code> references.
	 */
	public static void setSlotContents(Entity entity, int slotIndex, Object value)
			throws IndexOutOfBoundsException, ClassCastException {

		SlotType type = entity.getMetaData().getSlotType(slotIndex);

		if (type == SlotType.FIELD) {
			entity.setField(slotIndex, value);
		} else if (type == SlotType.REFERENCE) {
			EntityRef reference = entity.getRef(slotIndex);
			reference.set((Entity)value);
		} else if (type == SlotType.COLLECTION) {
			EntityCollection collection = entity.getCollection(slotIndex);
			collection.setAll(value == null ? Collections.EMPTY_LIST : (Collection)value);
		} else if (type == SlotType.LOB) {
			throw new RuntimeException("Canot set value to LOB slot");
		} else {
			throw new InternalError();
		}
	}
}
