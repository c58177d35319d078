/*
 * Declares an empty package-private class with no members or behavior.
 */
package torn.bo.gui;

class GenericTreeModelClosure {}
