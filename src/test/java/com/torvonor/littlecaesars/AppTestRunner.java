package com.torvonor.littlecaesars;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that leaves org.apache.http.* to the class path (httpclient/httpmime 4.5.14,
 * listed BEFORE android-all in the pom). Without it, android-all 15's 15 leftover org.apache.http classes
 * (conn.ssl.SSLSocketFactory, params.HttpParams, ...) win inside the sandbox and https:// through
 * DefaultHttpClient dies with IncompatibleClassChangeError (plain http:// works either way).
 * Use it on EVERY Robolectric test class: the sandbox made by the first class that runs is reused.
 * After each test (its @After methods included) it runs TestSupport.quiesce() in the sandbox, so the
 * app's threads of that test stop posting to the main looper before Robolectric sets up the next one.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}

	@Override
	protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass)
			throws InitializationError {
		return new HelperTestRunner(bootstrappedTestClass) {
			@Override
			protected Statement withAfters(FrameworkMethod method, Object target, final Statement statement) {
				final Statement afters = super.withAfters(method, target, statement);
				final ClassLoader sandbox = target.getClass().getClassLoader();
				return new Statement() {
					@Override
					public void evaluate() throws Throwable {
						try {
							afters.evaluate();
						} finally {
							sandbox.loadClass(TestSupport.class.getName()).getMethod("quiesce").invoke(null);
						}
					}
				};
			}
		};
	}
}
