/*
 * Holds one error message that is set once in the constructor and cannot change afterwards.
 */
package com.cyrelor.base.net.models;

public final class ErrorResponse {
	public final String errorMessage;
	
	public ErrorResponse(String errorMessage){
		this.errorMessage = errorMessage;
	}
}
