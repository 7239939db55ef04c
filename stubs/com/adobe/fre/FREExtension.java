// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

/** The class named in the extension descriptor; the host calls initialize, createContext and dispose. */
public interface FREExtension {
	FREContext createContext(String contextType);

	void dispose();

	void initialize();
}
