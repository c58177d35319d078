/*
 * Describes a tree built from a single container that refers to itself: every node reports the
 * same container as its parent and as its only child. The slot linking parent to child is fixed as
 * well, so each level of the tree is expanded through the same pair of slots.
 */
package torn.bo.gui;

import java.util.List;

import torn.util.CollectionUtils;

/**
 * Construct tree dynamically using
 * one field. 
 */
public class RecursiveTreeModelStructure implements TreeModelStructure {

	private Object containerId;
	private Object parentSlotId;
	private Object childSlotId;
	private String rootName;
	private List childIds;
	
	public RecursiveTreeModelStructure(Object containerId, Object parentSlotId, Object childSlotId) {
		this(containerId, parentSlotId, childSlotId, null);
	}
	
	public RecursiveTreeModelStructure(Object containerId, Object parentSlotId, Object childSlotId, String rootName) {
		this.containerId = containerId;
		this.parentSlotId = parentSlotId;
		this.childSlotId = childSlotId;
		this.rootName = rootName;
		// The one-element child list is built once here and returned for every node.
		childIds = CollectionUtils.asUnmodifiableList(new Object[] { containerId });
	}
	
	public Object getRootContainerId() {
		return containerId;
	}
	
	/**
	 * The node id is ignored, so every node, the root included, reports the root container as its
	 * parent.
	 */
	public Object getParentId(Object nodeId) {
		return containerId;
	}
	
	public List getChildIds(Object nodeId) {
		return childIds;
	}

	public Object getParentSlotId(Object nodeId) {
		return parentSlotId;
	}
	
	public Object getChildSlotId(Object parentId, Object childId) {
		return childSlotId;
	}
	
	public String getRootNodeName() {
		return rootName;
	}
	
}
