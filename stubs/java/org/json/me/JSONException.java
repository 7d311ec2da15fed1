// Stand-in for the Java ME flavour of org.json (outside code not served by any registry): checked exception of org.json.me.
package org.json.me;

public class JSONException extends Exception {

	public JSONException(String message) {
		super(message);
	}
}
