/*
 * An info screen whose title comes from a string resource and whose source string is built from
 * bytes at construction.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;

public class ForDriversScreen extends InfoScreen
{
	public ForDriversScreen( ScreenController navigator, Screen parent )
	{
		super( navigator, parent, navigator.getTheme().getString( R.string.sys_drawer_to_driver ), buildInfoSource() );
	}

	static String buildInfoSource()
	{
		byte[] temp = new byte[]{104, 116, 116, 112, 58, 47, 47, 103, 101, 116, 109, 111, 116, 111, 114, 46, 114, 117, 47, 102, 111, 114, 45, 100, 114, 105, 118, 101, 114, 115};
		// The bytes are decoded with the platform default charset.
		return new String( temp );
	}
}
