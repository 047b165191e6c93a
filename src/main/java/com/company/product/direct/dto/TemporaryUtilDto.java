/*
 * Carries four values fixed at construction that ExtDirectWebUtils.getTemporaryDto reads off a
 * call's data section: two input-shape flags, a string array and a parameter count.
 */
package com.company.product.direct.dto;

/** What ExtDirectWebUtils.getTemporaryDto reads off a call's data section. */
public class TemporaryUtilDto {

	private final boolean jsonObjectInput;
	private final boolean jsonArrayInput;
	/**
	 * The array is kept and returned as passed, not copied. A change made through the constructor
	 * argument or the getter is therefore seen by every holder.
	 */
	private final String[] arrayStr;
	private final int parameterCount;

	public TemporaryUtilDto(boolean jsonObjectInput, boolean jsonArrayInput, String[] arrayStr, int parameterCount) {
		this.jsonObjectInput = jsonObjectInput;
		this.jsonArrayInput = jsonArrayInput;
		this.arrayStr = arrayStr;
		this.parameterCount = parameterCount;
	}

	public boolean isJsonObjectInput() {
		return jsonObjectInput;
	}

	public boolean isJsonArrayInput() {
		return jsonArrayInput;
	}

	public String[] getArrayStr() {
		return arrayStr;
	}

	public int getParameterCount() {
		return parameterCount;
	}
}
