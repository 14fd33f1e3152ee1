// Stand-in for the Adobe AIR runtime (not the real one): a native function ActionScript calls.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
