/*
 * Builds a client-facing API description from RemotingMetadata by copying the url, type and
 * namespace, then turning each remoting method of every action into an ExtDirectApiMethod that
 * carries the number of arguments a caller must send. Setters can replace any field after
 * construction.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.server.rpc.model.RemotingMetadata;
import com.company.product.direct.server.rpc.model.RemotingMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExtDirectApiMetadata {

	/**
	 * Parameter types left out of the argument count; matching is by exact class, so a subclass of
	 * CallMetadata would still be counted.
	 */
	private static final Set<Class> IGNORED_PARAMETER_CLASSES = new HashSet<>(
			Collections.singletonList(CallMetadata.class));

	private String url;
	private String namespace;
	private String type;
	private Map<String, Collection<ExtDirectApiMethod>> actions;

	public ExtDirectApiMetadata(String url, String type, RemotingMetadata metadata) {
		this.url = url;
		this.namespace = metadata.getNamespace();
		this.type = type;

		actions = new HashMap<>(metadata.getActions().size());

		for (String actionName : metadata.getActions().keySet()) {
			Map<String, RemotingMethod> originalMethods = metadata.getActions().get(actionName);

			Collection<ExtDirectApiMethod> methods = new ArrayList<>(originalMethods.size());
			// The list is stored before it is filled; later adds show through the same reference.
			actions.put(actionName, methods);

			for (RemotingMethod method : originalMethods.values()) {
				// Parameter types (String, CallMetadata, int) give a count of 2.
				int count = 0;
				for (Class c : method.getParameterTypes())
					if (!IGNORED_PARAMETER_CLASSES.contains(c))
						count++;
				methods.add(new ExtDirectApiMethod(method, count, method.isDisableBuffering()));
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Collection<ExtDirectApiMethod>> getActions() {
		return actions;
	}

	public void setActions(Map<String, Collection<ExtDirectApiMethod>> actions) {
		this.actions = actions;
	}
}
