// Stand-in for the Adobe AIR runtime (not the real one): what an extension hands the runtime.
package com.adobe.fre;

public interface FREExtension {
    FREContext createContext(String contextType);

    void initialize();

    void dispose();
}
