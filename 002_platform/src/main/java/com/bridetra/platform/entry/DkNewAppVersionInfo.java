/*
 * Immutable value holding one answer of the version check; CallbackManager builds it from the
 * server's fields and either shows it in the update dialog or passes it to the game.
 */
package com.bridetra.platform.entry;

import com.bridetra.platform.util.DkNoProguard;

/**
 * The newest version of the game that the server knows.
 */
public class DkNewAppVersionInfo implements DkNoProguard {
	/**
	 * Both flags are true only when the server sent "1" for them.
	 */
	private final boolean hasNewVersion;
	private final String versionName;
	/**
	 * 0 when the server left the version code empty.
	 */
	private final int versionCode;
	/**
	 * Kept as text; the update dialog formats it with DkUtils.formatFileSize.
	 */
	private final String fileSize;
	private final String downloadUrl;
	private final boolean forceUpdate;
	private final String description;

	public DkNewAppVersionInfo(boolean hasNewVersion, String versionName, int versionCode, String fileSize,
			String downloadUrl, boolean forceUpdate, String description) {
		this.hasNewVersion = hasNewVersion;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.fileSize = fileSize;
		this.downloadUrl = downloadUrl;
		this.forceUpdate = forceUpdate;
		this.description = description;
	}

	public boolean hasNewVersion() {
		return hasNewVersion;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public String getDescription() {
		return description;
	}
}
