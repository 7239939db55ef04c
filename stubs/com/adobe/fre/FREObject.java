// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

/** An ActionScript value: a string, int, number or boolean, or an Object with named properties. */
public class FREObject {

	private final Object value;
	private final Map<String, FREObject> properties = new LinkedHashMap<>();

	protected FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	/** An instance of the ActionScript class; only "Object" (a bag of properties) is known here. */
	public static FREObject newObject(String className, FREObject[] constructorArgs) throws FRETypeMismatchException,
			FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREWrongThreadException,
			IllegalStateException {
		if (!"Object".equals(className)) {
			throw new FRENoSuchNameException(className);
		}
		return new FREObject(null);
	}

	/** The Java value held, for the host. */
	public Object getValue() {
		return value;
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException {
		if (!type.isInstance(value)) {
			throw new FRETypeMismatchException("not a " + type.getSimpleName() + ": " + value);
		}
		return type.cast(value);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException,
			IllegalStateException {
		return as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException,
			IllegalStateException {
		return value instanceof Double ? ((Double) value).intValue() : as(Integer.class);
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException,
			IllegalStateException {
		return value instanceof Integer ? (Integer) value : as(Double.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException,
			IllegalStateException {
		return as(Boolean.class);
	}

	public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException, FREWrongThreadException, IllegalStateException {
		if (!properties.containsKey(name)) {
			throw new FRENoSuchNameException(name);
		}
		return properties.get(name);
	}

	public void setProperty(String name, FREObject propertyValue) throws FRETypeMismatchException,
			FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREReadOnlyException,
			FREWrongThreadException, IllegalStateException {
		properties.put(name, propertyValue);
	}

	@Override
	public String toString() {
		return value != null ? String.valueOf(value) : properties.toString();
	}
}
