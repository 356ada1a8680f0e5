/*
 * Holds a location's id, name, address parts and phone in public fields, with no accessors.
 */
package com.lornetra.talriLia.model;

public class TalriliaLocation {
	public long id;
	public String name;
	public String street;
	public String city;
	public String address;
	public String zip;
	public String phone;
	public String state;
}
