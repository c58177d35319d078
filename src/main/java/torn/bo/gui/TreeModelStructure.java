package torn.bo.gui;

import java.util.List;

/**
 * Structure of a master-detail tree.
 * This object links tree nodes with slots
 * that connect parent with children.
 */
public interface TreeModelStructure extends TreeModelStructureBase {

	public Object getRootContainerId();	

	public Object getParentId(Object nodeId);

	public List getChildIds(Object nodeId);

	public Object getParentSlotId(Object nodeId);
	
	public Object getChildSlotId(Object parentId, Object childId);

	public String getRootNodeName();
	
}
