// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;

/** Sends a request to the platform (here the stand-in's data set) and keeps its answer; a status other than 0 throws. */
public class HVAccessor {
    private Response response;

    public void send(Request request, Connection connection) {
        byte[] body;
        try {
            body = HealthVaultPlatform.answer(request.toXml(connection));
        } catch (Exception e) {
            throw new HVSystemException("Could not reach " + connection.getServiceUrl(), e);
        }
        checkStatus(body);
        response = new Response(body);
    }

    public Response getResponse() {
        return response;
    }

    private static void checkStatus(byte[] body) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new Response(body).getInputStream(), "utf8");
            int code = -1;
            String message = "";
            String element = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    element = parser.getName();
                } else if (event == XmlPullParser.TEXT && "code".equals(element) && code < 0) {
                    code = Integer.parseInt(parser.getText().trim());
                } else if (event == XmlPullParser.TEXT && "message".equals(element)) {
                    message = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    element = null;
                    if ("status".equals(parser.getName())) {
                        break;
                    }
                }
            }
            if (code != 0) {
                throw new HVStatusException(code, message);
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            throw new HVParseException("Unreadable answer from the platform", e);
        }
    }
}
