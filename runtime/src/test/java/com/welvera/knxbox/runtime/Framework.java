package com.welvera.knxbox.runtime;

import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;

/**
 * Test support: the OSGi framework of the embedded runtime, for the jobs that other bundles call
 * as services rather than over HTTP. The services' classes are those of the runtime's bundles, not
 * of the test class path, so their methods are called by name.
 */
final class Framework {

	private Framework() {
	}

	/** The bundle context of the framework that the harness started. */
	static BundleContext context(KnxBoxRuntime runtime) {
		return runtime.getBundleContext();
	}

	/** Calls the public method of that name that takes these arguments. */
	static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length && accepts(method, args)) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + name);
	}

	private static boolean accepts(Method method, Object[] args) {
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
