/*
 * Response holding a session key, its hash and a list of instructions for the tag.
 */
package com.talvario.drivewell.service.types;

import java.util.List;

public class TagAuthorizationResponse {
	static final String TAG = "TagAuthorizationResponse";

	public final String session_key;
	public final String session_key_hash;
	public final List<TagInstruction> instructions;

	TagAuthorizationResponse(String session_key, String session_key_hash, List<TagInstruction> instructions)
	{
		this.session_key = session_key;
		this.session_key_hash = session_key_hash;
		this.instructions = instructions;
	}
	
	public TagSessionKey getSessionKey()
	{
		// With no key there is no TagSessionKey; otherwise the key and hash are wrapped together,
		// even when the hash is null.
		if (session_key == null) return null;
		return new TagSessionKey(session_key, session_key_hash);
	}
}
