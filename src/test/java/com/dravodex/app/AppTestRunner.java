/*
 * Robolectric's runner with one change to its class loading.
 */
package com.dravodex.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the backend replacement loaded once for the whole JVM instead of once
 * per sandbox, so every test and the start talk to the same running backend and read its data.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage leaves com.dravodex.backend to the parent class loader, so its
		// static state, such as the running backend, is shared by every sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.dravodex.backend").build();
	}
}
