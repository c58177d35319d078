package torn.bo.gui;

import java.util.List;

import torn.bo.Entity;

/**
 * An alternative definition of tree structure. 
 * This interface allows tree data items to have children
 * under different slots.  
 */
public interface TreeModelStructure2 extends TreeModelStructureBase {

	public Object getRootContainerId();	

	public Object getParentId(Entity nodeId);

	public List getChildIds(Object nodeId);

	public Object getParentSlotId(Object childId, Object parentId);
	
	public Object getChildSlotId(Object parentId, Object childId);

	public String getRootNodeName();
	
}
