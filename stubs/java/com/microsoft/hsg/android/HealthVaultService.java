// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg.android;

import com.microsoft.hsg.Connection;
import com.microsoft.hsg.HVAccessor;
import com.microsoft.hsg.HVParseException;
import com.microsoft.hsg.Request;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The application's link to the HealthVault platform, set up from its settings. */
public class HealthVaultService {
    private static HealthVaultService sInstance;

    private final HealthVaultSettings settings;
    private Connection connection;

    private HealthVaultService(HealthVaultSettings settings) {
        this.settings = settings;
    }

    public static synchronized void initialize(HealthVaultSettings settings) {
        if (sInstance == null || sInstance.settings != settings) {
            sInstance = new HealthVaultService(settings);
        }
    }

    public static synchronized HealthVaultService getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("HealthVaultService.initialize was not called");
        }
        return sInstance;
    }

    public synchronized Connection getConnection() {
        if (connection == null) {
            connection = new Connection(settings.getMasterAppId(), settings.getServiceUrl());
        }
        return connection;
    }

    /** Forgets the connection and the service; the next use starts again from initialize. */
    public void reset() {
        synchronized (this) {
            connection = null;
        }
        synchronized (HealthVaultService.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /** The people who authorized the application, each with the records they shared. */
    public List<PersonInfo> getPersonInfoList() {
        Request request = new Request();
        request.setMethodName("GetAuthorizedPeople");
        request.setMethodVersion("1");
        request.setInfo("<info><parameters/></info>");
        HVAccessor accessor = new HVAccessor();
        accessor.send(request, getConnection());

        List<PersonInfo> people = new ArrayList<PersonInfo>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(accessor.getResponse().getInputStream(), "utf8");
            PersonInfo person = null;
            String personId = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("person-info".equals(tag)) {
                    personId = null;
                    person = null;
                } else if ("person-id".equals(tag)) {
                    personId = parser.nextText().trim();
                } else if ("name".equals(tag) && person == null && personId != null) {
                    person = new PersonInfo(personId, parser.nextText().trim());
                    people.add(person);
                } else if ("record".equals(tag) && person != null) {
                    String id = parser.getAttributeValue(null, "id");
                    person.getRecords().add(new Record(person.getPersonId(), id, parser.nextText().trim()));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new HVParseException("Unreadable person list", e);
        }
        return people;
    }
}
