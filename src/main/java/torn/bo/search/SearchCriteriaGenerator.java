/*
 * Builds search criteria. Each one adds an input field to a StandardForm and later turns that
 * field's value into a Condition, using a ConditionGenerator shared across one container. Most
 * factories return DefaultSearchCriterion subclasses that read the field keyed by fieldId. In most
 * of them a disabled criterion, or a field left null, yields ALWAYS_TRUE, so it drops out of a
 * conjunction. The composite criteria pass install, clear and enabling down to nested criteria and
 * wrap their combined condition around an accessor. install must run on a form before
 * getCondition, clear or the value methods read that field.
 */
package torn.bo.search;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.bo.Accessor;
import torn.bo.Condition;
import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.bo.EntityStub;
import torn.bo.tools.AccessorGenerator;
import torn.bo.tools.ConditionGenerator;
import torn.dynamic.Dynamic;
import torn.gui.AugmentedListModel;
import torn.gui.DataModels;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidationException;
import torn.gui.form.FieldValidator;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;

public class SearchCriteriaGenerator {
	private final EntityContainer container;
	private final ConditionGenerator cg;
	/**
	 * Supplies the localized "any" choice label and the "mustSelectElement" message pattern.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("torn/misc");
	
	public SearchCriteriaGenerator(EntityContainer container) {
		this.container = container;
		// One generator serves every criterion built here. listContainsLike builds a second one
		// for the referenced container.
		cg = new ConditionGenerator(container);
	}
	
	public ValueAccessibleSearchCriterion keyEquals(String description) {
		// The numeric field is typed to the key's Java class, and its value is read back as a
		// Number for cg.keyEquals.
		final Class keyClass = container.getMetaData().getKeySQLTypeHandler().getJavaClass();
		return new DefaultSearchCriterion(false) {
			public void install(StandardForm form) {
				form.addNumericField(fieldId,description,keyClass, null, 8);
			}
			
			public Condition getCondition(StandardForm form, Options or) {
				if (!enabled) return ConditionGenerator.ALWAYS_TRUE;
				Number value = (Number)form.getField(fieldId);
				return value == null ? ConditionGenerator.ALWAYS_TRUE : cg.keyEquals(value);
			}
		};
	}
	
	public SearchCriterion stringLike(String description, Object slotId) {
		// Passes no prompt list, so a plain string field with no suggestions is installed.
		return this.stringLike(description, slotId, null);
	}
	
	public ValueAccessibleSearchCriterion stringLike(String description, final Object slotId, final ListModel promptList) {
		return new DefaultSearchCriterion(true) {
			public void install(StandardForm form) {
				if (promptList == null) {
					form.addStringField(fieldId,description,null, 12);
				}
				else {
					form.addStringField(fieldId,description,promptList,null, 12);
				}
			}

			public Condition getCondition(StandardForm form, Options opt) {
				if (!enabled) return ConditionGenerator.ALWAYS_TRUE;
				String value = (String)form.getField(fieldId);
				// Case sensitivity and whole-value matching come from the Options passed in at
				// search time.
				return value == null ? ConditionGenerator.ALWAYS_TRUE : cg.like(slotId,value,opt.ignoreCase(),opt.fullMatch());
			}
		};
	}
	
	public ValueAccessibleSearchCriterion listContainsLike(String description, Object listSlotId, EntityContainer refContainer, Object refSlotId) {
		return listContainsLike(description, listSlotId, refContainer, refSlotId, null);
	}
	
	/**
	 * The text is matched against refSlotId on entities of refContainer, reached through the list
	 * held in listSlotId.
	 */
	public ValueAccessibleSearchCriterion listContainsLike(String description, final Object listSlotId, final EntityContainer refContainer, final Object refSlotId, final ListModel promptList) {
		return new DefaultSearchCriterion(true) {
			public void install(StandardForm form) {
				if (promptList == null) {
					form.addStringField(fieldId,description, 12);
				}
				else {
					form.addStringField(fieldId,description,promptList,null, 12);
				}
			}

			public Condition getCondition(StandardForm form, Options opt) {
				if (!enabled) return ConditionGenerator.ALWAYS_TRUE;
				String value = (String)form.getField(fieldId);
				if (value == null) return ConditionGenerator.ALWAYS_TRUE;
				
				// The like condition must use a generator bound to refContainer, because refSlotId
				// belongs to that container and not to this one.
				Condition inner = new ConditionGenerator(refContainer).like(refSlotId,value,opt.ignoreCase(),opt.fullMatch());
				return cg.existsThatConforms(new AccessorGenerator(container).createAccessor(listSlotId),inner);
			}
		};
	}

	public ValueAccessibleSearchCriterion genericCriterion(String description, final Object slot, final SearchInput input, final String methodName) {
		return new DefaultSearchCriterion(false) {
			public void install(StandardForm form) {
				// The SearchInput decides which kind of field is created under this criterion's
				// fieldId.
				input.install(form, fieldId, description);
			}

			public Condition getCondition(StandardForm form, Options or) {
				if (!enabled) return ConditionGenerator.ALWAYS_TRUE;
				final Object value = form.getField(fieldId);
				// The ConditionGenerator method is chosen by name at call time through
				// Dynamic.invoke, with arguments (slot, value), and its result is cast to
				// Condition.
				return value == null ? ConditionGenerator.ALWAYS_TRUE : (Condition)Dynamic.invoke(cg,methodName,new Object[] { slot, value });
			}
		};
	}
	
	/**
	 * Lazily loaded Class for torn.bo.Entity, cached statically and shared by every generator.
	 * IsOneOf compares its itemClass with it to decide whether selected items become keys.
	 */
	private static Class entityClass;

	public ValueAccessibleSearchCriterion isOneOf(String description, Object slot, ListModel options, boolean onAllNullCondition) {
		// The default selection is every item currently in options, copied into a list sized to
		// the model. For example, a model of 3 items makes clear select all 3.
		Collection defaultContent = GUIUtils.collectAll(options,new ArrayList(options.getSize()));
		return isOneOf(description, slot, options, onAllNullCondition, defaultContent);
	}
	
	public ValueAccessibleSearchCriterion isOneOf(String description, Object slot, ListModel options, boolean onAllNullCondition, Collection defaultContent) {
		// Both isOneOf overloads pass Entity as the item class, so selected entities are turned
		// into their keys before building the condition.
		return new IsOneOf(description, slot, entityClass == null ? (entityClass = loadClass("torn.bo.Entity")) : entityClass,
						options, null, defaultContent, onAllNullCondition);
	}
	
	/**
	 * zeroItem is a list entry that stands for a null slot value. Selecting it adds an isNull
	 * alternative to the condition.
	 */
	public ValueAccessibleSearchCriterion isOneOf(String description, Object slot, ListModel options, Object zeroItem, boolean onAllNullCondition) {
		Collection defaultContent = GUIUtils.collectAll(options,new ArrayList(options.getSize()));
		return isOneOf(description, slot, options, zeroItem, onAllNullCondition, defaultContent);
	}
	
	public ValueAccessibleSearchCriterion isOneOf(String description, Object slot, ListModel options, Object zeroItem, boolean onAllNullCondition, Collection defaultContent) {
		return new IsOneOf(description, slot, entityClass == null ? (entityClass = loadClass("torn.bo.Entity")) : entityClass,
						options, zeroItem, defaultContent, onAllNullCondition);
	}
	
	public static SearchCriterion conditionList(final String description,final Condition[] condList,final int defaultChoice) {
		return new DefaultSearchCriterion(false) {
			public void install(StandardForm form) {
				ComboBoxModel model = DataModels.createComboBoxModel(condList);
				// The field's value is the chosen Condition object itself.
				form.addChoiceField(fieldId,description,model,0);
				// clear then selects condList[defaultChoice], replacing the index 0 given above.
				// defaultChoice must be a valid index into condList.
				clear(form);
			}

			public Condition getCondition(StandardForm form, Options or) {
				// When enabled, the selected Condition is returned as is, with no null check.
				return enabled?(Condition)form.getField(fieldId):ConditionGenerator.ALWAYS_TRUE;
			}

			public void clear(StandardForm form) {
				form.setField(fieldId,condList[defaultChoice]);
			}
			
		};
	}
	
	public ValueAccessibleSearchCriterion listContains(final String description, final Object slot, final ListModel list) {
		return new DefaultSearchCriterion(false) {
			public void install(StandardForm form) {
				// The localized "any" entry is a String rather than an Entity, so choosing it
				// yields ALWAYS_TRUE in getCondition.
				ListModel choice = new AugmentedListModel(list,new Object[] { bundle.getString("any") });
				form.addChoiceField(fieldId,description,PackageUtils.createComboBoxModel(choice),0);
			}

			public Condition getCondition(StandardForm form, Options or) {
				if (!enabled) return ConditionGenerator.ALWAYS_TRUE;
				Object e = form.getField(fieldId);
				return e instanceof Entity ? cg.containsKey(slot,((Entity)e).getKey()) : ConditionGenerator.ALWAYS_TRUE;
			}

			public void clear(StandardForm form) {
				// A null selection is also not an Entity, so a cleared field adds no restriction.
				form.setField(fieldId,null);
			}
		};
	}
	
	public ValueAccessibleSearchCriterion conditionChoice(String description, final Condition trueFlag, final Condition falseFlag) {
		return new DefaultSearchCriterion(false) {
			public void install(StandardForm form) {
				form.addYesNoField(fieldId,description);
			}

			public Condition getCondition(StandardForm form, Options or) {
				if (!enabled) return ConditionGenerator.ALWAYS_TRUE;
				// Any value other than Boolean.TRUE, including null, selects falseFlag.
				return Boolean.TRUE.equals(form.getField(fieldId)) ? trueFlag : falseFlag;
			}

			public void clear(StandardForm form) {
				// After clearing, an enabled field still applies falseFlag.
				form.setField(fieldId,Boolean.FALSE);
			}
			
		};
	}
	
	/**
	 * Applies the nested criterion's condition to the object reached through accessor. All form
	 * handling is passed straight to the nested criterion.
	 */
	public SearchCriterion accessedObjectConforms(final Accessor accessor, final SearchCriterion lowerLevelCrit) {
		class Criterion implements SearchCriterion {
			public void install(StandardForm form) {
				lowerLevelCrit.install(form);
			}

			public void clear(StandardForm form) {
				lowerLevelCrit.clear(form);
			}

			public Condition getCondition(StandardForm form, Options or) throws FieldValidationException {
				Condition inner = lowerLevelCrit.getCondition(form,or);
				// An empty inner condition is not wrapped, so a blank nested field puts no
				// constraint on the accessed object.
				return inner.isEmpty() ? ConditionGenerator.ALWAYS_TRUE : cg.accessedObjectConforms(accessor,inner);
			}

			public void setEnabled(StandardForm form, boolean enabled) {
				lowerLevelCrit.setEnabled(form,enabled);
			}

			public boolean hasTextInput() {
				return lowerLevelCrit.hasTextInput();
			}
		}
		
		// The value-accessible wrapper is returned only when the nested criterion supports
		// getValue and setValue, so an instanceof test on the result stays accurate.
		if (lowerLevelCrit instanceof ValueAccessibleSearchCriterion) {
			class VACriterion extends Criterion implements ValueAccessibleSearchCriterion {
				public Object getValue(StandardForm form) {
					return ((ValueAccessibleSearchCriterion)lowerLevelCrit).getValue(form);
				}

				public void setValue(StandardForm form, Object value) {
					((ValueAccessibleSearchCriterion)lowerLevelCrit).setValue(form,value);
				}
			}
			return new VACriterion();
		}
		
		return new Criterion();
	}

	/**
	 * Conditions from several criteria are ANDed first, and only then applied through the one
	 * accessor.
	 */
	public SearchCriterion accessedObjectConforms(final Accessor accessor, final List criteria) {
		return new SearchCriterion() {
			public void install(StandardForm form) {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					((SearchCriterion)i.next()).install(form);
				}
			}

			public boolean hasTextInput() {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					// Returns true as soon as any nested criterion has text input. An empty list
					// gives false.
					if (((SearchCriterion)i.next()).hasTextInput()) return true;
				}
				return false;
			}

			public void clear(StandardForm form) {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					((SearchCriterion)i.next()).clear(form);
				}
			}

			public Condition getCondition(StandardForm form, Options or) throws FieldValidationException {
				List conditions = new ArrayList(criteria.size());
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					conditions.add(((SearchCriterion)i.next()).getCondition(form,or));
				}
				// When the combined condition reports isEmpty, ALWAYS_TRUE is returned instead of
				// a wrapped condition.
				Condition inner = ConditionGenerator.and(conditions);
				return inner.isEmpty() ? ConditionGenerator.ALWAYS_TRUE : cg.accessedObjectConforms(accessor,inner);
			}

			public void setEnabled(StandardForm form, boolean enabled) {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					((SearchCriterion)i.next()).setEnabled(form,enabled);
				}
			}
		};
	}
	
	/**
	 * Same shape as the list form of accessedObjectConforms, but the combined condition is wrapped
	 * with cg.existsThatConforms.
	 */
	public SearchCriterion existsThatConforms(final Accessor accessor, final List criteria) {
		return new SearchCriterion() {
			public void install(StandardForm form) {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					((SearchCriterion)i.next()).install(form);
				}
			}

			public boolean hasTextInput() {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					if (((SearchCriterion)i.next()).hasTextInput()) return true;
				}
				return false;
			}

			public void clear(StandardForm form) {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					((SearchCriterion)i.next()).clear(form);
				}
			}

			public Condition getCondition(StandardForm form, Options or) throws FieldValidationException {
				List conditions = new ArrayList(criteria.size());
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					conditions.add(((SearchCriterion)i.next()).getCondition(form,or));
				}
				Condition inner = ConditionGenerator.and(conditions);
				// As above, an empty conjunction skips the wrapping.
				return inner.isEmpty() ? ConditionGenerator.ALWAYS_TRUE : cg.existsThatConforms(accessor,inner);
			}

			public void setEnabled(StandardForm form, boolean enabled) {
				for (Iterator i = criteria.iterator(); i.hasNext(); ) {
					((SearchCriterion)i.next()).setEnabled(form,enabled);
				}
			}
		};
	}

	static Class loadClass(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException becomes an unchecked error that keeps only the
			// message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	// -- inner classes --
	
	private class IsOneOf extends DefaultSearchCriterion {
		final Object slotId;
		final Class itemClass; 
		private ListModel items; 
		private Object nullItem;
		private String description;
		private boolean nullCondWhenAllSelected;
		private Collection defaultContent;
		/**
		 * The last selection recorded by the change listener, re-applied after the items model
		 * reports contentsChanged.
		 */
		private Collection currentContent;
		/**
		 * Set by a contentsChanged event on items. The next form change event then restores
		 * currentContent instead of recording a new selection.
		 */
		private boolean updateContents = false;
		
		public IsOneOf(String description, Object slotId, Class itemClass, ListModel items,	Object nullItem, Collection defaultContent, boolean onAllNullCondition) {
			super(false);
			this.description = description;
			this.slotId = slotId;
			this.items = items;
			this.nullItem = nullItem;
			this.itemClass = itemClass;
			this.defaultContent = defaultContent;
			this.nullCondWhenAllSelected = onAllNullCondition;
		}

		public void install(final StandardForm form) {
			// Visible rows are capped at 5, and fewer are shown for shorter lists.
			form.addMultipleChoiceField(fieldId,description,items,Math.min(5,items.getSize()), 8);
			form.addFieldValidator(fieldId,new FieldValidator() {
				public void validate(FormField field) throws FieldValidationException {
					// A null selection is rejected with a localized message that names the field's
					// description.
					if (field.getContents() == null) {
						throw new FieldValidationException(MessageFormat.format(bundle.getString("mustSelectElement"),new Object[] { description }));
					}
				}
			});
			
			form.addChangeListener(fieldId,new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (updateContents) {
						// The flag is cleared before setField. If that call raises another change
						// event, the event records the selection instead of restoring it again.
						updateContents = false;
						form.setField(fieldId,currentContent);						
					}
					else {
						currentContent = (Collection)form.getField(fieldId);						
					}					
				}
			});
			
			items.addListDataListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent e) { }
				public void intervalRemoved(ListDataEvent e) { }
				// Only contentsChanged sets the flag. Added or removed intervals leave the
				// selection as the form holds it.
				public void contentsChanged(ListDataEvent e) { updateContents = true; }				
			});
			
			// Applies defaultContent as the initial selection.
			clear(form);
		}

		public Condition getCondition(StandardForm form, Options opt) {
			if (!enabled) { return ConditionGenerator.ALWAYS_TRUE; }
			
			boolean containsNull = false;			
			Collection value = (Collection)form.getField(fieldId);
			
			// With the flag set and every item selected, there is no restriction. For example, 4
			// items with 4 selected gives ALWAYS_TRUE. value is assumed non-null here, as the
			// validator requires.
			if (nullCondWhenAllSelected && value.size() == items.getSize()) { return ConditionGenerator.ALWAYS_TRUE; }
			if (nullItem != null) {
				containsNull = value.remove(nullItem);
			}
				
			// For Entity item classes, Entity and EntityStub items contribute their keys and any
			// other objects are dropped.
			if (itemClass == (entityClass != null ? entityClass : (entityClass = loadClass("torn.bo.Entity")))) {
				List keys = new ArrayList(value.size());
				
				for (Iterator i = value.iterator(); i.hasNext(); ) {
					Object p = i.next();
					if (p instanceof Entity) {
						keys.add(((Entity)p).getKey());
					}
					else
					if (p instanceof EntityStub) {
						keys.add(((EntityStub)p).getKey());
					}
				}
				
				value = keys;
			}			
			
			// For example, the selection {A, zeroItem} gives isOneOf(slot, [keyA]) OR
			// isNull(slot). The selection {zeroItem} alone gives ALWAYS_FALSE OR isNull(slot).
			Condition nonNullItems = !value.isEmpty() ? cg.isOneOf(slotId,value) : ConditionGenerator.ALWAYS_FALSE;
			Condition nullItems = containsNull ? cg.isNull(slotId) : ConditionGenerator.ALWAYS_FALSE;
			return ConditionGenerator.or(nonNullItems,nullItems);
		}

		public void clear(StandardForm form) {
			form.setField(fieldId,defaultContent);
		}
	}
}
