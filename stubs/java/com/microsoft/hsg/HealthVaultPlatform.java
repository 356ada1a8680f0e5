// Stand-in for the HealthVault platform behind the SDK (retired): answers requests from the data set beside it.
package com.microsoft.hsg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The platform's side of a request: reads the people, records and things of healthvault-data.xml
 * (path in system property hsg.data) and answers GetAuthorizedPeople and GetThings.
 */
final class HealthVaultPlatform {
    private static final int OK = 0;
    private static final int BAD_METHOD = 5;
    private static final int INVALID_PERSON = 9;
    private static final int INVALID_RECORD = 10;
    private static final int ACCESS_DENIED = 11;

    private HealthVaultPlatform() {
    }

    static byte[] answer(String requestXml) throws Exception {
        Element request = parse(requestXml.getBytes(StandardCharsets.UTF_8));
        String method = text(request, "method");
        Element data = parse(java.nio.file.Files.readAllBytes(new File(System.getProperty("hsg.data",
                "stubs/java/com/microsoft/hsg/healthvault-data.xml")).toPath()));
        if ("GetAuthorizedPeople".equals(method)) {
            return reply(OK, "", method, getAuthorizedPeople(data));
        }
        if (!"GetThings".equals(method)) {
            return reply(BAD_METHOD, "Unknown method " + method, method, "");
        }
        String personId = text(request, "user-auth-token");
        String recordId = text(request, "record-id");
        Element person = byId(data, "person", personId);
        Element record = byId(data, "record", recordId);
        if (person == null) {
            return reply(INVALID_PERSON, "Unknown person " + personId, method, "");
        }
        if (record == null) {
            return reply(INVALID_RECORD, "Unknown record " + recordId, method, "");
        }
        if (record.getParentNode() != person) {
            return reply(ACCESS_DENIED, "Record " + recordId + " is not shared by person " + personId, method, "");
        }
        return reply(OK, "", method, getThings(record, request));
    }

    private static String getAuthorizedPeople(Element data) {
        StringBuilder xml = new StringBuilder("<response-results>");
        NodeList people = data.getElementsByTagName("person");
        for (int i = 0; i < people.getLength(); i++) {
            Element person = (Element) people.item(i);
            xml.append("<person-info><person-id>").append(escape(person.getAttribute("id"))).append("</person-id>");
            xml.append("<name>").append(escape(person.getAttribute("name"))).append("</name>");
            NodeList records = person.getElementsByTagName("record");
            for (int j = 0; j < records.getLength(); j++) {
                Element record = (Element) records.item(j);
                xml.append("<record id=\"").append(escape(record.getAttribute("id"))).append("\">")
                        .append(escape(record.getAttribute("name"))).append("</record>");
            }
            xml.append("</person-info>");
        }
        return xml.append("</response-results>").toString();
    }

    /** The record's things whose type is in the request's filter, each as one single-type-transform row. */
    private static String getThings(Element record, Element request) {
        List<String> typeIds = new ArrayList<String>();
        NodeList filter = request.getElementsByTagName("type-id");
        for (int i = 0; i < filter.getLength(); i++) {
            typeIds.add(filter.item(i).getTextContent().trim());
        }
        StringBuilder xml = new StringBuilder("<group>");
        NodeList things = record.getElementsByTagName("thing");
        for (int i = 0; i < things.getLength(); i++) {
            Element thing = (Element) things.item(i);
            String typeId = thing.getAttribute("type-id");
            if (!typeIds.contains(typeId)) {
                continue;
            }
            xml.append("<thing><thing-id>").append(escape(thing.getAttribute("id"))).append("</thing-id>");
            xml.append("<type-id name=\"").append(escape(thing.getAttribute("type"))).append("\">")
                    .append(escape(typeId)).append("</type-id>");
            xml.append("<data-xml><row wc-id=\"").append(escape(thing.getAttribute("id")))
                    .append("\" wc-type=\"").append(escape(thing.getAttribute("type")))
                    .append("\" wc-typeid=\"").append(escape(typeId)).append('"');
            NamedNodeMap attributes = thing.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                String name = attribute.getNodeName();
                if (!name.equals("id") && !name.equals("type") && !name.equals("type-id")) {
                    xml.append(' ').append(name).append("=\"").append(escape(attribute.getNodeValue())).append('"');
                }
            }
            xml.append("/></data-xml></thing>");
        }
        return xml.append("</group>").toString();
    }

    private static byte[] reply(int code, String message, String method, String info) {
        String xml = "<response><status><code>" + code + "</code>"
                + (code == OK ? "" : "<error><message>" + escape(message) + "</message></error>") + "</status>"
                + (code == OK ? "<wc:info xmlns:wc=\"urn:com.microsoft.wc.methods.response." + method + "\">" + info
                        + "</wc:info>" : "")
                + "</response>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static Element parse(byte[] xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return document.getDocumentElement();
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static Element byId(Element data, String tag, String id) {
        NodeList nodes = data.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (((Element) nodes.item(i)).getAttribute("id").equals(id)) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
