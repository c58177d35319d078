package torn.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

public class GUIUtils {
	private GUIUtils() {
	}

	/**
	 * Moves the window to the centre of the screen it is on.
	 */
	public static void centerOnScreen(Window window) {
		Rectangle screen = window.getGraphicsConfiguration().getBounds();
		Dimension size = window.getSize();
		window.setLocation(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
	}

	public static JButton createButton(Action action) {
		return new JButton(action);
	}

	/**
	 * Creates an empty panel that lays out the buttons added to it in a row.
	 *
	 * @param alignment SwingConstants.CENTER (0), LEFT, RIGHT, LEADING or TRAILING
	 * @param hgap the horizontal gap between the buttons and at the row's ends
	 * @param vgap the vertical gap above and below the row
	 */
	public static JPanel createButtonPanel(int alignment, int hgap, int vgap) {
		int align;
		switch (alignment) {
			case SwingConstants.LEFT: align = FlowLayout.LEFT; break;
			case SwingConstants.RIGHT: align = FlowLayout.RIGHT; break;
			case SwingConstants.LEADING: align = FlowLayout.LEADING; break;
			case SwingConstants.TRAILING: align = FlowLayout.TRAILING; break;
			default: align = FlowLayout.CENTER;
		}
		return new JPanel(new FlowLayout(align, hgap, vgap));
	}

	/**
	 * Adds every element of the model to <code>target</code> and returns it.
	 */
	public static Collection collectAll(ListModel model, Collection target) {
		for (int i = 0, n = model.getSize(); i < n; i++) {
			target.add(model.getElementAt(i));
		}
		return target;
	}
}
