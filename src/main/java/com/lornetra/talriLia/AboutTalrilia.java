/*
 * Shows the about_talrilia layout, records a captureData event and fills one text view with build
 * information formatted from the package's version name and a build date read from the installed
 * APK.
 */
package com.lornetra.talriLia;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutTalrilia extends TalriliaBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_talrilia);
		captureData("about_talrilia", 0, "", "");
		
		String appBuildDate = getAppBuildDate();
		String appBuildVersion = getAppBuildVersion();
		// The build_information resource receives the version as its first argument and the date
		// as its second.
		String strBuildInfo=String.format(getResources().getString(R.string.build_information),
				                       appBuildVersion, appBuildDate);
		TextView tvBuildInfo = (TextView)this.findViewById(R.id.about_talrilia_part_07);
		tvBuildInfo.setText(strBuildInfo);
	}
	
	// The build date is taken from the timestamp of classes.dex inside the installed APK.
	private String getAppBuildDate()
	{
		
		String appBuildDate="";
		try 
		{
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(
					this.getPackageName(), 0);
			ZipFile zf = new ZipFile(appInfo.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			// A missing classes.dex entry makes ze null; the resulting exception is caught like
			// any other and the method returns the empty string.
			long time = ze.getTime();
			appBuildDate = sdf.format(new Date(time));
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return appBuildDate;
	}
	
	
	private String getAppBuildVersion()
	{
		String appBuildVersion = "";
		try
		{
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			appBuildVersion = packageInfo.versionName;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Returns the empty string if the package lookup throws.
		return appBuildVersion;
	}

}
