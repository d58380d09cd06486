package com.obvelin.huawei.platform.core.internal;

import com.obvelin.huawei.platform.core.PlatformCoreActivator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Keeps the disabled bundles, which the framework's PlatformAdmin no longer supports. The disabled
 * set is keyed by bundle symbolic name, saved in a state file (one name per line) and enforced by a
 * resolver hook: a disabled bundle does not resolve, so after a refresh it stays INSTALLED.
 * {@link #getPlatformAdmin()} hands out the framework's PlatformAdmin (and its States) with the
 * disabled info methods answered from this set.
 */
public class BundleDisabler implements ResolverHookFactory, ResolverHook {
	private static final String POLICY = "com.obvelin.huawei.platform.core"; //$NON-NLS-1$

	private final BundleContext context;
	private final File stateFile;
	/** symbolic name -> disabled info (null for a name read from the state file) */
	private final Map<String, DisabledInfo> disabled = new LinkedHashMap<String, DisabledInfo>();
	private PlatformAdmin platformAdmin;
	private ServiceRegistration<ResolverHookFactory> registration;

	public BundleDisabler(BundleContext context, File stateFile) {
		this.context = context;
		this.stateFile = stateFile;
		try {
			if (stateFile.isFile()) {
				for (String name : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
					if (name.trim().length() > 0)
						disabled.put(name.trim(), null);
				}
			}
		} catch (IOException e) {
			PlatformCoreActivator.log(e);
		}
	}

	/**
	 * Registers the resolver hook and refreshes the disabled bundles the framework resolved before.
	 */
	public void start() {
		PlatformAdmin admin = context.getService(context.getServiceReference(PlatformAdmin.class));
		platformAdmin = (PlatformAdmin) wrap(PlatformAdmin.class, admin);
		registration = context.registerService(ResolverHookFactory.class, this, null);
		List<Bundle> resolved = new ArrayList<Bundle>();
		for (Bundle bundle : context.getBundles()) {
			if (isDisabled(bundle.getSymbolicName()) && (bundle.getState() & (Bundle.INSTALLED | Bundle.UNINSTALLED)) == 0)
				resolved.add(bundle);
		}
		if (!resolved.isEmpty())
			context.getBundle(0).adapt(FrameworkWiring.class).refreshBundles(resolved);
	}

	public void stop() {
		registration.unregister();
	}

	public PlatformAdmin getPlatformAdmin() {
		return platformAdmin;
	}

	private synchronized boolean isDisabled(String name) {
		return name != null && disabled.containsKey(name);
	}

	private synchronized void setDisabled(DisabledInfo info, boolean disable) {
		String name = info.getBundle().getSymbolicName();
		if (disable)
			disabled.put(name, info);
		else
			disabled.remove(name);
		try {
			Files.write(stateFile.toPath(), disabled.keySet(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			PlatformCoreActivator.log(e);
		}
	}

	/** The disabled info of the bundle, made for this description when the kept one is for another. */
	private synchronized DisabledInfo getDisabledInfo(BundleDescription desc) {
		if (desc == null || !isDisabled(desc.getSymbolicName()))
			return null;
		DisabledInfo info = disabled.get(desc.getSymbolicName());
		if (info == null || info.getBundle() != desc) {
			info = info == null ? new DisabledInfo(POLICY, "Disabled", desc) //$NON-NLS-1$
					: new DisabledInfo(info.getPolicyName(), info.getMessage(), desc);
			disabled.put(desc.getSymbolicName(), info);
		}
		return info;
	}

	/** A proxy of the target whose disabled info methods use this set. */
	private Object wrap(Class<?> type, final Object target) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (name.equals("addDisabledInfo") || name.equals("removeDisabledInfo")) { //$NON-NLS-1$ //$NON-NLS-2$
					setDisabled((DisabledInfo) args[0], name.startsWith("add")); //$NON-NLS-1$
					return null;
				}
				if (name.equals("getDisabledInfos")) { //$NON-NLS-1$
					DisabledInfo info = getDisabledInfo((BundleDescription) args[0]);
					return info == null ? new DisabledInfo[0] : new DisabledInfo[] { info };
				}
				if (name.equals("getDisabledInfo")) { //$NON-NLS-1$
					DisabledInfo info = getDisabledInfo((BundleDescription) args[0]);
					return info != null && info.getPolicyName().equals(args[1]) ? info : null;
				}
				try {
					Object result = method.invoke(target, args);
					return result instanceof State ? wrap(State.class, result) : result;
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	public ResolverHook begin(Collection<BundleRevision> triggers) {
		return this;
	}

	/** Keeps the disabled bundles from resolving. */
	public void filterResolvable(Collection<BundleRevision> candidates) {
		for (Iterator<BundleRevision> it = candidates.iterator(); it.hasNext();) {
			if (isDisabled(it.next().getSymbolicName()))
				it.remove();
		}
	}

	public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> collisionCandidates) {
	}

	public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {
	}

	public void end() {
	}
}
