package com.zalnoren.mbs.services.knx;

import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Test support: a {@link Log} of a bundle "knx-test" writing under a temporary data folder.
 */
public final class TestLogs {

	private TestLogs() {
	}

	public static Log log() {
		try {
			final File dataDir = Files.createTempDirectory("knx-test").toFile();
			final Bundle bundle = (Bundle) Proxy.newProxyInstance(TestLogs.class.getClassLoader(), new Class<?>[] { Bundle.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if ("getSymbolicName".equals(method.getName())) {
								return "knx-test";
							}
							if ("getBundleId".equals(method.getName())) {
								return Long.valueOf(0);
							}
							return null;
						}
					});
			BundleContext bc = (BundleContext) Proxy.newProxyInstance(TestLogs.class.getClassLoader(),
					new Class<?>[] { BundleContext.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if ("getBundle".equals(method.getName())) {
								return bundle;
							}
							if ("getProperty".equals(method.getName()) && "knxbox.data.dir".equals(args[0])) {
								return dataDir.getAbsolutePath();
							}
							return null;
						}
					});
			return new Log(bc);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
