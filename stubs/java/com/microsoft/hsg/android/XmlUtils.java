// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg.android;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class XmlUtils {
    private XmlUtils() {
    }

    /** Moves the parser to the next start tag with the given name. */
    public static void nextStartTag(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        int event = parser.getEventType();
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No <" + name + "> found", parser, null);
            }
        } while (event != XmlPullParser.START_TAG || !name.equals(parser.getName()));
    }

    /** From a start tag, moves the parser to its matching end tag. */
    public static void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unclosed element", parser, null);
            }
        }
    }
}
