/*
 * Carries a single session identifier string.
 */
package com.cyrelor.base.net.models;

public class SessionId {
    public String sessionId;
}
