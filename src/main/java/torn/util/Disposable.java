package torn.util;

/** An object that holds resources or registrations until it is disposed. */
public interface Disposable {

	void dispose();
}
