package com.lornetra.talriLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.my.MyTestSupport;
import com.lornetra.talriLia.view.ContentScreensSupport;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The help menu, the hotlines, the web viewer's own links and the media list. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void bindLocationService() {
        ContentScreensSupport.bindLocationService(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aHelpItemOpensItsScreen() {
        AboutAndHelp help = Robolectric.buildActivity(AboutAndHelp.class).setup().get();
        help.findViewById(R.id.abt_btn_about_talrilia).performClick();
        Intent about = shadowOf(help).getNextStartedActivity();
        assertEquals(AboutTalrilia.class.getName(), about.getComponent().getClassName());
        AboutTalrilia screen = Robolectric.buildActivity(AboutTalrilia.class, about).setup().get();
        String info = ((TextView) screen.findViewById(R.id.about_talrilia_part_07)).getText().toString();
        assertTrue(info, info.startsWith("Version 3.42,"));

        help.findViewById(R.id.abt_btn_rate).performClick();
        Intent rate = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("http://market.android.com/details?id=com.lornetra.talriLia", rate.getDataString());
    }

    @Test
    public void theTourItemOpensTheChosenTour() {
        AboutAndHelp help = Robolectric.buildActivity(AboutAndHelp.class).setup().get();
        help.findViewById(R.id.abt_btn_tour_talrilia).performClick();
        Intent menuIntent = shadowOf(help).getNextStartedActivity();
        assertEquals(TourMenu.class.getName(), menuIntent.getComponent().getClassName());
        TourMenu menu = Robolectric.buildActivity(TourMenu.class, menuIntent).setup().get();
        menu.findViewById(R.id.tour_menu_my_talrilia).performClick();
        ShadowLooper.idleMainLooper();
        Intent tourIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tourIntent.getComponent().getClassName());
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, tourIntent).setup().get();
        assertEquals(mApp.getString(R.string.my_talrilia_tour), tour.getTitle().toString());
        assertEquals(5, tourIntent.getIntArrayExtra(TourActivity.EXTRA_TOUR_IMGS).length);
    }

    @Test
    public void sevenTapsOnTheTitleWithinThreeSecondsOpenTheBuildInfo() {
        AboutAndHelp help = Robolectric.buildActivity(AboutAndHelp.class).setup().get();
        View title = help.findViewById(R.id.title);
        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        title.performClick();
        assertNull(shadowOf(help).getNextStartedActivity());

        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        Intent build = shadowOf(help).getNextStartedActivity();
        assertEquals(BuildInfoActivity.class.getName(), build.getComponent().getClassName());
        BuildInfoActivity screen = Robolectric.buildActivity(BuildInfoActivity.class, build).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.infoText)).getText().toString().contains("Version Name: 3.42"));
    }

    @Test
    public void aHotlineTapDialsItsNumberAsEdited() {
        Emergency hotlines = Robolectric.buildActivity(Emergency.class).setup().get();
        hotlines.findViewById(R.id.police_btn).performClick();
        Intent dial = shadowOf(hotlines).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:311", dial.getDataString());

        hotlines.findViewById(R.id.change_police_btn).performClick();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.number_text)).setText(" (555) 010-1234 ");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        hotlines.findViewById(R.id.police_btn).performClick();
        assertEquals("tel:555010-1234", shadowOf(hotlines).getNextStartedActivity().getDataString());
    }

    @Test
    public void adviceLinesOpenInTheWebViewer() {
        Emergency hotlines = Robolectric.buildActivity(Emergency.class).setup().get();
        hotlines.findViewById(R.id.advice_lines_btn).performClick();
        Intent page = shadowOf(hotlines).getNextStartedActivity();
        assertEquals(WebViewSimple.class.getName(), page.getComponent().getClassName());
        WebViewSimple web = Robolectric.buildActivity(WebViewSimple.class, page).setup().get();
        String loaded = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(NonDbConstants.url.ADVICE_LINES_URL + "?family_member_id="));
        assertEquals("Advice Lines", web.getTitle().toString());
    }

    @Test
    public void aWebPagesCustomLinksDoTheirActions() {
        Intent page = new Intent(mApp, WebViewSimple.class).putExtra("url", NonDbConstants.url.ADVICE_LINES_URL);
        WebViewSimple web = Robolectric.buildActivity(WebViewSimple.class, page).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(view, "talriliaCall:" + Uri.encode("[{\"phone\":\"1-800-555-0142\"}]")));
        Intent call = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:1-800-555-0142", call.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "talriliaDirections:" + Uri.encode(
                "[{\"street\":\"1 Main St\",\"city\":\"Springfield\",\"state\":\"IL\",\"zip\":\"62701\"}]")));
        assertEquals("http://maps.google.com/maps?f=d&daddr=1 Main St, Springfield, IL 62701",
                shadowOf(web).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@carehub.example"));
        assertEquals("mailto:help@carehub.example", shadowOf(web).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLocationsLinkOpensTheMapScreenOfTheBuildsStore() throws InterruptedException {
        StubServer.ensureStarted();
        Intent page = new Intent(mApp, WebViewSimple.class).putExtra("url", NonDbConstants.url.ADVICE_LINES_URL);
        WebViewSimple web = Robolectric.buildActivity(WebViewSimple.class, page).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "talriliaLocations:/search/providers.json?categories[]=2&lat=39.78&lng=-89.65"));
        Intent map = null;
        for (int i = 0; i < 200 && map == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            map = shadowOf(web).getNextStartedActivity();
        }
        // this build targets the Google store: the Google map screen
        assertEquals(MapViewMain.class.getName(), map.getComponent().getClassName());
    }

    @Test
    public void theMediaListShowsTheItemsVideosFromTheServer() throws Exception {
        StubServer.ensureStarted();
        Intent intent = new Intent(mApp, Media.class).putExtra("id", 101L).putExtra("what", "disease_id")
                .putExtra("type", "videos").putExtra("name", "Asthma");
        Media media = Robolectric.buildActivity(Media.class, intent).setup().get();
        assertEquals("Asthma Videos", ((TextView) media.findViewById(R.id.header_text)).getText().toString());
        ListView list = media.findViewById(R.id.media_list);
        MyTestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Living with asthma", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Inhalers & triggers", ((TextView) row.findViewById(R.id.desc_text)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals("https://www.carehub.example/media/videos/11.mp4", shadowOf(media).getNextStartedActivity().getDataString());
    }

    @Test
    public void anItemWithNoImagesClosesTheMediaList() throws Exception {
        StubServer.ensureStarted();
        Intent intent = new Intent(mApp, Media.class).putExtra("id", 7L).putExtra("what", "procedure_id")
                .putExtra("type", "videos").putExtra("name", "Knee surgery");
        Media media = Robolectric.buildActivity(Media.class, intent).setup().get();
        MyTestSupport.waitFor(media::isFinishing);
    }
}
