/*
 * Holds request codes for activity results, numbered one after another from 36001 so that each
 * started screen can be told apart when its result returns, along with a nested holder for an API
 * key string.
 */
package com.velritix.ane.AirTWShare.util;

public class Constants
{
	public static final int REQUEST_CODE_ASK_QUESTION = 36001;
	public static final int REQUEST_CODE_EDITING = 36002;
	public static final int REQUEST_CODE_PUBLISHER_HELP = 36003;
	public static final int REQUEST_CODE_STUDENT_CONTENT = 36004;
	public static final int REQUEST_CODE_QA = 36005;
	public static final int REQUEST_SCHOOLWORK = 36006;
	public static final int REQUEST_CONFIRM_SCHOOL = 36007;
	public static final int REQUEST_UNLOCK_CODE = 36008;
	public static final int REQUEST_USER_ACCOUNTS = 36009;
	
	
	public static class KEYS
	{
		// Google
		public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
	}
}
