/*
 * Builds search criteria with SearchCriteriaGenerator and installs them as fields of a
 * StandardForm. Fields are filled, cleared or disabled, and the form is turned into a Condition
 * for emps.getAll. The helper find reduces each result to a set of keys, which is compared with
 * the expected employee ids. The tests cover conjunctions and alternatives of mixed criteria, and
 * multi-selection criteria with their validation. They also cover condition choices, list criteria
 * whose selected entity is looked up again after a cache flush, and the combo box model wrapper.
 */
package torn.bo.search;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

import torn.bo.Condition;
import torn.bo.DBException;
import torn.bo.DbFixture;
import torn.bo.Entity;
import torn.bo.tools.AccessorGenerator;
import torn.bo.tools.ConditionGenerator;
import torn.bo.util.BOUtils;
import torn.gui.form.FieldValidationException;
import torn.gui.form.StandardForm;

/** Search criteria installed into a form and turned into the conditions of getAll. */
public class SearchTest extends DbFixture {

	private Set find(Condition condition) throws DBException {
		// The keys of the matching entities, as a set so that row order does not matter.
		return new HashSet(BOUtils.keysOf(Arrays.asList(emps.getAll(condition))));
	}

	@Test
	public void criteriaFilledInAFormSelectEmployees() throws Exception {
		SearchCriteriaGenerator g = new SearchCriteriaGenerator(emps);
		ValueAccessibleSearchCriterion name = g.stringLike("Name", "name", null);
		ValueAccessibleSearchCriterion id = g.keyEquals("Id");
		ValueAccessibleSearchCriterion salary = g.genericCriterion("Salary over", "salary", SearchInputs.numericInput(Integer.class), "greaterThan");
		ValueAccessibleSearchCriterion hired = g.genericCriterion("Hired from", "hired", SearchInputs.dateInput(new SimpleDateFormat("yyyy-MM-dd")), "afterDate");
		ValueAccessibleSearchCriterion project = g.listContainsLike("Project", "projects", projects, "title");
		SearchCriterion dept = g.accessedObjectConforms(new AccessorGenerator(emps).createAccessor("dept"),
			new SearchCriteriaGenerator(depts).stringLike("Dept", "name", null));
		SearchCriteriaList criteria = new SearchCriteriaList(new SearchCriterion[] {name, id, salary, hired, project, dept});
		StandardForm form = new StandardForm();
		criteria.installAll(form);
		Options partial = new Options(false, true);
		// Nothing has been filled in yet, so the conjunction restricts nothing and all four
		// employees match.
		assertEquals(set(new int[] {10, 11, 12, 13}), find(criteria.getConjunction(form, partial)));

		salary.setValue(form, "150");
		project.setValue(form, "APO");
		// Salary over 150 selects 11 and 12, and a project like "APO" selects 10 and 11; their
		// conjunction leaves only 11, while the alternative of the two gives 10, 11 and 12.
		assertEquals(set(new int[] {11}), find(criteria.getConjunction(form, partial)));
		assertEquals(set(new int[] {10, 11, 12}), find(new SearchCriteriaList(new SearchCriterion[] {salary, project}).getAlternative(form, partial)));
		// an unfilled criterion restricts nothing, so an alternative with one matches every row
		assertEquals(set(new int[] {10, 11, 12, 13}), find(criteria.getAlternative(form, partial)));

		criteria.clearAll(form);
		hired.setValue(form, "2021-01-01");
		// With only the hire date set, 11 and 12 match. Adding the department text "sal" keeps 12,
		// so the match ignores case and also accepts a part of the name.
		assertEquals(set(new int[] {11, 12}), find(criteria.getConjunction(form, partial)));
		((ValueAccessibleSearchCriterion) dept).setValue(form, "sal");
		assertEquals(set(new int[] {12}), find(criteria.getConjunction(form, partial)));

		criteria.clearAll(form);
		salary.setValue(form, "250");
		id.setValue(form, "13");
		// Employee 13 has no salary, so salary over 250 rejects it; disabling that field drops its
		// condition and 13 matches again.
		assertEquals(set(new int[] {}), find(criteria.getConjunction(form, partial)));
		salary.setEnabled(form, false);
		assertEquals(set(new int[] {13}), find(criteria.getConjunction(form, partial)));

		criteria.clearAll(form);
		name.setValue(form, "an");
		assertEquals(set(new int[] {10, 13}), find(criteria.getConjunction(form, partial)));
		// Each Options setting changes how the same name text matches: "an" gives 10 and 13 with
		// the partial options, 13 only with (false, false), and nothing with (true, true) until
		// the full "ann" is entered.
		assertEquals(set(new int[] {13}), find(criteria.getConjunction(form, new Options(false, false))));
		assertEquals(set(new int[] {}), find(criteria.getConjunction(form, new Options(true, true))));
		name.setValue(form, "ann");
		assertEquals(set(new int[] {10}), find(criteria.getConjunction(form, new Options(true, true))));
	}

	@Test
	public void isOneOfTakesTheKeysOfTheSelectedItemsAndNeedsOne() throws Exception {
		SearchCriteriaGenerator g = new SearchCriteriaGenerator(emps);
		DefaultListModel items = new DefaultListModel();
		items.addElement(depts.getByKey(key(1)));
		Entity sales = depts.getByKey(key(2));
		items.addElement(sales);
		DefaultListModel itemsOrNone = new DefaultListModel();
		itemsOrNone.addElement("(none)");
		itemsOrNone.addElement(sales);
		ValueAccessibleSearchCriterion inDepts = g.isOneOf("Depts", "dept", items, false);
		ValueAccessibleSearchCriterion anyDept = g.isOneOf("Any", "dept", items, true);
		ValueAccessibleSearchCriterion salesOrNone = g.isOneOf("Dept", "dept", itemsOrNone, "(none)", false);
		StandardForm form = new StandardForm();
		Options opt = new Options(false, true);
		new SearchCriteriaList(new SearchCriterion[] {inDepts, anyDept, salesOrNone}).installAll(form);
		// Nothing selected yet: inDepts keeps employees of departments 1 and 2, anyDept keeps all
		// four, and salesOrNone keeps Sales and employee 13, who has no department.
		assertEquals(set(new int[] {10, 11, 12}), find(inDepts.getCondition(form, opt)));
		assertEquals(set(new int[] {10, 11, 12, 13}), find(anyDept.getCondition(form, opt)));
		assertEquals(set(new int[] {12, 13}), find(salesOrNone.getCondition(form, opt)));
		salesOrNone.setValue(form, Arrays.asList(new Object[] {"(none)"}));
		assertEquals(set(new int[] {13}), find(salesOrNone.getCondition(form, opt)));
		anyDept.setValue(form, Arrays.asList(new Object[] {sales}));
		assertEquals(set(new int[] {12}), find(anyDept.getCondition(form, opt)));

		salesOrNone.setValue(form, null);
		// Validation lives in the private Field class inside StandardForm, so the field map and
		// its validate method are reached by reflection.
		Map fields = (Map) field(StandardForm.class, "fields").get(form);
		Method validate = Class.forName("torn.gui.form.StandardForm$Field").getDeclaredMethod("validate", new Class[0]);
		validate.setAccessible(true);
		// anyDept still has a selection and passes, while salesOrNone, set to null, must fail with
		// the message below.
		validate.invoke(fields.get(((DefaultSearchCriterion) anyDept).fieldId), new Object[0]);
		try {
			validate.invoke(fields.get(((DefaultSearchCriterion) salesOrNone).fieldId), new Object[0]);
			fail();
		} catch(InvocationTargetException e) {
			assertTrue(e.getCause() instanceof FieldValidationException);
			assertEquals("Select at least one item for \"Dept\".", e.getCause().getMessage());
		}
	}

	private static java.lang.reflect.Field field(Class type, String name) throws NoSuchFieldException {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void choicesGiveNamedConditionsAndFreshEntities() throws Exception {
		SearchCriteriaGenerator g = new SearchCriteriaGenerator(emps);
		Condition rich = new NamedCondition("over 150", new ConditionGenerator(emps).greaterThan("salary", key(150)));
		ValueAccessibleSearchCriterion pay = (ValueAccessibleSearchCriterion) SearchCriteriaGenerator.conditionList("Pay",
			new Condition[] {new NamedCondition("any", ConditionGenerator.ALWAYS_TRUE), rich}, 1);
		DefaultListModel projectList = new DefaultListModel();
		Entity apollo = projects.getByKey(key(20));
		projectList.addElement(apollo);
		ValueAccessibleSearchCriterion project = g.listContains("Project", "projects", projectList);
		SearchCriteriaList criteria = new SearchCriteriaList(new SearchCriterion[] {pay, project});
		StandardForm form = new StandardForm();
		criteria.installAll(form);
		Options opt = new Options(false, true);
		assertEquals("over 150", pay.getValue(form).toString());
		assertEquals(set(new int[] {11, 12}), find(criteria.getConjunction(form, opt)));
		project.setValue(form, apollo);
		assertEquals(set(new int[] {11}), find(criteria.getConjunction(form, opt)));
		criteria.clearAll(form);
		// Clearing returns the pay choice to its preselected condition rather than to "any", so 11
		// and 12 still match.
		assertEquals(set(new int[] {11, 12}), find(criteria.getConjunction(form, opt)));
		ValueAccessibleSearchCriterion paid = g.conditionChoice("Paid", new ConditionGenerator(emps).notNull("salary"),
			new ConditionGenerator(emps).isNull("salary"));
		paid.install(form);
		// The choice starts on its second condition, salary is null, so only employee 13 matches;
		// disabled, it matches everyone.
		assertEquals(set(new int[] {13}), find(paid.getCondition(form, opt)));
		paid.setEnabled(form, false);
		assertEquals(set(new int[] {10, 11, 12, 13}), find(paid.getCondition(form, opt)));

		project.setValue(form, apollo);
		module.flushCachedData();
		// After the cache flush the selected value is looked up again from the container. It is a
		// new, clean instance with the same key; once the project row is deleted the lookup yields
		// null.
		Entity selected = (Entity) project.getValue(form);
		assertNotSame(apollo, selected);
		assertSame(Entity.CLEAN, selected.getState());
		assertEquals(key(20), selected.getKey());
		sql("DELETE FROM emp_project WHERE project_id = 20; DELETE FROM project WHERE id = 20");
		module.flushCachedData();
		assertNull(project.getValue(form));

		DefaultListModel base = new DefaultListModel();
		ComboBoxModel combo = PackageUtils.createComboBoxModel(base);
		final StringBuffer events = new StringBuffer();
		ListDataListener listener = new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { events.append("added " + e.getIndex0()); }
			public void intervalRemoved(ListDataEvent e) { events.append("removed " + e.getIndex0()); }
			public void contentsChanged(ListDataEvent e) { events.append("changed " + e.getIndex0()); }
		};
		combo.addListDataListener(listener);
		base.addElement("x");
		// Changes to the base list reach listeners of the combo box model with their index.
		assertEquals("added 0", events.toString());
		combo.removeListDataListener(listener);
		// Removing the only listener leaves the base list with no listeners at all.
		assertEquals(0, base.getListDataListeners().length);
	}
}
