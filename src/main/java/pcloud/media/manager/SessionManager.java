/*
 * Singleton whose one action logs a write error with the account name, token and folder;
 * TsReceiverTest checks for this exact line when the source folder is missing.
 */
package pcloud.media.manager;

import common.util.CommonUtil;

public final class SessionManager {
	private static final SessionManager instance = new SessionManager();
	
	private SessionManager() {
	}
	
	public static final SessionManager getInstance() {
		return instance;
	}
	
	public final void onWriteError(String accountName, String accountToken, String folderPath) {
		CommonUtil.log("write error - account : [" + accountName + "], token : [" + accountToken
				+ "], folder : [" + folderPath + "]");
	}
}
