/*
 * Reduces a server reply to one typed result and its string value. The JSON constructor rejects
 * any reply whose status is not "success", and otherwise takes the first key present in the order
 * displayUrl, phoneCall, message. The no-argument constructor gives the EMPTY result that callers
 * fall back on when no reply could be read.
 */
package net.fendalin.viadev.android.webservice;

import java.util.Map;

import net.fendalin.viadev.android.utility.JSONFlattener;

import org.json.JSONObject;

public class UwnPostResponse {

	/**
	 * EMPTY always pairs with a null value; each of the other kinds carries the string taken from
	 * the reply.
	 */
	public enum UwnPostResponseType {
		UWN_POST_RESPONSE_TYPE_EMPTY,
		UWN_POST_RESPONSE_TYPE_MESSAGE,
		UWN_POST_RESPONSE_TYPE_URL,
		UWN_POST_RESPONSE_TYPE_PHONE_NUMBER,
	}

	private UwnPostResponseType type;
	private String value;
	
	public UwnPostResponse() {
		this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_EMPTY;
		this.value = null;
	}
	
	public UwnPostResponse(JSONObject jsonDict) {
		Map<String, String> m = JSONFlattener.flatten(jsonDict);
		
		String status = m.get("status");
		// The comparison ignores case, and a missing status gives null here, so it throws as well.
		if(!"success".equalsIgnoreCase(status)) {
			throw new IllegalArgumentException("json object doesnt not represent a UwnPostResponse");
		}
		
		// Example: a reply holding both displayUrl and message yields a URL result, and the
		// message is dropped.
		String url = m.get("displayUrl");
		if (url != null) {
			this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_URL;
			this.value = url;
		} else {
			String phone = m.get("phoneCall");
			if(phone != null) {
				this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_PHONE_NUMBER;
				this.value = phone;
			} else {
				String message = m.get("message");
				if (message != null) {
					this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_MESSAGE;
					this.value = message;
				} else {
					this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_EMPTY;
					this.value = null;
				}
			}
		}
	}
	
	public UwnPostResponseType getType() {
		return type;
	}
	
	public String getValue() {
		return value;
	}
}
