package com.company.product.direct.server.controller;

import com.company.product.direct.server.rpc.model.RemotingMethod;

/** A method as the API descriptor lists it: its name, how many parameters the client sends, and its buffering flag. */
public class ExtDirectApiMethod {

	private final String name;
	private final int len;
	private final boolean disableBuffering;

	public ExtDirectApiMethod(RemotingMethod method, int len, boolean disableBuffering) {
		this.name = method.getName();
		this.len = len;
		this.disableBuffering = disableBuffering;
	}
}
