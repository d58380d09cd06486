/*
 * Boots the workbench and, from a task queued in postStartup, finds and runs the bundle's test
 * classes on the UI thread, then closes the workbench so createAndRunWorkbench returns to start.
 * The failure count passes from that task back to start through a one-element array and becomes
 * the exit code. An OK press is armed on the display before the workbench runs, so a dialog opened
 * during startup is answered without a user.
 */
package com.obvelin.huawei.platform.ui;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;

/**
 * Starts the workbench with the product's advisors, runs every *Test class of this fragment on
 * the UI thread once the window is open, prints "N passed, N failed" and exits non-zero on a
 * failure.
 */
public class TestApplication implements IApplication {

	/** Set once the chip selection dialog of the first start was shown and answered. */
	static boolean[] chipDialogAnswered;

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		// Armed before createAndRunWorkbench so its display timer is already polling when a
		// startup dialog opens.
		chipDialogAnswered = UITestSupport.pressWhenShown("OK");
		// Starts at 1, so if runTests throws or never runs, the application still exits with 1.
		final int[] failed = { 1 };
		try {
			PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
				public void postStartup() {
					super.postStartup();
					// Queued rather than run directly, so the tests start after postStartup
					// returns, from inside the workbench's own event loop with the window open.
					display.asyncExec(() -> {
						try {
							failed[0] = runTests();
						} catch (Throwable e) {
							e.printStackTrace();
						}
						// Outside the try so the workbench closes even after a throw; closing ends
						// the event loop and lets createAndRunWorkbench return.
						PlatformUI.getWorkbench().close();
					});
				}
			});
		} finally {
			display.dispose();
		}
		return failed[0] == 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	private static int runTests() throws Exception {
		Bundle host = PlatformUIActivator.getDefault().getBundle();
		List<String> names = new ArrayList<String>();
		Enumeration<URL> entries = host.findEntries("/", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// Drops the leading slash and the six characters of ".class": "/a/b/FooTest.class"
			// becomes "a.b.FooTest".
			names.add(path.substring(1, path.length() - 6).replace('/', '.'));
		}
		Collections.sort(names);
		// Optional suffix filter: with test.only=LanguageMenuTest only names ending in it are
		// selected, and no match leaves the request without selectors.
		String only = System.getProperty("test.only");
		LauncherDiscoveryRequestBuilder request = LauncherDiscoveryRequestBuilder.request();
		for (String name : names) {
			if (only == null || name.endsWith(only)) {
				request.selectors(DiscoverySelectors.selectClass(host.loadClass(name)));
			}
		}
		// Auto-registration is off and Jupiter is added by hand, so only that engine runs,
		// whatever engines the class path offers.
		Launcher launcher = LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build());
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// Swapped for the run and restored in finally, so code under test that loads through the
		// context loader sees this bundle's class loader.
		Thread.currentThread().setContextClassLoader(TestApplication.class.getClassLoader());
		try {
			launcher.execute(request.build(), listener);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
		TestExecutionSummary summary = listener.getSummary();
		PrintWriter out = new PrintWriter(System.out, true);
		summary.printFailuresTo(out, 25);
		out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTestsFailedCount() + " failed");
		// The total counts failed containers as well as failed tests, so an error in class setup
		// also gives a non-zero exit.
		return (int) summary.getTotalFailureCount();
	}

	public void stop() {
	}
}
