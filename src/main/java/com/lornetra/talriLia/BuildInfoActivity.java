/*
 * Shows the app's version code and name, followed by a fixed JSON block, pretty-printed in one
 * text view.
 */
package com.lornetra.talriLia;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildInfoActivity extends TalriliaBaseActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_build_info);

        String data = "";
        TextView infoText = (TextView) findViewById(R.id.infoText);
        try {
            // Each line calls getPackageInfo separately; if the package is not found, data stays
            // empty and only the JSON part is shown.
            data = "Version Code: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            data += "\nVersion Name: " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            String input = "{\"data\":{\"Analytics\":\"Production\",\"Appboy\":\"Production\",\"ClickstreamServer\":\"https://tracker.app-server.example/clickstream-logger.php\",\"InAuth\":\"Production\",\"LogUpdateClose\":\"1200000\",\"LogUpdateFrequency\":\"3600000\",\"MainServer\":\"https://www.app-server.example\",\"NewsAlerts\":\"https://news.app-server.example\"},\"id\":919}";

            // Indents by 2 spaces. Android's JSONObject.toString escapes "/" as "\/", so removing
            // backslashes shows the URLs as plain text. If parsing fails, only the version lines
            // are shown.
            input = new JSONObject(input).toString(2).replace("\\", "");
            data += "\n\nOrder Info:\n" + input;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        infoText.setText(data);
    }
}
