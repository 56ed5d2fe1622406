/******************************************************************
*
*	Stand-in class, not part of the served CyberLink for Java 1.8.0
*	(it.cnr.isti.domoware.cyberdomo:upnp-stack:1.8.0). The app was written
*	against a modified CyberLink that is not served anywhere; this class
*	provides the one member of that version the app uses, written from its
*	caller (com.dalravel.upnputil.CyberDevice). See stubs/cyberlink/README.md.
*
*	File: XmlUtil.java
*
******************************************************************/

package org.cybergarage.util;

import java.util.regex.Pattern;

public final class XmlUtil
{
	////////////////////////////////////////////////
	//	Ampersands
	////////////////////////////////////////////////

	// an '&' that is not followed by "#digits;", "#xhexdigits;" or "name;"
	private final static Pattern STRAY_AMPERSAND = Pattern.compile(
		"&(?!(#[0-9]+|#x[0-9a-fA-F]+|[\\p{L}_:][\\p{L}\\p{Nd}._:-]*);)");

	/**
	 * Escape every '&' that does not start an entity reference (&amp;name;)
	 * or a character reference (&amp;#nn; or &amp;#xhh;) as "&amp;amp;".
	 * 
	 * @param text XML text that may hold stray ampersands
	 * @return the text with the stray ampersands escaped, <code>null</code> for <code>null</code>
	 */
	public final static String escapeNonEntityAmpersands(String text)
	{
		if (text == null)
			return null;
		if (text.indexOf('&') < 0)
			return text;
		return STRAY_AMPERSAND.matcher(text).replaceAll("&amp;");
	}
}
