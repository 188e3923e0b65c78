// Stand-in for Towny's NotRegisteredException: a resident, town or plot owner that is not there.
package com.palmergames.bukkit.towny.exceptions;

public class NotRegisteredException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotRegisteredException(String message) {
		super(message);
	}
}
