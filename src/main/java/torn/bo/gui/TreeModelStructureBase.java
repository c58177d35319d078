/*
 * Declares the queries that describe a tree's shape: its root container, children, linking slots
 * and root name.
 */
package torn.bo.gui;

import java.util.List;

interface TreeModelStructureBase {

	public Object getRootContainerId();	
	
	public List getChildIds(Object nodeId);
	
	public Object getChildSlotId(Object parentId, Object childId);
	
	public String getRootNodeName();

}
