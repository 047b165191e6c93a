/*
 * Spring component that builds the API metadata from RemotingSupportService on the first request
 * for it, then caches both the object and a JSON script string for all later calls.
 */
package com.company.product.services.direct;

import com.company.product.direct.server.controller.ExtDirectApiMetadata;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.google.gson.Gson;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiMetadataHolder {

	@Autowired
	private RemotingSupportService remotingSupportService;

	/**
	 * Static, so the one-time build is serialized across every instance of this class.
	 */
	private static final Object LOCK = new Object();

	private volatile String serializedMetadata;
	private volatile ExtDirectApiMetadata metadata;

	public String getSerializedMetadata() {
		ensurePresent();
		return serializedMetadata;
	}

	public ExtDirectApiMetadata getMetadata() {
		ensurePresent();
		return metadata;
	}

	private void ensurePresent() {
		// serializedMetadata is the readiness flag: it is checked outside and inside the lock, and
		// it is assigned last in initializeMetadata, so metadata is already set when another
		// thread sees the flag as non-null.
		if (serializedMetadata == null) {
			synchronized (LOCK) {
				if (serializedMetadata == null) {
					initializeMetadata();
				}
			}
		}
	}

	private void initializeMetadata() {
		final Gson gson = new Gson();
		metadata = new ExtDirectApiMetadata("/c/router", "remoting", remotingSupportService.getMetadata());
		// Prefixing the JSON with an assignment turns it into a script statement that sets
		// Ext.app.REMOTING_API.
		serializedMetadata = "Ext.app.REMOTING_API=" + gson.toJson(metadata);
	}
}
