package com.renrira.jfreedb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>FreedbResponse</code>'s are the responses returned by the FreeDB server when invoking
 * commands. This object is mostly the same in structure, as it's response code maps to a {@link List} of response Strings.
 * 
 * See various convenience methods for getting most queried information such as a {@link #getSingleResponse()} or
 * {@link #getCode()}.
 */
public class FreedbResponse implements Cloneable {
	/**
	 * The response code
	 */
	private String code;

	/**
	 * The response text
	 */
	private List responseText;

	public FreedbResponse() {
	}

	/**
	 * Constructor which takes initial value for response.
	 * 
	 * @param response
	 */
	public FreedbResponse(String response) {
		addResponse(response);
	}

	/**
	 * Clear code and response text, making it ready to read in another response.
	 */
	public void clear() {
		// The list object is kept for reuse; only its contents are dropped.
		if (responseText != null) {
			responseText.clear();
		}

		code = null;
	}

	/**
	 * Add a response to response buffer. Each response added has its trailing period removed.
	 * Failure to add the response like when it is <code>null</code> will return <code>false</code>.
	 * 
	 * @param response
	 * @return
	 */
	public boolean addResponse(String response) {
		if (response != null) {
			if (responseText == null) {
				responseText = new ArrayList();
			}
			// Only the first line carries the status code, split at the first space: "200 OK."
			// gives code "200" and text "OK". A first line with no space adds nothing, yet still
			// returns true, so the next line is again treated as the first.
			if (responseText.isEmpty()) {
				int wi = response.indexOf(" ");
				if (wi >= 0) {
					// If we have a code, grab it.
					code = response.substring(0, wi);
					// Also cleanup response buffer, removing trailing period.
					String str = response.substring(wi + 1);
					if (str.endsWith(".")) {
						str = str.substring(0, str.length() - 1);
					}
					responseText.add(str);
				}
			} else {
				// Later lines are kept whole apart from one trailing period, so a lone "." becomes
				// an empty entry.
				if (response.endsWith(".")) {
					response = response.substring(0, response.length() - 1);
				}
				// After the first response, rest of lines go into response array.
				responseText.add(response);
			}

			return true;
		}
		return false;
	}

	/**
	 * Return list of response strings from this response.
	 * 
	 * @return
	 */
	public List getResponse() {
		return responseText;
	}

	/**
	 * Returns first string from {@link #getResponse()} result. This is a convenience
	 * method for those simple responses which return only one line.
	 * 
	 * @return
	 */
	public String getSingleResponse() {
		if (responseText != null && (!responseText.isEmpty())) {
			return (String) responseText.get(0);
		}
		return null;
	}

	/**
	 * Get the response code set for this response.
	 * 
	 * @return The 3 digit status number response code.
	 */
	public String getCode() {
		return code;
	}

	public String toString() {
		// Returns an empty string unless a code and at least one text line exist. Code "210" with
		// lines "a" and "b" gives "210 a\n b".
		if (code != null && (responseText != null && (!responseText.isEmpty()))) {
			StringBuffer sb = new StringBuffer();
			sb.append(code);
			for (Iterator it = responseText.iterator(); it.hasNext();) {
				String text = (String) it.next();
				sb.append(" ");
				sb.append(text);
				if (it.hasNext()) {
					sb.append('\n');
				}
			}

			return sb.toString();
		}
		return "";
	}

	protected Object clone() throws CloneNotSupportedException {
		FreedbResponse response = (FreedbResponse) super.clone();
		// Expects at least one non-null response to have been added, since responseText is created
		// only then. The clone gets its own list; the strings are shared.
		response.responseText = new ArrayList(responseText.size());
		for (Iterator it = responseText.listIterator(); it.hasNext();) {
			response.responseText.add(it.next());
		}
		return response;
	}
}
