package com.dalravel.upnputil;

import com.dalravel.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.NodeList;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

/**
 * Static helpers for UPnP time strings, cybergarage XML trees and URL encoding.
 */
public class UpnpUtil {
    private static final String TAG = "UpnpUtil";

    /**
     * @brief convert UPnP time string to milliseconds
     * @param upnp -
     *            UPnP time (HH:mm:ss)
     * @return milliseconds
     */
    public static long upnp2ms(final String upnp) {
        if (upnp.equals("")) {
            return 0;
        }
        int sign = 1;
        int offset = 0;
        if (upnp.startsWith("-")) {
            sign = -1;
            offset = 1;
        }
        int h = 0;
        int m = 0;
        double s = 0.0D;
        Scanner scanner = new Scanner(upnp.substring(offset));
        // English locale keeps '.' as the decimal separator for the seconds.
        scanner.useLocale(Locale.ENGLISH);
        scanner.useDelimiter(":");
        try {
            h = scanner.nextInt();
            m = scanner.nextInt();
            s = scanner.nextDouble();
        } catch (Exception e) {
            Log.e(TAG, "invalid format: ", e);
            return 0;
        }
        double ms = ((((h * 60) + m) * 60) + s) * 1000;
        // The cast binds before the multiply, so fractional milliseconds are truncated and the
        // sign is applied afterwards.
        return (long) ms * sign;
    }

    /**
     * @brief convert milliseconds to UPnP time string
     * @param ms -
     *            milliseconds
     * @return UPnP time (HH:mm:ss)
     */
    public static String ms2upnp(final long ms) {
        long seconds = ms / 1000;
        return String.format("%d:%02d:%02d",
                seconds / 3600, // h
                seconds / 60 % 60, // m
                seconds % 60); // s
    }

    /**
     * @brief convert milliseconds to UPnP time string
     * @param ms -
     *            milliseconds
     * @return UPnP time (HH:mm:ss)
     */
    public static String ms2upnp(final String ms) {
        long res = 0;
        try {
            // Accepts decimals such as "1500.7", which are truncated to 1500; unparsable text
            // becomes 0 and yields "0:00:00".
            res = Double.valueOf(ms).longValue();
        } catch (NumberFormatException e) {
            Log.e(TAG, "invalid format: ", e);
        }
        return ms2upnp(res);
    }

    /**
     * @brief get first item for a node in a xml document
     * @param node
     *            the node to parse
     * @param search
     *            - search string
     * @return first item or an empty string
     */
    public static String getFirstItem(Node node, String search) {
        String result = "";
        NodeList list = getNodesByTagName(node, search);
        if (list.size() != 0) {
            node = list.getNode(0);
            result = node.getValue();
        }
        return result;
    }

    /**
     * @brief get first node by tag name for a node in a xml document
     * @param node
     *            the node to parse
     * @param search
     *            - search string
     * @return first node or null
     */
    public static Node getFirstNodeByTagName(final Node node, String search) {
        Node result = null;
        NodeList list = getNodesByTagName(node, search);
        if (list.size() != 0) {
            result = list.getNode(0);
        }
        return result;
    }

    /**
     * @brief get value of first item for a node in a xml document
     *            with an specified attribute.
     * @param node
     *            the node to parse
     * @param tag
     *            - tag name to search for
     * @param attr
     *            - name of attribute.
     * @return attribute value or an empty string
     */
    public static String getFirstItemAttr(final Node node, String tag, String attr) {

        String attrValue = "";
        NodeList list = getNodesByTagName(node, tag);
        if (list.size() != 0) {
            Node tmpnode = list.getNode(0);
            attrValue = tmpnode.getAttributeValue(attr);
        }
        return attrValue;
    }

    /**
     * @brief return list of nodes in a xml document for a given tag name
     * @param node
     *            the node to parse
     * @param name
     *            - tag name
     * @return NodeList for given tag name or empty NodeList
     */
    public static NodeList getNodesByTagName(final Node node, final String name) {
        final NodeList nodeList = new NodeList();
        // A null root yields an empty list, so callers can test size() without a null check.
        if (node != null) {
            getNodesByTagNameRec(node, name, nodeList);
        }
        return nodeList;
    }

    /**
     * @brief parse xml string to tree
     * @param string
     *            the string containing xml tags
     * @return the root node of the xml tree or null
     */
    public static Node string2Node(String string) {
        Node node = null;
        Parser parser = new XmlPullParser();
        try {
            node = parser.parse(string);
        } catch (ParserException e) {
            Log.e(TAG, "parser exception: ", e);
        } catch (Throwable t) {
            Log.e(TAG, "error: ", t);
        }
        return node;
    }

    /**
     * @brief remove first node by tag name for a node in a xml document
     * @param node
     *            the node to parse. will be modified
     * @param search
     *            - search string
     */
    public static void removeFirstNodeByTagName(Node node, String search) {
        NodeList list = getNodesByTagName(node, search);
        if (list.size() != 0) {
            // removeNode works on node's direct children, so a match deeper in the tree may not be
            // removed.
            node.removeNode(list.getNode(0));
        }
    }

    /**
     * @brief recursively search for nodes by tag name
     * @param node
     *            the node to parse
     * @param tagName
     *            - tag name to search for
     * @param nodeList
     *            output of the resulting node list
     */
    private static void getNodesByTagNameRec(final Node node,
            final String tagName, final NodeList nodeList) {
        // Depth-first pre-order, so the root itself can match and results follow document order.
        if (node.getName().equals(tagName)) {
            nodeList.add(node);
        }
        for (int i = 0; i < node.getNNodes(); i++) {
            getNodesByTagNameRec(node.getNode(i), tagName, nodeList);
        }
    }

    public static String urlencode(final String string) {
        String result = string;
        try {
            // On failure the input string is returned unchanged.
            result = URLEncoder.encode(string, "UTF-8");
        } catch (Throwable t) {
            Log.e(TAG, "urlencoding " + string, t);
        }
        return result;
    }

    public static String urldecode(final String string) {
        String result = string;
        try {
            result = URLDecoder.decode(string, "UTF-8");
        } catch (Throwable t) {
            Log.e(TAG, "urlencoding " + string, t);
        }
        return result;
    }

}
