/*
 * Holds an access token and a refresh token as two public string fields.
 */
package com.cyrelor.base.net.models;

public class AccessToken {
	public String access_token;
	public String refresh_token;
}
