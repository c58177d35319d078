package torn.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ResourceManager {

	/**
	 * Loads an image from the classpath; the path is taken from the classpath root.
	 * Returns null when there is no such resource.
	 */
	public static Icon getIcon(String path) {
		URL url = ResourceManager.class.getResource("/" + path);
		return url == null ? null : new ImageIcon(url);
	}
}
