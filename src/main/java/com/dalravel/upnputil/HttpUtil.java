/*
 * Blocking HTTP helpers built on URL connections: fetching and parsing an XML document, fetching
 * raw bytes, sending a GET with a query string, and checking whether a URL answers with 200. Each
 * helper catches its own failures, logs or prints them, and signals failure through its return
 * value, null or false, instead of throwing. Every call opens its own connection and shares no
 * state with the others.
 */
package com.dalravel.upnputil;

import com.dalravel.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * Downloads a xml file via http and parses it into a XML tree.
     * 
     * @param url
     *            the url to download the xml data from
     * @return a Node containing the complete XML tree
     */
    public static Node downloadXmlNode(final String url) {
        return downloadXmlNode(url, null);
    }

    /**
     * Sends a GET with a 10-second connect timeout and no read timeout set, and feeds the body
     * straight into the XML pull parser. I/O errors, parse errors and any other Throwable all
     * return null, the last without a log entry, and the connection is disconnected in every case.
     */
    public static Node downloadXmlNode(final String url, Vector<String> headers) {
        Log.v(TAG, "downloadXmlNode: " + url);

        Node rnode = null;
        HttpURLConnection urlConnection = null;

        try {
            URL targetUrl = new URL(url);
            Parser parser = new XmlPullParser();

            urlConnection = (HttpURLConnection) targetUrl.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            if (headers != null) {
                // headers holds name/value pairs
                for (int i = 0; i + 1 < headers.size(); i += 2) {
                    urlConnection.setRequestProperty(headers.get(i), headers.get(i + 1));
                }
            }

            urlConnection.connect();
            InputStream is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 8192);

            rnode = parser.parse(bis);

            bis.close();
            is.close();
        } catch (IOException ioe) {
            Log.e(TAG, "io exception: ", ioe);
        } catch (ParserException parser) {
            Log.e(TAG, "parser exception: ", parser);
        } catch (Throwable t) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return rnode;
    }

    /**
     * Downloads data via http.
     * 
     * @param url
     *            the url where the data is located
     * @return data as byte array, or null when the download fails
     */
    public static byte[] downloadData(final String url) {
        // Reads the whole body into memory with a 60-second connect timeout. An empty body yields
        // an empty array, not null, so callers can tell it apart from a failure.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Log.v(TAG, "downloadData: " + url);

        HttpURLConnection urlConnection = null;
        try {

            URL targetUrl = new URL(url);

            urlConnection = (HttpURLConnection) targetUrl.openConnection();
            urlConnection.setConnectTimeout(60000);

            urlConnection.connect();
            InputStream is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 16384);

            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream; only len bytes are copied because a read may fill
            // just part of the 1024-byte buffer.
            while ((len = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            bis.close();
            is.close();
        } catch (IOException ioe) {
            Log.e(TAG, "io exception: ", ioe);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return baos.toByteArray();
    }

    public static String sendGetRequest(String endpoint,
            String requestParameters) {
        String result = null;
        if (endpoint.startsWith("http://")) {
            // Send a GET request to the servlet
            try {
                StringBuffer data = new StringBuffer();

                if (requestParameters != null && requestParameters.length() > 0) {
                    endpoint += "?" + requestParameters;
                }
                URL url = new URL(endpoint);
                URLConnection conn = url.openConnection();

                // Get the response
                InputStreamReader isr = new InputStreamReader(
                        conn.getInputStream());
                BufferedReader rd = new BufferedReader(isr);
                StringBuffer sb = new StringBuffer();
                String line;
                try {
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    rd.close();
                }
                result = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * test the internet connection by try to get a static html page (google.com).
     * @param test_url  the url to test with, default is http://www.google.com/
     * @return if this page could be accessed 
     */
    public static boolean testURI(String test_url) {

        boolean connected = false;
        String url = "http://www.google.com/";
        // An empty test_url selects the built-in default URL. The User-agent header is set, and a
        // 30-second read timeout applies.
        if (!test_url.equals("")) url = test_url;
        try {
            URL iurl = new URL(url);
            HttpURLConnection huc = (HttpURLConnection) iurl.openConnection();
            huc.setRequestProperty("User-agent", "IE/6.0");
            huc.setReadTimeout(30 * 1000);
            huc.connect();
            // Only HTTP 200 counts as connected; any other status, a malformed URL or an I/O error
            // leaves the result false.
            switch (huc.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                connected = true;
                break;
            default:
            }
            huc.disconnect();
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connected;
    }

}
