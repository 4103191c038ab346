/*
 * Robolectric tests that open the configuration screen for a bound widget id and drive it as the
 * launcher, the system search and a user would. Weather comes from a local server started once per
 * class. Searches and weather fetches run on the AsyncTask serial executor. Each test therefore
 * either blocks that queue with Host.holdBackgroundWork to see in-progress state, or drains it
 * with Host.finishBackgroundWork before asserting.
 */
package ru.brineria.pogodawife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.brineria.pogodawife.activity.ConfigActivity;
import ru.brineria.pogodawife.fragment.DialogProgress;

/** The configuration screen, as the launcher opens it for a new widget. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
    private static final int WIDGET_ID = 5;

    private Application app;
    private ActivityController<ConfigActivity> controller;
    private ConfigActivity activity;

    @BeforeClass
    public static void startWeatherServer() throws Exception {
        Host.startWeatherServer();
    }

    @Before
    public void openScreen() {
        app = RuntimeEnvironment.getApplication();
        // The id is bound to the widget provider before the screen is built, so the configure
        // intent carries an id the widget manager knows.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, new ComponentName(app, PogodaWidget.class));
        // setup runs create, start and resume, so the fragment and its views exist when each test
        // begins.
        controller = Robolectric.buildActivity(ConfigActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID)).setup();
        activity = controller.get();
    }

    @Test
    public void newWidgetShowsDefaultCityAndInterval() {
        assertEquals("Москва, Москва и Московская область", text(R.id.currentCity));
        assertEquals("Никогда", text(R.id.configUpdate));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noOrInvalidWidgetIdClosesScreen() {
        // The screen must finish both without the extra and with the explicit invalid id.
        assertTrue(Robolectric.buildActivity(ConfigActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ConfigActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)).setup().get().isFinishing());
    }

    @Test
    public void searchShowsProgressThenMatchingCitiesSortedByTitle() throws Exception {
        // The blocking task is queued ahead of the search, so the search cannot start until the
        // latch is released. Releasing in finally keeps a failed assertion from leaving the
        // executor blocked for later tests.
        CountDownLatch release = Host.holdBackgroundWork();
        try {
            search("сам");
            // Idling the main looper commits the dialog transaction before the dialog is looked up
            // by its tag.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getFragmentManager().findFragmentByTag("Search") instanceof DialogProgress);
        } finally {
            release.countDown();
        }
        Host.finishBackgroundWork();

        // Once the search finishes, the progress dialog must be gone and exactly the two titles
        // starting with the query listed, Самара before Самарканд.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("Search"));
        ListView list = (ListView) activity.findViewById(R.id.listResult);
        assertEquals(2, list.getCount());
        // The row is built through the adapter to check that both the title and region views are
        // filled.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Самара", ((TextView) row.findViewById(R.id.list_title_city)).getText().toString());
        assertEquals("Самарская область", ((TextView) row.findViewById(R.id.list_region_city)).getText().toString());
        assertEquals("Самарканд", list.getItemAtPosition(1).toString());
    }

    @Test
    public void searchEndingAfterScreenIsLeftRotatedOrClosed() throws Exception {
        CountDownLatch release = Host.holdBackgroundWork();
        search("сам");
        // Phase one: the result arrives while the activity is stopped with its state saved. It
        // must be shown after restart, with no leftover dialog.
        controller.pause().saveInstanceState(new Bundle()).stop();
        release.countDown();
        Host.finishBackgroundWork();
        controller.restart().resume();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("Search"));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listResult)).getCount());

        release = Host.holdBackgroundWork();
        // Phase two: the activity is recreated while the search is pending, and the new instance
        // must get the result.
        search("сар");
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.recreate().get();
        release.countDown();
        Host.finishBackgroundWork();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("Search"));
        assertEquals("Саратов", ((ListView) activity.findViewById(R.id.listResult)).getItemAtPosition(0).toString());

        release = Host.holdBackgroundWork();
        search("сам");
        // Phase three: the activity is destroyed before the result arrives, and the test passes if
        // delivering it throws nothing.
        controller.pause().stop().destroy();
        release.countDown();
        Host.finishBackgroundWork();
    }

    @Test
    public void searchWithoutResultToastsNoCity() throws Exception {
        search("Хабаровск");
        Host.finishBackgroundWork();
        assertEquals(app.getString(R.string.toast_search_no_city), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // the weather service is down
        try (ServerSocket closed = new ServerSocket(0)) {
            // Nothing listens on that port once the try block closes the socket, so the search
            // fails as with an unreachable service. It must produce the same no-city toast and an
            // empty list.
            System.setProperty("pogoda.server", "http://localhost:" + closed.getLocalPort());
        }
        search("Москва");
        Host.finishBackgroundWork();
        assertEquals(app.getString(R.string.toast_search_no_city), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listResult)).getCount());
        // System properties outlive the test, so the property is pointed back at the server. Host
        // reuses the port it started on earlier.
        Host.startWeatherServer();
    }

    @Test
    public void searchWithoutNetworkToastsNoCity() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No background work is drained here, so the no-network toast must come from the search
        // call itself.
        shadowOf(cm).setActiveNetworkInfo(null);
        search("Москва");
        assertEquals(app.getString(R.string.toast_net_no_city), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingCityShowsItAndEmptiesList() throws Exception {
        pickCity("Сарат");
        assertEquals("Саратов, Саратовская область", text(R.id.currentCity));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listResult)).getCount());
        // The toast has two spaces on each side of the city name.
        assertEquals("Город  Саратов  выбран", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingIntervalInDialogShowsIt() {
        activity.findViewById(R.id.layoutUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Update");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // Row 0 is checked, matching the "Никогда" default shown on the screen.
        assertEquals(0, choices.getCheckedItemPosition());

        // Choosing item 2 sends the index to the fragment and dismisses the dialog, so the Update
        // tag is gone afterwards.
        shadowOf(choices).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Каждый час", text(R.id.configUpdate));
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("Update"));
    }

    @Test
    public void saveStoresSettingsAndRedrawsWidget() throws Exception {
        pickCity("Самара");
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_save));
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        // Saving starts background work, which is drained before the preferences and the widget
        // view are read.
        Host.finishBackgroundWork();

        SharedPreferences sp = app.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // Each setting is stored in widget_pref under its name followed by the widget id. 28900 is
        // the id the server's city list gives Самара, and interval index 0 is stored because none
        // was chosen.
        assertEquals("28900", sp.getString("widget_city_id" + WIDGET_ID, null));
        assertEquals("Самара", sp.getString("widget_city_title" + WIDGET_ID, null));
        assertEquals("Самарская область", sp.getString("widget_city_region" + WIDGET_ID, null));
        assertEquals(0, sp.getInt("widget_number_update" + WIDGET_ID, -1));
        // The launcher keeps a new widget only if the configuration screen returns RESULT_OK
        // together with the widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(WIDGET_ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID);
        assertEquals("Самара", ((TextView) widget.findViewById(R.id.cityText)).getText().toString());
        assertEquals("-8°C", ((TextView) widget.findViewById(R.id.temperatureTextView)).getText().toString());
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        pickCity("Самара");
        shadowOf(activity).clickMenuItem(R.id.menu_item_cancel);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel must leave the preference file completely empty, even though a city was picked.
        assertTrue(app.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void yandexLinkOpensSite() {
        activity.findViewById(R.id.textYandex).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link must open a view intent for the address held in the link string resource.
        assertEquals(app.getString(R.string.config_link_yandex), intent.getDataString());
    }

    @Test
    public void adBannerFollowsFragment() throws Exception {
        AdView ad = (AdView) activity.findViewById(R.id.ad_view);
        // The banner's private fields are read by reflection. A load request exists after
        // creation, pausing and resuming toggle mPaused, and destroying the activity clears the
        // request.
        assertNotNull(field(ad, "mAdRequest"));
        controller.pause();
        assertEquals(true, field(ad, "mPaused"));
        controller.resume();
        assertEquals(false, field(ad, "mPaused"));
        controller.pause().stop().destroy();
        assertEquals(null, field(ad, "mAdRequest"));
    }

    // as the system's search delivers a query to the running screen
    private void search(String query) {
        // controller.newIntent calls onNewIntent on the running activity, which is the path
        // ConfigActivity uses for search.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    private void pickCity(String query) throws Exception {
        search(query);
        Host.finishBackgroundWork();
        shadowOf((ListView) activity.findViewById(R.id.listResult)).performItemClick(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object field(AdView ad, String name) throws Exception {
        // getDeclaredField throws NoSuchFieldException when the banner class has no field of that
        // name.
        Field field = AdView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(ad);
    }
}
