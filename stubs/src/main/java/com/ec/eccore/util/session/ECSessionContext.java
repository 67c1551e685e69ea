// Stand-in for EC's framework (eccore): the user of the event being run, as the host sets it.
package com.ec.eccore.util.session;

public class ECSessionContext {

	private static String userId;

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String user) {
		userId = user;
	}
}
