/*
 * Record of one remote method's name, parameter types and response-handling flags, set once in the
 * constructor and exposed only through getters.
 */
package com.company.product.direct.server.rpc.model;

public class RemotingMethod {

	private String name;

	private Boolean skipResponseWrite;

	private Class[] parameterTypes;
	private boolean deleteFile;
	private boolean disableBuffering;
	private boolean disableBatching;
	private boolean useMultipartResponse;

	/**
	 * Arguments come in a different order from the fields, with deleteFile second; every Boolean
	 * flag except skipResponseWrite is unboxed on assignment, so passing null for any of them
	 * throws NullPointerException, while skipResponseWrite stays nullable.
	 */
	public RemotingMethod(String name, Boolean deleteFile, Boolean skipResponseWrite, Boolean disableBuffering, Boolean disableBatching,
	                      Boolean useMultipartResponse, Class[] parameterTypes) {
		this.name = name;
		this.skipResponseWrite = skipResponseWrite;
		this.disableBuffering = disableBuffering;
		this.disableBatching = disableBatching;
		this.parameterTypes = parameterTypes;
		this.deleteFile = deleteFile;
		this.useMultipartResponse = useMultipartResponse;
	}

	public boolean isDisableBatching() {
		return disableBatching;
	}

	public boolean isDisableBuffering() {
		return disableBuffering;
	}

	public Boolean getSkipResponseWrite() {
		return skipResponseWrite;
	}

	public boolean isDeleteFile() {
		return deleteFile;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it show in this object.
	 */
	public Class[] getParameterTypes() {
		return parameterTypes;
	}

	public boolean isUseMultipartResponse() {
		return useMultipartResponse;
	}
}
