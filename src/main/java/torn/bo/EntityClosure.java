/*
 * Declares an empty class, visible only inside the torn.bo package.
 */
package torn.bo;

class EntityClosure {}
