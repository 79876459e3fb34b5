package com.lorrolin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one runner of every test: it lets the app's ITelephony (stubs/) stand in the sandbox, where
 * android-all's own one, without endCall and answerRingingCall, would win.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// This runs for every test method; a test only gets the stub ITelephony if its class runs
		// with this runner, as AppTestCase does.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
			.doNotAcquireClass("com.android.internal.telephony.ITelephony")
			.build();
	}
}
