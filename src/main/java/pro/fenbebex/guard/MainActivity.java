/*
 * On launch, finds the installed apps that open any web address, sends a fixed page to one of
 * them, then closes itself. openGuard builds the candidate list and picks the system default if it
 * is a candidate, the only candidate if there is one, or asks the user to choose. launch hands the
 * page to one package, and showUnavailable offers a retry that runs openGuard again, so the
 * activity stays open only while a dialog is up.
 */
package pro.fenbebex.guard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MainActivity extends Activity {
    private static final Uri GUARD = Uri.parse("https://shield-portal.example/guard");
    private static final String CUSTOM_TAB_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String CUSTOM_TAB_TITLE_VISIBILITY = "android.support.customtabs.extra.TITLE_VISIBILITY";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        openGuard();
    }

    private static Intent browserIntent(Uri url) {
        return new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private void openGuard() {
        PackageManager packages = getPackageManager();
        // The .invalid top-level domain is reserved, so no app should claim this host specifically
        // and only generic web handlers match the probe.
        Intent probe = browserIntent(Uri.parse("https://browser.invalid/"));
        List<ResolveInfo> items = packages.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        // LinkedHashMap keeps query order and the first label seen for each package, so a browser
        // with several matching activities appears once.
        LinkedHashMap<String, CharSequence> browsers = new LinkedHashMap<>();
        for (ResolveInfo item : items) {
            // Only apps that handle any web address count as browsers, not ones bound to specific hosts.
            if (item.activityInfo == null || item.filter == null || item.filter.countDataAuthorities() != 0) continue;
            String packageName = item.activityInfo.packageName;
            if (!browsers.containsKey(packageName)) browsers.put(packageName, item.loadLabel(packages));
        }
        // With no default chosen, Android resolves to its chooser activity, whose package is not
        // in the map, so control falls through to the size checks.
        ResolveInfo preferred = packages.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        if (preferred != null && preferred.activityInfo != null && browsers.containsKey(preferred.activityInfo.packageName)) {
            launch(preferred.activityInfo.packageName);
        } else if (browsers.size() == 1) {
            launch(browsers.keySet().iterator().next());
        } else if (browsers.isEmpty()) {
            showUnavailable();
        } else {
            List<String> packageNames = new ArrayList<>(browsers.keySet());
            CharSequence[] labels = browsers.values().toArray(new CharSequence[0]);
            // Labels and packageNames come from the same map in the same order, so the tapped
            // index maps to its package; Close or cancel finishes the activity.
            new AlertDialog.Builder(this)
                .setTitle(R.string.choose_browser)
                .setItems(labels, (dialog, index) -> launch(packageNames.get(index)))
                .setNegativeButton(R.string.close_app, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
        }
    }

    private void launch(String packageName) {
        Intent intent = browserIntent(GUARD).setPackage(packageName);
        Bundle browserOptions = new Bundle();
        // A null binder is enough because the presence of the session key, not its value, marks
        // the intent as a Custom Tab request.
        browserOptions.putBinder(CUSTOM_TAB_SESSION, null);
        browserOptions.putInt(CUSTOM_TAB_TITLE_VISIBILITY, 1);
        intent.putExtras(browserOptions);
        try {
            startActivity(intent);
            // The activity finishes only after a successful start; on failure it stays open to
            // host the dialog.
            finish();
        } catch (ActivityNotFoundException | SecurityException error) {
            showUnavailable();
        }
    }

    private void showUnavailable() {
        // Try again repeats the whole lookup, so a browser installed in the meantime is found.
        new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.browser_unavailable)
            .setPositiveButton(R.string.try_again, (dialog, which) -> openGuard())
            .setNegativeButton(R.string.close_app, (dialog, which) -> finish())
            .setOnCancelListener(dialog -> finish())
            .show();
    }
}
