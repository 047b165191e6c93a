/*
 * Mutable data holder that pairs a namespace with a two-level map of RemotingMethod entries,
 * filled by the constructor or by setters.
 */
package com.company.product.direct.server.rpc.model;

import java.util.Map;

public class RemotingMetadata {

	private String namespace;

	/**
	 * The outer key selects an inner map whose keys lead to a RemotingMethod; the constructor and
	 * the setter keep the caller's map itself, not a copy.
	 */
	private Map<String, Map<String, RemotingMethod>> actions;

	public RemotingMetadata() {
	}

	public RemotingMetadata(String namespace, Map<String, Map<String, RemotingMethod>> actions) {
		this.namespace = namespace;
		this.actions = actions;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public Map<String, Map<String, RemotingMethod>> getActions() {
		return actions;
	}

	public void setActions(Map<String, Map<String, RemotingMethod>> actions) {
		this.actions = actions;
	}
}
