/*
 * Registers remote actions as Spring creates beans: for each bean whose class carries
 * RemotingApiAction, it maps the action name to the bean name, instantiates the declared type
 * adaptors, and records each RemotingApiMethod method both in an "Action.method" to Method map and
 * in the per-action metadata that getMetadata returns. The lookups exists, getMethod, getMetadata
 * and isBatchingAllowed read those maps. dispatch and getBeanFor fetch the bean by name from the
 * BeanFactory, so setBeanFactory must have run before they are called. The maps are plain HashMaps
 * filled during bean creation, with no synchronization.
 */
package com.company.product.services.direct;

import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMetadata;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.clazz.ClassUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
public class RemotingSupportServiceImpl implements RemotingSupportService, BeanFactoryAware, BeanPostProcessor {

	/**
	 * Set by Spring through setBeanFactory; read by dispatch and getBeanFor.
	 */
	private BeanFactory beanFactory;

	private final RemotingMetadata metadata = new RemotingMetadata();
	/**
	 * Keyed "Action.method", one entry per name: of overloaded methods, the one put last replaces
	 * earlier ones.
	 */
	private final Map<String, Method> actionMethodToMethodMapping = new HashMap<>(10);
	/**
	 * Shared by all actions; an adaptor class listed by two actions is instantiated and added
	 * twice.
	 */
	private final List<RuntimeTypeAdaptor> typeAdaptors = new ArrayList<>();
	private final Map<String, String> actionToBeanNameMapping = new HashMap<>(10);

	private static final String NAMESPACE = "Remoting";

	public RemotingSupportServiceImpl() {
		metadata.setNamespace(NAMESPACE);
		// The action map stays empty until annotated beans are post-processed.
		metadata.setActions(new HashMap<>());
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		Class<?> beanClass = bean.getClass();

		RemotingApiAction actionAnno = beanClass.getAnnotation(RemotingApiAction.class);
		if (actionAnno == null) {
			return bean;
		}
		// The key is the simple name of the annotation's value class, not of the bean class; two
		// actions with the same simple name overwrite each other.
		String simpleName = actionAnno.value().getSimpleName();
		actionToBeanNameMapping.put(simpleName, beanName);

		Class[] typeAdaptorClasses = actionAnno.typeAdaptors();
		if (typeAdaptorClasses.length > 0) {
			for (Class typeAdaptor : typeAdaptorClasses) {
				try {
					// Requires an accessible no-arg constructor; any failure aborts creation of
					// this bean.
					RuntimeTypeAdaptor typeAdaptorInstance = (RuntimeTypeAdaptor) typeAdaptor.newInstance();
					typeAdaptors.add(typeAdaptorInstance);
				} catch (Exception e) {
					throw new BeanDefinitionStoreException("RuntimeTypeAdaptor problem", e);
				}
			}
		}

		Method[] methods = ClassUtils.getAllMethods(beanClass);

		Map<String, RemotingMethod> remotingMethods = new HashMap<>(5);
		// Registered before it is filled; the loop below adds to this same map.
		metadata.getActions().put(simpleName, remotingMethods);

		for (Method method : methods) {
			RemotingApiMethod methodAnno = method.getAnnotation(RemotingApiMethod.class);
			if (methodAnno == null) {
				continue;
			}

			String methodName = method.getName();
			actionMethodToMethodMapping.put(simpleName + "." + methodName, method);
			// The annotation's flags and the parameter types are copied into the metadata the
			// client-facing code reads.
			remotingMethods.put(methodName, new RemotingMethod(methodName, methodAnno.killFile(), methodAnno.skipResponseWrite(), methodAnno.disableBuffering(), methodAnno.disableBatching(), methodAnno.useMultipartResponse(), method.getParameterTypes()));
		}
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	public RemotingMetadata getMetadata() {
		return metadata;
	}

	@Override
	public boolean exists(String action, String method) {
		// exists("Foo", "bar") checks the key "Foo.bar", case-sensitively.
		return actionMethodToMethodMapping.containsKey(action + "." + method);
	}

	@Override
	public boolean isBatchingAllowed(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
		RemotingMethod md = getMetadata(action, method);
		// Throws instead of returning false when the action or method is unknown.
		return !md.isDisableBatching();
	}

	@Override
	public String getBeanName(String action) {
		return actionToBeanNameMapping.get(action);
	}

	@Override
	public Object dispatch(String action, Method method, Object parameters) throws ExtDirectSupportInvocationException {
		String beanName = actionToBeanNameMapping.get(action);
		Object bean = beanFactory.getBean(beanName);
		// When parameters is not an Object[], a null for each declared parameter is passed, for
		// example [null, null] for two parameters.
		Object[] parametersForCall = new Object[method.getParameterTypes().length];
		if (parameters instanceof Object[]) {
			parametersForCall = (Object[]) parameters;
		}
		try {
			ReflectionUtils.makeAccessible(method);
			// Looks up the same signature on the bean's runtime class and invokes that method
			// rather than the Method passed in.
			Method proxiedMethod = ClassUtils.findMethod(bean.getClass(), method.getName(), method.getParameterTypes());
			return proxiedMethod.invoke(bean, parametersForCall);
		} catch (Throwable e) {
			Throwable t = e;
			// Unwraps the target exception, so the thrown exception carries what the invoked
			// method itself threw; other failures are wrapped as they are.
			if (t instanceof InvocationTargetException) {
				Throwable targetException = ((InvocationTargetException) t).getTargetException();
				if (targetException != null) {
					t = targetException;
				}
			}
			throw new ExtDirectSupportInvocationException(t);
		}
	}

	@Override
	public Method getMethod(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
		String token = action + "." + method;
		if (!actionMethodToMethodMapping.containsKey(token)) {
			throw new ExtDirectSupportNoSuchSignatureException("This action and/or method does not exist in this version. The action and method names are case-sensitive. Please contact support.");
		}
		return actionMethodToMethodMapping.get(token);
	}

	@Override
	public RemotingMethod getMetadata(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
		// Two-step lookup, so an unknown action and an unknown method produce different messages.
		Map<String, RemotingMethod> actionMethods = metadata.getActions().get(action);
		if (actionMethods == null) {
			throw new ExtDirectSupportNoSuchSignatureException("The action does not exist in this version. The action and method names are case-sensitive. Please contact support.");
		}
		RemotingMethod remotingMethod = actionMethods.get(method);
		if (remotingMethod == null) {
			throw new ExtDirectSupportNoSuchSignatureException("The method does not exist in this version. The action and method names are case-sensitive. Please contact support.");
		}
		return remotingMethod;
	}

	@Override
	public List<RuntimeTypeAdaptor> getTypeAdaptors() {
		return typeAdaptors;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@Override
	public Object getBeanFor(String actionName) {
		return beanFactory.getBean(actionToBeanNameMapping.get(actionName));
	}
}
