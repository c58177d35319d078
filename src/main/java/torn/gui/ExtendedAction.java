package torn.gui;

import javax.swing.AbstractAction;

/**
 * An Action that is given its name on construction; subclasses implement
 * <code>actionPerformed</code>.
 */
public abstract class ExtendedAction extends AbstractAction {
	public ExtendedAction(String name) {
		super(name);
	}
}
