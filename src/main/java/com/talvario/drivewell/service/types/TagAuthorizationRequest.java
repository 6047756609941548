/*
 * Request carrying a tag address and its challenge bytes, which are encoded to Base64 at
 * construction.
 */
package com.talvario.drivewell.service.types;

import android.util.Base64;

import com.talvario.drivewell.service.tag.TagCrypto;

public class TagAuthorizationRequest {
	public final String tagMacAddress;
	public final String challenge;
	public TagAuthorizationRequest(String tagMacAddress, byte[] challengeBytes)
	{
		this.tagMacAddress = tagMacAddress;
		// A null challenge stays null instead of being encoded.
		if (challengeBytes != null) {
			this.challenge = Base64.encodeToString(challengeBytes, Base64.DEFAULT);
		} else {
			this.challenge = null;
		}
	}
	@Override
	public String
	toString()
	{
		// The Base64 challenge is decoded back to bytes and formatted with TagCrypto.bytesToHex
		// for the log text.
		return "TagConnectionRequest [tagMacAddress=" + tagMacAddress +
				", challenge=" + (challenge == null ? "null" : TagCrypto.bytesToHex(Base64.decode(challenge, Base64.DEFAULT)));
	}
}
