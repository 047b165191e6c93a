/*
 * Holds one response per call, and Gson writes it to the client.
 */
package com.company.product.direct.dto;

import com.google.gson.annotations.SerializedName;

/** An Ext Direct response: type "rpc" with the result, or type "exception" with message, where and cause. */
public class ExtDirectApiResponse {

	private String type;
	private String tid;
	private String action;
	private String method;
	/**
	 * Gson writes this field under the JSON key "result", not "data".
	 */
	@SerializedName("result")
	private Object data;
	private String message;
	private String where;
	private String cause;

	public ExtDirectApiResponse() {
	}

	/**
	 * Copies the request's type, tid, action and method, so the tid lets the client match this
	 * response to its call. The type stays what the request sent until makeException replaces it.
	 */
	public ExtDirectApiResponse(ExtDirectApiRequest request) {
		this.type = request.getType();
		this.tid = request.getTid();
		this.action = request.getAction();
		this.method = request.getMethod();
	}

	/**
	 * Only the type changes here. Message, where and cause stay null until their setters are
	 * called, and Gson leaves null fields out of the JSON by default.
	 */
	public ExtDirectApiResponse makeException() {
		this.type = "exception";
		return this;
	}

	public String getType() {
		return type;
	}

	public String getTid() {
		return tid;
	}

	public String getAction() {
		return action;
	}

	public ExtDirectApiResponse setAction(String action) {
		this.action = action;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public ExtDirectApiResponse setMethod(String method) {
		this.method = method;
		return this;
	}

	public Object getData() {
		return data;
	}

	public ExtDirectApiResponse setData(Object data) {
		this.data = data;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public ExtDirectApiResponse setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getWhere() {
		return where;
	}

	public ExtDirectApiResponse setWhere(String where) {
		this.where = where;
		return this;
	}

	public String getCause() {
		return cause;
	}

	public ExtDirectApiResponse setCause(String cause) {
		this.cause = cause;
		return this;
	}
}
