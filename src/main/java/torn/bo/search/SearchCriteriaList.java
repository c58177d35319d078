/*
 * Holds a copied, fixed array of criteria and applies install, clear and condition building to
 * each one in array order. The per-criterion conditions are combined with AND or OR. Criteria can
 * also be registered under ids and looked up later.
 */
package torn.bo.search;

import java.util.HashMap;

import torn.bo.Condition;
import torn.bo.tools.ConditionGenerator;
import torn.gui.form.FieldValidationException;
import torn.gui.form.StandardForm;

public class SearchCriteriaList {
	protected final SearchCriterion[] list;
	/**
	 * Created on the first setIdForCriterion call. Ids can map to any criterion, including ones
	 * not in list.
	 */
	private HashMap criteriaMap;
	
	public SearchCriteriaList(SearchCriterion[] list) {
		this.list = list.clone();
	}
	
	public void setIdForCriterion(Object id,SearchCriterion c) {
		if (criteriaMap == null) criteriaMap = new HashMap();
		criteriaMap.put(id,c);
	}
	
	public SearchCriterion getCriterionById(Object id) {
		// Looking up an id throws IllegalArgumentException both when no ids are registered and
		// when the id is unknown.
		if (criteriaMap == null) throw new IllegalArgumentException();
		SearchCriterion sc = (SearchCriterion)criteriaMap.get(id);
		if (sc == null) throw new IllegalArgumentException();
		return sc;
	}
	
	public void installAll(StandardForm form) {
		for (int i = 0; i < list.length; i++) {
			list[i].install(form);
		}
	}
	
	public void clearAll(StandardForm form) {
		for (int i = 0; i < list.length; i++) {
			list[i].clear(form);
		}
	}
	
	public int size() {
		return list.length;
	}
	
	public SearchCriterion get(int item) {
		return list[item];
	}
	
	public Condition getConjunction(StandardForm form, Options opt) throws FieldValidationException {
		Condition[] cond = new Condition[list.length];
		for (int i = 0; i < list.length; i++) {
			cond[i] = list[i].getCondition(form,opt);
		}
		// Each criterion contributes exactly one condition, so a disabled criterion adds its own
		// result, ALWAYS_TRUE in most criterion types, to the conjunction.
		return ConditionGenerator.and(cond);
	}
	
	public Condition getAlternative(StandardForm form, Options opt) throws FieldValidationException {
		Condition[] cond = new Condition[list.length];
		for (int i = 0; i < list.length; i++) {
			cond[i] = list[i].getCondition(form,opt);
		}
		return ConditionGenerator.or(cond);
	}
}
