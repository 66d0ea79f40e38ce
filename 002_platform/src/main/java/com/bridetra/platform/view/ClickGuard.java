/*
 * Lazily created singleton that drops taps arriving within 800 ms of the last accepted one.
 * Callers ask isRapidClick on each tap. ignoreNextClick lets the next check pass without recording
 * its time. Both methods lock on the instance around the shared timestamp and skip flag.
 */
package com.bridetra.platform.view;

public class ClickGuard {

    private static ClickGuard instance;
    
    private ClickGuard(){
    	
    }
    
    public static ClickGuard getInstance(){
    	if(instance == null){
    		instance = new ClickGuard();
    	}
    	return instance;
    }

	// Definitions
    private static final long MIN_CLICK_INTERVAL = 800;
    
    // Members
    private long lastClickTime;
    private boolean skipNextCheck = false;

    /**
     * @return true if this is a rapid click that needs to be dropped
     */
    public synchronized boolean isRapidClick() {
    	if (skipNextCheck){
    		skipNextCheck = false;
    		return false;
    	}
        final long currentTimeMillis = System.currentTimeMillis();
        final long elapsedTimeSinceLastClickMillis = currentTimeMillis - lastClickTime;
        // A dropped tap does not move lastClickTime, so the window runs from the last accepted
        // tap. If taps come at 0, 500 and 900 ms, the one at 500 is dropped and the one at 900 is
        // accepted. An elapsed time of zero or less, as after a clock change, is accepted.
        if (elapsedTimeSinceLastClickMillis > 0 && elapsedTimeSinceLastClickMillis < MIN_CLICK_INTERVAL) {
            // It's a rapid click!
            return true;
        }
        lastClickTime = currentTimeMillis;
        return false;
    }
    
    public synchronized void ignoreNextClick(){
    	skipNextCheck = true;
    }
}
