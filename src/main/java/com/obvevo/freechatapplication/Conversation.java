/*
 * Holds one stored conversation row, with every field kept as a String.
 */
package com.obvevo.freechatapplication;

public class Conversation {
	public String _id;
	public String talking_with;
	public String is_anon;
	public String is_seen;
	public String updated_at;
}
