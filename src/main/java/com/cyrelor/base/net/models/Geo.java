/*
 * Holds a single public country string.
 */
package com.cyrelor.base.net.models;

public class Geo {
	public String country;
}
