/*
 * Base SDK with no-op defaults; constructing any subclass registers it with PlatformJNI, replacing
 * any earlier instance.
 */
package com.ixdevel.platform;

public abstract class PlatformSdk implements IPlatformSdk {
	
	public PlatformSdk() {
		PlatformJNI.bindingPlatform(this);
	}

	public void init() {}
	
	public void exit() {}
	
	public void login() {}
	
	public void logout() {}

	public void pay(float count, String goodName) {}

	public void enterCenter() {}
}
