// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

public class FREReadOnlyException extends Exception {
	public FREReadOnlyException() { }

	public FREReadOnlyException(String message) { super(message); }
}
