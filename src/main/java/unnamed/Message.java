/*
 * Holds one chat message with a numeric kind and an optional raw timestamp; parseKind and kindName
 * convert the kind to and from its type string, and formatStamp makes a short display time.
 */
package unnamed;

import java.util.Calendar;

public final class Message {
	public Jid to;
	public Jid from;
	public String body;
	public String thread = "";
	
	public int kind = normal;
	static final int chat = 0;
	static final int error = -1;
	static final int normal = 1;
	static final int groupchat = 2;
	static final int headline = 3;
	
	public String timestamp = null;
	
	/**
	 * Returns false and leaves kind unchanged for null or unknown strings, so the default normal
	 * survives.
	 */
	public final boolean parseKind(String kindString) {
		if(kindString == null) {
			return false;
		}
		else if(kindString.equals("chat")) {
			kind = chat;
		}
		else if(kindString.equals("normal")) {
			kind = normal;
		}
		else if(kindString.equals("groupchat")) {
			kind = groupchat;
		}
		else if(kindString.equals("headline")) {
			kind = headline;
		}
		else if(kindString.equals("error")) {
			kind = error;
		}
		else {
			return false;
		}
		
		return true;
	}
	
	public final String kindName() {
		switch(kind) {
		case chat:
			return "chat";
		case normal:
			return "normal";
		case headline:
			return "headline";
		case groupchat:
			return "groupchat";
		// Error and unknown kinds give an empty string.
		default:
			return "";
		}
	}
	
	/**
	 * Reads fixed positions (year 0-3, month 4-5, day 6-7, hour 9-10, minute 12-13); the date is
	 * prefixed only when it is not today's local date.
	 */
	public final String formatStamp() {
		if(timestamp != null) {
			int year = Integer.parseInt(timestamp.substring(0, 4));
			int month = Integer.parseInt(timestamp.substring(4, 6));
			int day = Integer.parseInt(timestamp.substring(6, 8));
			int hour = Integer.parseInt(timestamp.substring(9, 11));
			int minute = Integer.parseInt(timestamp.substring(12, 14));
			
			String stamp = "";
			
			Calendar cal = Calendar.getInstance();
			
			// Calendar.MONTH counts from zero, hence month - 1.
			if(cal.get(Calendar.YEAR) != year || cal.get(Calendar.MONTH) != month - 1 || cal.get(Calendar.DATE) != day) {
				stamp += year + "-" + month + "-" + day + " ";
			}
			
			stamp += hour + ":" + minute;
			
			return stamp;
		}
		
		return null;
	}
}
