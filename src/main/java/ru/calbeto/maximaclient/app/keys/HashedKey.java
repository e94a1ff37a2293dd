/*
 * Wraps a string so it can act as a map or set key: non-blank values compare and hash by content,
 * blank ones only by instance identity.
 */
package ru.calbeto.maximaclient.app.keys;

import ru.calbeto.util.StringUtils;

public class HashedKey {
	
	public String value;
	
	@Override
	public int hashCode() {
		return StringUtils.isBlank(value) ? super.hashCode() : value.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HashedKey)) {
			return false;
		}
		return !StringUtils.isBlank(value) && value.equals(((HashedKey) obj).value);
	}

}
