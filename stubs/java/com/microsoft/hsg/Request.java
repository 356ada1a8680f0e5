// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

/** One platform method call: method name and version, the caller's tokens and the info XML. */
public class Request {
    private String methodName;
    private String methodVersion = "1";
    private String userAuthToken;
    private String recordId;
    private String info = "<info/>";

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setMethodVersion(String methodVersion) {
        this.methodVersion = methodVersion;
    }

    public void setUserAuthToken(String userAuthToken) {
        this.userAuthToken = userAuthToken;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getMethodName() {
        return methodName;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The request document as the platform takes it. */
    public String toXml(Connection connection) {
        StringBuilder xml = new StringBuilder();
        xml.append("<wc-request:request xmlns:wc-request=\"urn:com.microsoft.wc.request\"><header>");
        xml.append("<method>").append(escape(methodName)).append("</method>");
        xml.append("<method-version>").append(escape(methodVersion)).append("</method-version>");
        if (recordId != null) {
            xml.append("<record-id>").append(escape(recordId)).append("</record-id>");
        }
        xml.append("<app-id>").append(escape(connection.getAppId())).append("</app-id>");
        if (userAuthToken != null) {
            xml.append("<auth-session><user-auth-token>").append(escape(userAuthToken))
                    .append("</user-auth-token></auth-session>");
        }
        xml.append("<language>en</language><country>US</country><msg-ttl>1800</msg-ttl><version>1.0</version>");
        xml.append("</header>").append(info).append("</wc-request:request>");
        return xml.toString();
    }
}
