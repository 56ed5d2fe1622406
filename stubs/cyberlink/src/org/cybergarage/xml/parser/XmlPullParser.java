/******************************************************************
*
*	Stand-in class, not part of the served CyberLink for Java 1.8.0
*	(it.cnr.isti.domoware.cyberdomo:upnp-stack:1.8.0). The app was written
*	against a modified CyberLink that is not served anywhere; this is the
*	Parser the app uses everywhere, written from its callers. The parsing
*	itself is handed on to the library's own JaxpParser.
*	See stubs/cyberlink/README.md.
*
*	File: XmlPullParser.java
*
******************************************************************/

package org.cybergarage.xml.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.util.XmlUtil;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlPullParser extends Parser
{
	// byte-transparent charset: ASCII '&' is found and inserted without
	// touching any other byte, so the parser still sees the original encoding
	private final static String RAW_CHARSET = "ISO-8859-1";

	private JaxpParser jaxpParser = new JaxpParser();

	public XmlPullParser()
	{
		super();
	}

	////////////////////////////////////////////////
	//	parse
	////////////////////////////////////////////////

	public Node parse(InputStream inStream) throws ParserException
	{
		return jaxpParser.parse(inStream);
	}

	////////////////////////////////////////////////
	//	parse (Memory)
	////////////////////////////////////////////////

	/**
	 * Parse the characters of the string. (Parser.parse(String) hands the
	 * string on as bytes, which keeps only the low byte of each character,
	 * so text beyond ASCII, e.g. in DIDL-Lite metadata, would not parse.)
	 */
	public Node parse(String descr) throws ParserException
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(descr)));
			org.w3c.dom.Element docElem = doc.getDocumentElement();
			if (docElem == null)
				return null;
			return jaxpParser.parse(null, docElem);
		}
		catch (Exception e) {
			throw new ParserException(e);
		}
	}

	////////////////////////////////////////////////
	//	parseRelaxed
	////////////////////////////////////////////////

	/**
	 * Parse a document whose stray '&amp;' are not escaped: they are escaped
	 * first with {@link XmlUtil#escapeNonEntityAmpersands(String)}.
	 * 
	 * @return the root node, or <code>null</code> when the stream holds nothing to parse
	 */
	public Node parseRelaxed(InputStream inStream) throws ParserException
	{
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte readBuf[] = new byte[8*1024];
			int readCnt = inStream.read(readBuf);
			while (0 <= readCnt) {
				bout.write(readBuf, 0, readCnt);
				readCnt = inStream.read(readBuf);
			}
			String text = new String(bout.toByteArray(), RAW_CHARSET);
			if (text.trim().length() <= 0)
				return null;
			text = XmlUtil.escapeNonEntityAmpersands(text);
			return parse(new ByteArrayInputStream(text.getBytes(RAW_CHARSET)));
		}
		catch (IOException e) {
			throw new ParserException(e);
		}
	}
}
