/*
 * Drives MainActivity through Robolectric and checks what a user sees: the splash handing over to
 * home, navigation between the fragments held in container R.id.ugaleckcf, the zip install with
 * its progress count, and the store links. Each test starts from a freshly set-up activity made in
 * launch(). Time advances only through idle(), which moves the paused main looper forward in
 * virtual time, so delayed posts such as the splash timer fire only when a test asks. The last
 * test calls the static ugaleckuz directly against a temporary folder.
 */
package pe.selnonor.scarygranny2018horrorsurvivalgamemcpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * TemporaryFolder is created before each test and deleted after it, giving the unzip test its
     * own place to write.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept so a test can drive the lifecycle of this same activity, as the install test does by
     * pausing and stopping it mid-count.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // but no delayed work it posted has run yet.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle(long millis) {
        // idleFor advances the looper's clock and runs every task due by then; idle(0) only runs
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Fragment shown() {
        // Reads whichever fragment occupies the container now, so assertions see the latest
        // committed transaction.
        return activity.getSupportFragmentManager().findFragmentById(R.id.ugaleckcf);
    }

    /** Clicks the view and runs the looper past the click animation. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    private String paragraphs() {
        // Joins the paragraphs with a blank line between them, which is the text the screens are
        // expected to show; with one paragraph the result is that paragraph unchanged.
        return String.join("\n\n", activity.getResources().getStringArray(R.array.ugaleckad));
    }

    @Test
    public void startAsksForStorageShowsTheSplashThenHome() {
        // The request is made during setup because the test application has not granted the
        // permission; the last block of this test checks the granted case.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shown() instanceof MainActivity.fr_splash);
        // 3000 ms of virtual time lets the splash timer fire, and home is expected to have
        // replaced the splash by then.
        idle(3000);
        assertTrue(shown() instanceof MainActivity.ugaleckh);
        LinearLayout content = activity.findViewById(R.id.alugaleck);
        assertTrue(content.getChildAt(0) instanceof ImageView);
        assertEquals(paragraphs(), ((TextView) content.getChildAt(1)).getText().toString());
        // The consent answer makes the banner's request non-personalized.
        assertEquals("1", activity.adRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // Leaving or rotating during the splash still ends on home, without a crash.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        // This activity is stopped before its timer fires; the later idle must still swap in home
        // on it.
        left.pause().stop();
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() tears down and rebuilds the activity while its splash timer is still pending;
        // both controllers share one main looper, so the single idle below covers them.
        rotated.recreate();
        idle(3000);
        for (ActivityController<MainActivity> each : Arrays.asList(left, rotated)) {
            assertTrue(each.get().getSupportFragmentManager().findFragmentById(R.id.ugaleckcf) instanceof MainActivity.ugaleckh);
        }

        // Granted on the shared application, so an activity built afterwards already holds the
        // permission and asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void navigationShowsEachScreenAndKeepsAnInterstitialLoaded() {
        // Waits out the splash so the clicks reach the home screen's buttons.
        idle(3000);
        click(R.id.ugaleckbgi);
        assertTrue(shown() instanceof MainActivity.fugalecki);
        LinearLayout content = activity.findViewById(R.id.ugaleckod);
        // The paragraphs are expected as the last child of that layout, whatever views come before
        // them.
        assertEquals(paragraphs(), ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());

        click(R.id.ugaleckhti);
        assertTrue(shown() instanceof MainActivity.ugaleckfhi);
        ListView list = activity.findViewById(R.id.ugaleckmlv);
        String[] steps = activity.getResources().getStringArray(R.array.ugaleckhti);
        // A matching count and last item show that the adapter holds the whole step array rather
        // than a shortened one.
        assertEquals(steps.length, list.getAdapter().getCount());
        assertEquals(steps[steps.length - 1], list.getAdapter().getItem(steps.length - 1));

        click(R.id.ugaleckbgh);
        assertTrue(shown() instanceof MainActivity.ugaleckh);
        // Each navigation showed the interstitial; closing it loads the next one.
        assertTrue(activity.interstitialAd.isLoaded());
    }

    @Test
    public void installUnzipsTheAssetIntoDownloadsAndShowsDone() throws Exception {
        idle(3000);
        click(R.id.ugaleckbgi);
        // The install target is a folder named by R.string.ugaleckpf inside the external Downloads
        // directory.
        File folder = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS + "/" + activity.getString(R.string.ugaleckpf));
        TextView progress = activity.findViewById(R.id.ugaleckpt);
        // A file in the folder's place: nothing can be installed, so no count and no done screen.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        // With the path blocked, the screen is expected to stay as it is and the progress view to
        // stay hidden.
        click(R.id.ugaleckri);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(shown() instanceof MainActivity.fugalecki);
        // Removing the blocking file lets the second attempt go through.
        assertTrue(folder.delete());

        click(R.id.ugaleckri);
        // Once started, the install hides the content layout and shows the progress text in its
        // place.
        assertEquals(View.GONE, activity.findViewById(R.id.ugaleckod).getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The user leaves during the count; the done screen still comes.
        controller.pause().stop();
        // The loop lets real time pass for work that runs outside the looper: each round sleeps
        // 100 ms and then runs whatever has been posted, and it gives up after 300 rounds, about
        // 30 seconds.
        for (int wait = 0; wait < 300 && !(shown() instanceof MainActivity.ugaleckfic); wait++) {
            Thread.sleep(100);
            idle(0);
        }
        assertTrue(shown() instanceof MainActivity.ugaleckfic);
        // The count is expected to end at 100, printed after the R.string.ugaleckir label and a
        // space.
        assertEquals(activity.getString(R.string.ugaleckir) + " 100", progress.getText().toString());

        File installed = new File(folder, activity.getString(R.string.app_name));
        assertEquals("level 1\n", new String(Files.readAllBytes(new File(installed, "data/level.txt").toPath())));
        assertTrue(new File(installed, "info.txt").isFile());
        // No file named by R.string.ugaleckzn may remain in the folder after extraction.
        assertFalse(new File(folder, activity.getString(R.string.ugaleckzn)).exists());
    }

    @Test
    public void rateAndMoreAppsOpenTheStoreElseItsWebPage() {
        idle(3000);
        String id = activity.getPackageName();
        String developer = activity.getString(R.string.ugaleckse);
        click(R.id.ugaleckru);
        // Activity checks are off by default, so Robolectric records the market: intent as started
        // even though no app handles it.
        assertEquals("market://details?id=" + id, shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.ugaleckma);
        assertEquals("market://search?q=pub:" + developer, shadowOf(activity).getNextStartedActivity().getDataString());

        // No app takes market: now, only a browser takes https:.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The added browser takes only VIEW intents with DEFAULT and the https scheme, so each
        // button is expected to fall back from market: to the Play web address.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("browser", "browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        click(R.id.ugaleckru);
        assertEquals("https://play.google.com/store/apps/details?id=" + id,
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.ugaleckma);
        assertEquals("https://play.google.com/store/apps/developer?id=" + developer,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unzipRefusesAnEntryThatResolvesOutsideTheFolder() throws Exception {
        File folder = new File(temp.getRoot(), "out");
        // The top folder is dropped, so "top/../x" resolves to out/../x, and "top/../outside/x"
        // to a sibling whose name starts with the folder's.
        for (String entry : new String[] {"top/../x", "top/../outside/x"}) {
            File zip = temp.newFile();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry(entry));
                out.write('x');
            }
            // For each entry, ugaleckuz is expected to return false instead of writing outside the
            // folder.
            assertFalse(entry, MainActivity.ugaleckuz(zip.getPath(), folder.getPath()));
            // substring(4) drops "top/", giving the path the entry would have been written to:
            // "../x" or "../outside/x" relative to the folder.
            assertFalse(entry, new File(folder, entry.substring(4)).exists());
        }
    }
}
