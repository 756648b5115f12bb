/*
 * Exercises MainActivity's browser hand-off under Robolectric. Each test registers fake activities
 * against one browsable VIEW probe intent, starts the activity from its launcher intent, then
 * checks whether the portal page went to one browser package, a chooser list appeared, or an
 * unavailable dialog was shown. Dialog checks read the most recent dialog, so each must follow the
 * start that created it, and clicks or cancels only take effect after the main looper is idled.
 */
package pro.fenbebex.guard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the package manager that the fake browsers are registered with, and the strings that
     * the dialog texts are compared against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs an activity that the browser probe finds; a null label stands for Android's chooser. */
    private void install(String packageName, String label, String... hosts) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        // Only labeled entries get a VIEW filter; adding a data authority limits an entry to those
        // hosts, as with the Bank entry, which no test expects to receive the page.
        if (label != null) info.filter = new IntentFilter(Intent.ACTION_VIEW);
        for (String host : hosts) info.filter.addDataAuthority(host, null);
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://browser.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(probe, info);
    }

    /** Starts MainActivity as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private MainActivity start() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry resolves to anything but MainActivity.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // setup() runs create, start and resume, so any dialog is already showing when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void assertSent(MainActivity activity, String packageName) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(packageName, sent.getPackage());
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://shield-portal.example/guard", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Only the presence of the session extra is checked, not its value; a title visibility of
        // 1 asks the Custom Tab to show the page title.
        assertTrue(sent.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        assertEquals(1, sent.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        assertTrue(activity.isFinishing());
    }

    private void assertUnavailable(MainActivity activity) {
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog()).getTitle());
        assertEquals(app.getString(R.string.browser_unavailable), shadowOf(dialog()).getMessage());
        assertFalse(activity.isFinishing());
    }

    /** Close, or cancelling the dialog, finishes without sending the page. */
    private void assertCloseAndCancelFinish() {
        // false clicks the Close (negative) button and true cancels, each on a freshly started
        // activity.
        for (boolean cancel : new boolean[] {false, true}) {
            MainActivity activity = start();
            if (cancel) dialog().cancel(); else dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void defaultBrowserGetsThePage() {
        install("org.beta", "Beta");
        install("org.alpha", "Alpha");
        // Beta, registered first, is the expected default even though Alpha is also installed.
        assertSent(start(), "org.beta");
    }

    @Test
    public void onlyBrowserGetsThePage() {
        // The chooser entry, the repeated Alpha and the host-limited Bank must all be ignored,
        // leaving Alpha as the only browser.
        install("android", null);
        install("org.alpha", "Alpha");
        install("org.alpha", "Alpha");
        install("com.bank", "Bank", "bank.example");
        assertSent(start(), "org.alpha");
    }

    @Test
    public void severalBrowsersAreListedOnceEachAndTheTappedOneGetsThePage() {
        install("android", null);
        install("org.alpha", "Alpha");
        install("com.bank", "Bank", "bank.example");
        install("org.alpha", "Alpha");
        install("org.beta", "Beta");
        assertCloseAndCancelFinish();
        MainActivity activity = start();
        assertEquals(app.getString(R.string.choose_browser), shadowOf(dialog()).getTitle());
        // Alpha is listed once despite two registrations, and neither the chooser nor Bank
        // appears.
        assertArrayEquals(new CharSequence[] {"Alpha", "Beta"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertSent(activity, "org.beta");
    }

    @Test
    public void noBrowserOffersTryAgainThatFindsOneInstalledMeanwhile() {
        // With nothing registered, both passes start on the unavailable dialog.
        assertCloseAndCancelFinish();
        MainActivity activity = start();
        assertUnavailable(activity);
        install("org.alpha", "Alpha");
        // Try again must query the package manager afresh, because Alpha was registered only after
        // the dialog appeared.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSent(activity, "org.alpha");
    }

    @Test
    public void failedLaunchKeepsTheActivityOpenWithTheUnavailableDialog() {
        // Robolectric now rejects starts that no registered activity resolves; the single entry
        // answers only the probe URI, so sending the portal page fails.
        shadowOf(app).checkActivities(true);
        install("org.alpha", "Alpha");
        MainActivity activity = start();
        assertUnavailable(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
