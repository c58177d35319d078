package torn.dynamic;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Creating objects and calling methods by reflection. */
public class Dynamic {

	/**
	 * PRIMITIVES and WRAPPERS are parallel arrays: WRAPPERS[i] boxes PRIMITIVES[i]. Keep both in
	 * the same order.
	 */
	private static final Class[] PRIMITIVES = {
		Boolean.TYPE, Character.TYPE, Byte.TYPE, Short.TYPE,
		Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE };
	private static final Class[] WRAPPERS = {
		Boolean.class, Character.class, Byte.class, Short.class,
		Integer.class, Long.class, Float.class, Double.class };

	/** A factory creating instances of the class through its public no-argument constructor. */
	public static Factory factory(final Class cls) {
		final Constructor constructor;
		try {
			// The constructor is looked up once, so a class without one fails here and not at each
			// createObject.
			constructor = cls.getConstructor(new Class[0]);
		} catch (NoSuchMethodException e) {
			throw new DynamicInvocationException("Class " + cls.getName() + " has no public no-argument constructor", e);
		}
		return new Factory() {
			public Object createObject() {
				try {
					return constructor.newInstance(new Object[0]);
				} catch (InvocationTargetException e) {
					// failure rethrows the constructor's own unchecked exceptions and errors
					// unchanged.
					throw failure("Creating " + cls.getName(), e);
				} catch (InstantiationException e) {
					throw new DynamicInvocationException("Class " + cls.getName() + " cannot be instantiated", e);
				} catch (IllegalAccessException e) {
					throw new DynamicInvocationException("Cannot access the constructor of " + cls.getName(), e);
				}
			}
		};
	}

	/**
	 * Calls the public method of the target that has the name and accepts the
	 * arguments (null fits any object parameter, a wrapper fits its primitive);
	 * of several such methods the most specific is taken.
	 * Unchecked exceptions of the method pass through, the other failures
	 * are thrown as DynamicInvocationException.
	 */
	public static Object invoke(Object target, String methodName, Object[] args) {
		// A null argument array means a call without arguments.
		if( args == null )
			args = new Object[0];
		Method method = null;
		Method[] methods = target.getClass().getMethods();
		for(int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			// A later candidate replaces the chosen method only when each of its parameter types
			// is assignable to the chosen one's. When neither is more specific, the first one
			// found stays; equal parameter types go to the later one.
			if( m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)
					&& (method == null || isMoreSpecific(m.getParameterTypes(), method.getParameterTypes())) )
				method = m;
		}
		if( method == null )
			throw new DynamicInvocationException("No method " + methodName + " accepting the "
					+ args.length + " given argument(s) in " + target.getClass().getName(), null);
		try {
			// Without this, invoke throws IllegalAccessException for such methods. If
			// setAccessible is refused, the error is ignored and the access failure surfaces
			// below.
			if( !Modifier.isPublic(method.getDeclaringClass().getModifiers()) )
				try { // a public method of a non-public class, such as an anonymous one; a closed module's stays as it is
					method.setAccessible(true);
				} catch (RuntimeException e) {}
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw failure("Calling " + method, e);
		} catch (IllegalAccessException e) {
			throw new DynamicInvocationException("Cannot access " + method, e);
		}
	}

	private static boolean accepts(Class[] types, Object[] args) {
		if( types.length != args.length )
			return false;
		for(int i = 0; i < types.length; i++) {
			if( types[i].isPrimitive() ) {
				// A primitive parameter takes only its exact wrapper: an Integer fits int but not
				// long, and null never fits.
				if( args[i] == null || args[i].getClass() != wrapper(types[i]) )
					return false;
			} else if( args[i] != null && !types[i].isInstance(args[i]) )
				return false;
		}
		return true;
	}

	/**
	 * Both arrays have the same length, since both methods accepted the same arguments.
	 */
	private static boolean isMoreSpecific(Class[] types, Class[] than) {
		for(int i = 0; i < types.length; i++) {
			if( !than[i].isAssignableFrom(types[i]) )
				return false;
		}
		return true;
	}

	private static Class wrapper(Class primitive) {
		for(int i = 0; i < PRIMITIVES.length; i++) {
			if( PRIMITIVES[i] == primitive )
				return WRAPPERS[i];
		}
		// A parameter type is never void, so every primitive passed in is found.
		return null;
	}

	/**
	 * The exception is returned so callers can write "throw failure(...)". An Error cause is
	 * thrown here directly, and a checked cause is wrapped as "what failed".
	 */
	private static RuntimeException failure(String what, InvocationTargetException e) {
		Throwable cause = e.getTargetException();
		if( cause instanceof RuntimeException )
			return (RuntimeException)cause;
		if( cause instanceof Error )
			throw (Error)cause;
		return new DynamicInvocationException(what + " failed", cause);
	}
}
