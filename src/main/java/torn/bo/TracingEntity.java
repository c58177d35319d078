/*
 * Keeps one entity's slot values in an array that is filled per slot type at construction. Field
 * and LOB slots start null, and each reference or collection slot gets a wrapper whose
 * modification hook feeds the same dirty tracking. setField and those hooks both call
 * makeSlotDirty, so the value before the first change is captured once per slot. That record lasts
 * until the entity's state is set to CLEAN, which drops both the old values and the dirty bits.
 */
package torn.bo;

import java.util.BitSet;

import torn.bo.meta.EntityFactory;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.LobMetaData;
import torn.bo.meta.SlotType;
import torn.bo.types.LobHandler;

/**
* entity keeping its slots in a plain array, tracking dirty slots together with their old
* values until the entity becomes clean again
*/
public class TracingEntity extends AbstractEntity {

/**
 * Indexed like the metadata slots; each entry holds a field value, an EntityRef, an
 * EntityCollection or a lazily created LobHandler.
 */
private	Object[]				slots;
/**
 * Stays null until some slot first becomes dirty; each dirty entry holds that slot's content from
 * before its first change.
 */
private	Object[]				oldValues;
private	BitSet 				dirtySlots;


public TracingEntity(EntityMetaData md, Object key)
{
super(md, key);

slots = createSlots(md);
dirtySlots = new BitSet(md.getSlotCount());
}


private Object[] createSlots(EntityMetaData md)
{
Object[]	slots = new Object[md.getSlotCount()];
int			l = slots.length;

for (int i = 0; i < l; ++i) {
	slots[i] = createSlot(i);
}

return slots;
}

private Object createSlot(int index)
{
SlotType	st = getMetaData().getSlotType(index);

if (st == SlotType.FIELD) {
	return null;
}

if (st == SlotType.REFERENCE) {
	return createRef(index);
}

if (st == SlotType.COLLECTION) {
	return createCollection(index);
}

if (st == SlotType.LOB) {
	return null;
}

// Reached when the slot type is none of the four handled kinds.
throw new InternalError();
}

private EntityRef createRef(int index)
{
return new AbstractEntityRef(this, index) {
	protected void isBeingModified()
	{
		super.isBeingModified();
		// The key is stored only on the first modification, so later changes keep the key from
		// before that first change.
		if (makeSlotDirty(slotIndex)) oldValues[slotIndex] = getKey();
	}
};

}

private EntityCollection createCollection(int index)
{
return new AbstractEntityCollection(this, index) {
	protected void isBeingModified()
	{
		super.isBeingModified();
		if (makeSlotDirty(slotIndex)) oldValues[slotIndex] = getKeys();
	}
};
}


// =============================================================================================
//
// =============================================================================================


public Object getSlot(int index)
{
checkRead();

// LOB slots go through getLob so that the handler is created on first access, whereas getField
// returns the raw entry, which may still be null.
if (getMetaData().getSlotType(index) == SlotType.LOB) {
	return getLob(index);
}

return slots[index];
}

public Object getField(int index)
{
checkRead();
return slots[index];
}

public EntityRef getRef(int index)
{
return (EntityRef) slots[index];
}

public EntityCollection getCollection(int index)
{
return (EntityCollection) slots[index];
}

public LobHandler getLob(int index)
{
LobHandler lob = (LobHandler) slots[index];
if (lob != null) return lob;


// A null slot means no handler yet; one is built from the slot's LOB family and cached in the slot
// for later calls.
lob = ((LobMetaData) getMetaData().getSlotMetaData(index)).getLobFamily().createLobHandler(this);
slots[index] = lob;
return lob;
}


public void setField(int index, Object value)
{
checkWrite();

if (makeSlotDirty(index)) {
	oldValues[index] = slots[index];
}

slots[index] = value;
slotChanged(index);
}


// =============================================================================================
//
// =============================================================================================

private boolean makeSlotDirty(int index)
{
// Returns true only on the first change since the last clean state, telling the caller to save the
// old value: setField(2,"a") then setField(2,"b") saves the original, and the second call returns
// false.
if (dirtySlots.get(index)) {
	return false;
}

dirtySlots.set(index);
if (oldValues == null) {
	oldValues = new Object[getMetaData().getSlotCount()];
}


return true;
}

public boolean isSlotDirty(int index)
{
return dirtySlots.get(index);
}

public boolean isSlotDirty(Object slot)
{
return isSlotDirty(getSlotIndex(slot));
}


public Object getOldSlotContent(int index)
{
// The array is null until a slot has been dirtied, so this needs a prior change since the last
// clean state.
return oldValues[index];
}

public Object getOldSlotContent(Object slot)
{
return getOldSlotContent(getSlotIndex(slot));
}

// =============================================================================================
//
// =============================================================================================

public void setState(Entity.State state)
{
super.setState(state);
// The dirty bits are only ever set together with allocating oldValues, so a null array means there
// is nothing to reset.
if (state == Entity.CLEAN && oldValues != null) {
	oldValues = null;
	dirtySlots = new BitSet(getMetaData().getSlotCount());
}
}

// =============================================================================================
//
// =============================================================================================

public static final EntityFactory factory = new EntityFactory()
{
public Entity createEntity(EntityMetaData metaData, Object key)
{
return new TracingEntity(metaData, key);
}
};
}
