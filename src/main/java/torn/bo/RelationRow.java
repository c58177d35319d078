/*
 * Immutable package-private holder of a slot number, a key and the key related to it.
 */
package torn.bo;

final class RelationRow {

  public final int slot;
  public final Object key;
  public final Object relKey;

  public RelationRow(int slot, Object key, Object relKey){
    this.slot = slot;
    this.key = key;
    this.relKey = relKey;
  }

}
