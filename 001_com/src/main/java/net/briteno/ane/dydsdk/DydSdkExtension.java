/*
 * AIR entry point: createContext returns a new DydSdkContext whatever contextType is, and dispose
 * and initialize do nothing.
 */
package net.briteno.ane.dydsdk;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DydSdkExtension implements FREExtension{
	
	@Override
	public FREContext createContext(String contextType) {
		return new DydSdkContext();
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {

	}

}
