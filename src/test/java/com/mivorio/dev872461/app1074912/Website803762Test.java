/*
 * Drives the Website803762 screen through Robolectric, checking its page loading, link routing,
 * menu items, Back handling and error dialog. setUp runs the activity through its full setup
 * lifecycle, then takes the WebView and the WebViewClient the activity installed on it. The tests
 * call that client's callbacks directly instead of navigating. They read the results from shadows:
 * the last URL loaded, the next started intent, the latest toast and the latest dialog.
 */
package com.mivorio.dev872461.app1074912;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Website803762Test {
    /**
     * The tests also expect the activity's content string resource to equal this address.
     */
    private static final String START_PAGE = "file:///android_asset/Website803762/index.html";

    private Website803762 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Website803762.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // Reading the client from the shadow lets the tests call shouldOverrideUrlLoading,
        // onPageStarted and the error callbacks exactly as the WebView would.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsTheBundledStartPage() {
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.Website803762_webview_content), START_PAGE);
    }

    @Test
    public void upReturnsHome() {
        // The Up item must be handled (return true), start HomeActivity and finish this screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routesSchemeLinksToTheirIntents() {
        // Each row holds the clicked link, the expected intent action and the expected data
        // string. The tel row expects the dashes stripped ("555-0100" becomes "5550100"). sms
        // opens with ACTION_VIEW while smsto uses ACTION_SENDTO.
        String[][] routes = {
                { "tel:555-0100", Intent.ACTION_DIAL, "tel:5550100" },
                { "mailto:someone@example.org", Intent.ACTION_VIEW, "mailto:someone@example.org" },
                { "geo:52.1,4.3", Intent.ACTION_VIEW, "geo:52.1,4.3" },
                { "market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y" },
                { "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" },
                { "sms:5550100", Intent.ACTION_VIEW, "sms:5550100" },
                { "smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100" },
        };
        for (String[] route : routes) {
            // The link is the assertion message, so a failure names its row.
            // getNextStartedActivity removes each intent it returns, so every row reads only its
            // own.
            assertTrue(route[0], client.shouldOverrideUrlLoading(webView, route[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(route[0], route[1], started.getAction());
            assertEquals(route[0], route[2], started.getDataString());
        }
        // A web page stays in the view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website803762/other.html"));
    }

    @Test
    public void linkWithNoAppShowsAToast() {
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, which takes the client into its no-app path.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        // mailto gets the email-specific message, while sms gets the general one.
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internalLinksOpenTheAppsScreens() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website803762/about.html"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website803762.class.getName(), started.getComponent().getClassName());
        Website803762 opened = Robolectric.buildActivity(Website803762.class, started).setup().get();
        assertEquals("file:///android_asset/Website803762/about.html",
                shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // An internal link that resolves to no screen gives a toast with the failed part
        // ("Nowhere") put into the message.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Nowhere"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "Nowhere"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        String page = "file:///android_asset/Website803762/other.html";
        // onPageStarted records the current page. The later about:blank load shows that refresh
        // reloads that recorded page and not whatever was loaded last.
        client.onPageStarted(webView, page, null);
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistory() {
        // When the view has history, Back is consumed (returns true) and calls goBack exactly
        // once.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // After the renderer is lost the view is gone, and Back leaves the screen instead.
        client.onRenderProcessGone(webView, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void loadErrorOfTheCurrentPageOffersRetry() {
        String page = "file:///android_asset/Website803762/missing.html";
        // An error for a URL other than the current page is ignored: no dialog appears.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "not found", "file:///other");
        assertNull(ShadowDialog.getLatestDialog());

        client.onPageStarted(webView, page, null);
        // An error for the current page blanks the view and shows a retry dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "not found", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that any work posted by the button click runs before the
        // reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
