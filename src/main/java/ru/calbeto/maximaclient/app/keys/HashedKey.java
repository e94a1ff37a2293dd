package ru.calbeto.maximaclient.app.keys;

import ru.calbeto.util.StringUtils;

public class HashedKey {
	
	public String value;
	
	/**
	 * A blank value falls back to the identity hash, so blank keys hash by object rather than by
	 * text.
	 */
	@Override
	public int hashCode() {
		return StringUtils.isBlank(value) ? super.hashCode() : value.hashCode();
	}

}
