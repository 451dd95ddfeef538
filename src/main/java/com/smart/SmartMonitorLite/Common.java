/*
 * Compares a user-entered code with a seven-letter uppercase code derived from the phone's device
 * ID. OUT returns OK on a match, INPUT_NULL for null input, and -1 when there is no device ID or
 * the code differs.
 */
package com.smart.SmartMonitorLite;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Common {
	public static final int OK = 0;
	public static final int INPUT_NULL = 3;
	private String unique;
	private TelephonyManager mTeleMgr;
	
	public Common(Context context){
		mTeleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		unique = mTeleMgr.getDeviceId();

	}
	

	public int OUT(String INPUT) {
		int status = -1;
		if (unique == null) {
			return status;
		}

		if (INPUT == null) {
			return INPUT_NULL;
		}
		String code = genINPUT(unique);
		if(code.equals(INPUT))
			status = OK;
		return status;
	}

	private String genINPUT(String unique) {
		
		char[] buf = new char[7];
		int len = unique.length();
		int n = 1;
		// IDs shorter than 15 characters are padded with 1, 2, 3 and so on, so every index read
		// below exists.
		if (len < 15) {
			for (int m = len; m < 15; m++)
			{
				unique += n;
				n++;
			}
	
		}
		len = 7;
		int flag = -4;
		for (int i = 0; i < len; i++) {
			char c1 = (char) unique.charAt(i);
			int j = len + 1;
			char c2 = (char) unique.charAt(i + 8);
			char c3 = (char) unique.charAt(len);
			buf[i] = (char) ((c1 + c2 + c3 + flag) % 26 + 'a');
			if (flag == -4) {
				flag = 2;
			} else {
				flag = -4;
			}
		}
		String INPUT = "";
		for (char c : buf) {
			// Subtracting 32 turns each lowercase letter into its uppercase form.
			INPUT += (char) (c - 32);
		}

		return INPUT;
	}
}
