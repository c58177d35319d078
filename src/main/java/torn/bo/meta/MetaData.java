package torn.bo.meta;

/**
 * Meta-data that expose relationships between
 * entities, columns and tables. 
 */
public interface MetaData {

}
