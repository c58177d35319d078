/*
 * Keeps an entity's slot values in one array sized by the metadata's slot count, filled at
 * construction by each slot's type. Fields are read and written directly, references and
 * collections get wrapper objects up front, and LOB handlers are built on first access and cached.
 */
package torn.bo;

import torn.bo.meta.EntityFactory;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.LobMetaData;
import torn.bo.meta.SlotType;
import torn.bo.types.LobHandler;

public class DefaultEntity extends AbstractEntity {
    
    /**
     * One element per metadata slot; every accessor takes a slot index, and that slot's type
     * decides what the element holds.
     */
    private final Object[] slots;
    
    public DefaultEntity(EntityMetaData metaData, Object key) {
        super(metaData, key);
        slots = createSlots(metaData);
    }
    
    private Object[] createSlots(EntityMetaData metaData) {
        Object[] slots = new Object[metaData.getSlotCount()];
        for(int i = 0, l = slots.length; i < l; i++) {
            slots[i] = createSlot(i);
        }
        return slots;
    }
    
    /**
     * Field and LOB slots start null; getLob fills LOB slots later. Any unknown slot type throws
     * InternalError.
     */
    private Object createSlot(int slot) {
        SlotType slotType = getMetaData().getSlotType(slot);
        if(slotType == SlotType.FIELD) {
            return null;
        } else if(slotType == SlotType.REFERENCE) {
            return new AbstractEntityRef(this, slot);
        } else if(slotType == SlotType.COLLECTION) {
            return new AbstractEntityCollection(this, slot);
        } else if(slotType == SlotType.LOB) {
            return null;
        } else {
            throw new InternalError();
        }
    }
    
    public Object getSlot(int slot) {
        checkRead();
        // LOB slots go through getLob, so callers never see the null placeholder.
        if(getMetaData().getSlotType(slot) == SlotType.LOB) {
            return getLob(slot);
        } else {
            return slots[slot];
        }
    }
    
    public Object getField(int field) {
        checkRead();
        return slots[field];
    }
    
    public EntityRef getRef(int ref) {
        return (EntityRef)slots[ref];
    }
    
    public EntityCollection getCollection(int collection) {
        return (EntityCollection)slots[collection];
    }
    
    public LobHandler getLob(int lob) {
        LobHandler handler = (LobHandler)slots[lob];
        
        if(handler != null) return handler;
        
        // Built from the LOB family in the slot's metadata; later calls return this cached
        // handler.
        handler = ((LobMetaData)getMetaData().getSlotMetaData(lob)).getLobFamily().createLobHandler(this);
        slots[lob] = handler;
        return handler;
    }
    
    public void setField(int field, Object value) {
        checkWrite();
        slots[field] = value;
        // Called after the store, so the slot already holds the new value.
        slotChanged(field);
    }
    
    public static final EntityFactory factory = new EntityFactory() {
        public Entity createEntity(EntityMetaData metaData, Object key) {
            return new DefaultEntity(metaData, key);
        }
    };
}
