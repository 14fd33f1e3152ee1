/*
 * Event-name strings; the context sends push, registration and marketing messages under
 * RECEIVE_MESSAGE.
 */
package net.briteno.ane.dydsdk;

public class DydSdkEvent {
	public static String EXIT = "exit";
	
    public static String RECEIVE_MESSAGE = "receiveMessage";
    
    /**
     * @eventType userUpgrade
     */
    public static String USER_UPGRADE = "userUpgrade";
    
    /**
     * @eventType userChange
     */
    public static String USER_CHANGE = "userChange";
}
