package torn.bo.addins;

import java.util.ArrayList;
import java.util.Arrays;

import torn.bo.Accessor;
import torn.bo.BOSettings;
import torn.bo.Condition;
import torn.bo.DBException;
import torn.bo.DatabaseModule;
import torn.bo.Entity;
import torn.bo.EntityCollection;
import torn.bo.EntityContainer;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.meta.SlotType;
import torn.bo.util.BOUtils;
import torn.bo.util.SQLUtils;
import torn.bo.util.Symbols;

public class SmartUploader {

    private final DatabaseModule module;
    private final EntityContainer baseContainer;
    private final EntityMetaData metaData;

    private final ArrayList uploaders = new ArrayList(4);

    public SmartUploader(EntityContainer baseContainer) {
        this.baseContainer = baseContainer;
        this.metaData = baseContainer.getMetaData();
        this.module = baseContainer.getModule();        
    }

    /**
     * Only one- or two-step paths are taken. The first step must be a reference or collection slot
     * leading to a container other than the base one, and a second step must be a plain field.
     * Anything else is ignored.
     */
    public void considerAccessor(Accessor a) {
        int[] path = a.getPath();

        if (path == null || path.length == 0 || path.length > 2)
            return;

        SlotMetaData slotMD = metaData.getSlotMetaData(path[0]);

        if (slotMD.getType() == SlotType.REFERENCE) {

            EntityContainer childContainer = BOUtils.getReferencedContainer(module, slotMD);

            if (childContainer == baseContainer)
                return;
            
            if (path.length == 2 && childContainer.getMetaData().getSlotType(path[1]) != SlotType.FIELD)
                return;

            uploaders.add(new RefUploader(childContainer, path[0]));

        } else if (slotMD.getType() == SlotType.COLLECTION) {
            EntityContainer childContainer = BOUtils.getReferencedContainer(module, slotMD);

            if (childContainer == baseContainer)
                return;

            if (path.length == 2 && childContainer.getMetaData().getSlotType(path[1]) != SlotType.FIELD)
                return;

            uploaders.add(new CollectionUploader(childContainer,  path[0]));
        }
    }


    public void upload(Entity[] baseObjects) throws DBException {
        // Uploaders run in reverse insertion order. Since createUploader adds them from the last
        // accessor backwards, loading follows the order in which the accessors were given.
        for (int i = uploaders.size() - 1; i >= 0; i--)
            ((Uploader) uploaders.get(i)).upload(baseObjects);
    }


    /**
     * Returns null rather than an empty uploader when no accessor qualifies.
     */
    public static SmartUploader createUploader(EntityContainer container, Accessor[] paths) {
        SmartUploader smartUploader =  new SmartUploader(container);

        for (int i = paths.length - 1; i >= 0; i--)
            smartUploader.considerAccessor(paths[i]);

        if (smartUploader.uploaders.size() == 0)
            return null;
        
        return smartUploader;
    }


    private static abstract class Uploader {

        public abstract void upload(Entity[] baseObjects) throws DBException;
    }


    private final class RefUploader extends Uploader {

        final EntityContainer uploadContainer;
        final int slot;

        public RefUploader(EntityContainer uploadContainer, int slot) {
            this.uploadContainer = uploadContainer;
            this.slot = slot;
        }

        public void upload(final Entity[] baseObjects) throws DBException {
            uploadContainer.getAll(new Condition() {
                public int fits(Entity e, boolean usePartEvaluation) {
                    Object key = e.getKey();
                    
                    // A key matching the reference of any base object is enough. Every base object
                    // is expected to hold a reference in the slot.
                    for (int i = baseObjects.length - 1; i >= 0; i--)
                        if (key.equals(baseObjects[i].getRef(slot).getKey()))
                            return Condition.YES;
                    return Condition.NO;
                }

                public String getWhereClause(String prefix) {

                    final String tableName = Symbols.genTableName();

                    String refColName = uploadContainer.getMetaData().getKeyColumnName();

                    String refColAlias = metaData.getSlotMetaData(slot).getColumnMetaData().getColumnName();

                    String alias;
                    if (prefix == null)
                        alias = refColName;
                    else
                        alias = prefix + '.' + refColName;

                    StringBuffer buff = new StringBuffer(100);
                    // Builds "alias IN ( SELECT T.refColumn FROM baseTable T WHERE ... )", with T
                    // the generated table name. The referenced keys are thus selected through the
                    // base table instead of being listed.
                    buff.append(alias).append(" IN ( SELECT ").append(tableName).append('.').append(refColAlias)
                                .append(" FROM ").append(metaData.getTableName()).append(' ').append(tableName)
                                .append(" WHERE ");

                    // The inner condition holds the base object keys and is given the configured
                    // maximum list item count.
                    SQLUtils.appendInStatement(buff, tableName + '.' + metaData.getKeyColumnName(), 
                                               BOUtils.keysOf(Arrays.asList(baseObjects)),
                                               metaData.getKeySQLTypeHandler(),
                                               BOSettings.getDefaultSettings().getMaxListItemsForSQLQuery());

                    buff.append(" )");

                    return buff.toString();                    
                }
                
                public boolean isEmpty() {
                    return false;
                }
            });
        }
    }


    private final class CollectionUploader extends Uploader {

        final EntityContainer uploadContainer;
        final int slot;

        public CollectionUploader(EntityContainer uploadContainer, int slot) {
            this.uploadContainer = uploadContainer;
            this.slot = slot;
        }

        public void upload(Entity[] baseObjects) throws DBException {
            int baseCount = baseObjects.length;

            // Keys are not deduplicated, so an entity shared by several base objects is requested
            // more than once.
            ArrayList keys = new ArrayList(10 * baseCount);

            for (int i = baseCount - 1; i >= 0; i--) {
                EntityCollection baseCollection = baseObjects[i].getCollection(slot);

                for (int j = baseCollection.size() - 1; j >= 0; j--)
                    keys.add(baseCollection.getKey(j));
            }

            // With no base objects or only empty collections, getAll still receives an empty list.
            uploadContainer.getAll(keys);
        }
    }
}
