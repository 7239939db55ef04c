// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

/** An ActionScript Array: a list of FREObjects. */
public class FREArray extends FREObject {

	private final List<FREObject> elements = new ArrayList<>();

	protected FREArray() {
		super(null);
	}

	public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException,
			IllegalStateException {
		FREArray array = new FREArray();
		array.resize(numElements);
		return array;
	}

	/** For the host: an array holding the given elements. */
	public static FREArray of(FREObject... objects) {
		FREArray array = new FREArray();
		for (FREObject object : objects) {
			array.elements.add(object);
		}
		return array;
	}

	private void resize(long length) {
		while (elements.size() < length) {
			elements.add(null);
		}
		while (elements.size() > length) {
			elements.remove(elements.size() - 1);
		}
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException {
		return elements.size();
	}

	public void setLength(long length) throws FREInvalidObjectException, FREReadOnlyException,
			FREWrongThreadException, IllegalStateException {
		resize(length);
	}

	public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException,
			IllegalStateException {
		return index < elements.size() ? elements.get((int) index) : null;
	}

	public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FRETypeMismatchException,
			FREWrongThreadException, IllegalStateException {
		if (index >= elements.size()) {
			resize(index + 1);
		}
		elements.set((int) index, value);
	}

	@Override
	public String toString() {
		return elements.toString();
	}
}
