package com.company.product.direct.dto;

/** An Ext Direct call as the client sends it: one object of a request body, or the fields of a multipart post. */
public class ExtDirectApiRequest {

	private String action;
	private String method;
	private String tid;
	private String type;
	private String sid;
	private String client;

	public String getAction() {
		return action;
	}

	public ExtDirectApiRequest setAction(String action) {
		this.action = action;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public ExtDirectApiRequest setMethod(String method) {
		this.method = method;
		return this;
	}

	public String getTid() {
		return tid;
	}

	public ExtDirectApiRequest setTid(String tid) {
		this.tid = tid;
		return this;
	}

	public String getType() {
		return type;
	}

	public ExtDirectApiRequest setType(String type) {
		this.type = type;
		return this;
	}

	public String getSid() {
		return sid;
	}

	public ExtDirectApiRequest setSid(String sid) {
		this.sid = sid;
		return this;
	}

	public String getClient() {
		return client;
	}

	public ExtDirectApiRequest setClient(String client) {
		this.client = client;
		return this;
	}
}
