package com.obvelin.huawei.platform.ui.internal;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls static methods, instance methods and constructors by name. The member is chosen by name
 * and argument count among those whose parameter types accept the arguments (a boxed primitive
 * fits its primitive parameter).
 */
public class ReflectUtil {

	public static Object getInstance(String className, String staticMethod, Object... args) throws Exception {
		return call(findMethod(Class.forName(className), staticMethod, args), null, args);
	}

	public static Object invoke(Object target, String method, Object... args) throws Exception {
		return call(findMethod(target.getClass(), method, args), target, args);
	}

	public static Object newInstance(String className, Object... args) throws Exception {
		args = args == null ? new Object[0] : args;
		for (Constructor<?> c : Class.forName(className).getConstructors()) {
			if (accepts(c.getParameterTypes(), args)) {
				try {
					return c.newInstance(args);
				} catch (InvocationTargetException e) {
					throw rethrow(e);
				}
			}
		}
		throw new NoSuchMethodException(className + ".<init>"); //$NON-NLS-1$
	}

	/**
	 * Looks in public classes only, walking up from c, so a method reached through a hidden
	 * implementation class is called through its public declaration.
	 */
	private static Method findMethod(Class<?> c, String name, Object[] args) throws Exception {
		args = args == null ? new Object[0] : args;
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			if (!Modifier.isPublic(k.getModifiers())) {
				continue;
			}
			for (Method m : k.getMethods()) {
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
					return m;
				}
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name); //$NON-NLS-1$
	}

	private static Object call(Method m, Object target, Object[] args) throws Exception {
		try {
			return m.invoke(target, args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	private static Exception rethrow(InvocationTargetException e) {
		return e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (args[i] == null ? t.isPrimitive() : !wrap(t).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/** The wrapper class of a primitive type, or the type itself. */
	private static Class<?> wrap(Class<?> t) {
		return MethodType.methodType(t).wrap().returnType();
	}
}
