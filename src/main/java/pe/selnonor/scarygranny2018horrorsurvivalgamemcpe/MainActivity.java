/*
 * Shows a content pack screen flow with ads, and installs a pack bundled as a zip asset into
 * external Downloads storage. onCreate asks for storage-write permission, shows the splash
 * fragment, loads a banner and an interstitial, and rebuilds the ad request once consent info
 * arrives. ugaleckoc handles button taps: after a press animation it either swaps the fragment in
 * the ugaleckcf container, opens a store page, or starts async_progressbar. That task calls
 * ugaleckuas first, which copies the asset with ugaleckcf and extracts it with ugaleckuz, then
 * counts a progress bar and ends on the ugaleckfic screen. The fragments share the static view
 * fields below.
 */
package pe.selnonor.scarygranny2018horrorsurvivalgamemcpe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Each fragment's onCreateView overwrites these static fields, so they point at the views of
     * whichever screen was built last; the install task keeps its own contentLayout field rather
     * than using the static one.
     */
    static TextView descriptionView;
    static LinearLayout contentLayout;
    static StringBuilder descriptionBuilder;
    static ImageView imageView;
    static String[] textItems;
    static View rootView;
    static ListView listView;
    /**
     * Set in ugaleckoc before the press animation and committed when it ends; taps on ids outside
     * the three navigation buttons leave it at its previous value.
     */
    Fragment currentFragment = null;
    String publisherId, developerName, interstitialAdUnitId;
    ConsentInformation consentInformation;
    InterstitialAd interstitialAd;
    /**
     * Starts as a plain request and is replaced once consent info is updated; the interstitial
     * listener reloads with whatever this holds at that moment.
     */
    AdRequest adRequest;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        developerName = getResources().getString(R.string.ugaleckse);
        // Permission is requested before any screen appears because ugaleckuas later writes under
        // external Downloads.
        ugaleckpc();
        // The splash goes in first and replaces itself with the home fragment after three seconds.
        getSupportFragmentManager().beginTransaction().replace(R.id.ugaleckcf, new fr_splash()).commit();


        adView = findViewById(R.id.ugaleckav);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAdUnitId = getResources().getString(R.string.ugaleckint);
        interstitialAd = new InterstitialAd(MainActivity.this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading after a failed load or a close keeps a fresh interstitial ready for the next
        // isLoaded check, with the banner's current request.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                interstitialAd.loadAd(adRequest);
            }
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(adRequest);
            }
            @Override
            public void onAdLoaded() {

            }
            @Override
            public void onAdLeftApplication() {

            }
            @Override
            public void onAdOpened() {

            }
        });

        publisherId = getResources().getString(R.string.ugaleckpid);
        consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {publisherId};
        // The consent lookup runs in the background while the ads above already load with the
        // plain request.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // Whatever status is reported, the request is rebuilt with npa=1, the AdMob extra
                // for non-personalized ads, and both ads reload with it; if the update fails, the
                // plain request stays in use.
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                adView.loadAd(adRequest);
                interstitialAd.loadAd(adRequest);

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

            }
        });

    }

    public void ugaleckpc() {
        final int requestCode = 1;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grant = ActivityCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            requestPermission(requestCode, permission);
        }
    }

    private void requestPermission(final int requestCode, final String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }
    }

    /**
     * Click handler: it plays the ugaleck animation on the tapped view and defers the action to
     * onAnimationEnd, so the press effect finishes before the screen changes or another app opens.
     */
    public void ugaleckoc(final View view) {

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.ugaleck);
        view.startAnimation(animation);

        // Only the three navigation ids choose a fragment here; the install, rate and more-apps
        // ids are handled by the second switch once the animation ends.
        switch (view.getId()){
            case R.id.ugaleckbgh:
                currentFragment = new ugaleckh();
                break;
            case R.id.ugaleckbgi:
                currentFragment = new fugalecki();
                break;
            case R.id.ugaleckhti:
                currentFragment = new ugaleckfhi();
                break;
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {

            }
            @Override
            public void onAnimationEnd(final Animation animation) {

                switch (view.getId()){
                    // The upper count of 100 matches the loop bound in doInBackground, giving
                    // progress values 1 to 100.
                    case R.id.ugaleckri:
                        async_progressbar mload = new async_progressbar();
                        mload.execute(100);
                        break;
                    case R.id.ugaleckru:
                        // The store-app URI is tried first; if no app handles it,
                        // ActivityNotFoundException falls through to the same page on the web.
                        try {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                        }catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                        break;
                    case R.id.ugaleckma:
                        try {
                            // developerName comes from the ugaleckse string resource and is used
                            // as the publisher search term.
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:"+developerName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id="+developerName)));
                        }
                        break;
                    // Navigation taps land here: the interstitial shows only if one is loaded, and
                    // the fragment is replaced either way, so the ad opens over the new screen.
                    default:
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                        getSupportFragmentManager().beginTransaction().replace(R.id.ugaleckcf, currentFragment).commit();
                        break;
                }

            }
            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });

    }

    /**
     * Installs on the UI thread in onPreExecute, then only simulates progress in the background;
     * the result string is always null and unused.
     */
    class async_progressbar extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Counts from 1 up to params[0] inclusive, sleeping 150 ms before each publish; with
            // 100 that is 100 updates over about 15 seconds. An interrupt skips only that tick's
            // publish, and the counter still advances.
            while (counter <= params[0]) {
                try {
                    Thread.sleep(150);
                    publishProgress(counter);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                counter ++;
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            // commitAllowingStateLoss is used because the count can end after the activity has
            // saved its state, when a plain commit would throw.
            getSupportFragmentManager().beginTransaction().replace(R.id.ugaleckcf, new ugaleckfic()).commitAllowingStateLoss();
        }
        @Override
        protected void onPreExecute() {
            // Nothing was installed: the cancelled task neither counts nor shows the done screen.
            if (!ugaleckuas()) {
                cancel(false);
                return;
            }
            // Fragment.toString() starts with the class name
            if (fragment.toString().contains("fugalecki")){
                // Swaps the description text for the progress bar and label for the length of the
                // count.
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            }
        }
        @SuppressLint("SetTextI18n")
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress is drawn only when the info screen was showing at tap time; on other
            // screens the updates are dropped.
            if (fragment.toString().contains("fugalecki")) {
                // The label is the ugaleckir string followed by the count, for example "<label>
                // 42" with the bar at 42.
                progressText.setText(getResources().getString(R.string.ugaleckir) + " " + values[0]);
                progressBar.setProgress(values[0]);
            }
        }
        /**
         * These initializers run when the task is constructed in the click handler on the UI
         * thread. They capture the fragment on screen at that moment and the views the activity
         * finds then.
         */
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.ugaleckcf);
        Integer counter = 1 ;
        ProgressBar progressBar = findViewById(R.id.ugaleckpb);
        TextView progressText  = findViewById(R.id.ugaleckpt);
        LinearLayout contentLayout = findViewById(R.id.ugaleckod);
    }

    public static class fr_splash extends Fragment {
        @SuppressLint("InflateParams")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fugalecks, container, false);

            // The Handler is created on the main thread, so the delayed swap also runs there.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A splash that was closed or rotated away has no activity left to swap.
                    if (getActivity() != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.ugaleckcf, new ugaleckh()).commitAllowingStateLoss();
                    }
                }
            }, 3000);

            return rootView;

        }
    }

    public static class ugaleckh extends Fragment {
        @SuppressLint({"InflateParams", "ResourceType"})
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.ugaleck, container, false);
            contentLayout = rootView.findViewById(R.id.alugaleck);

            // FIT_XY stretches the header image to the full row width regardless of its aspect
            // ratio.
            imageView = new ImageView(getContext());
            ViewGroup.LayoutParams layoutParamsForImage = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(layoutParamsForImage);
            imageView.setImageResource(R.drawable.ugaleckh);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            contentLayout.addView(imageView);

            descriptionView = new TextView(getContext());
            textItems = getResources().getStringArray(R.array.ugaleckad);
            // Items are joined with blank lines and trim drops the trailing pair; for example,
            // {"A","B"} becomes "A\n\nB\n\n" and then "A\n\nB".
            descriptionBuilder = new StringBuilder();
            for (String text : textItems) {
                descriptionBuilder.append(text);
                descriptionBuilder.append("\n\n");
            }
            descriptionView.setText(descriptionBuilder.toString().trim());
            descriptionView.setBackgroundColor(getResources().getColor(R.color.ugaleckmb));
            descriptionView.setPadding(10,10,10,10);
            contentLayout.addView(descriptionView);

            return rootView;

        }
    }

    public static class fugalecki extends Fragment {
        @SuppressLint("InflateParams")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fugalecki, container, false);
            // ugaleckod is the same id the install task hides while counting, so this text gives
            // way to the progress views.
            contentLayout = rootView.findViewById(R.id.ugaleckod);

            descriptionView = new TextView(getContext());
            textItems = getResources().getStringArray(R.array.ugaleckad);
            descriptionBuilder = new StringBuilder();
            for (String text : textItems) {
                descriptionBuilder.append(text);
                descriptionBuilder.append("\n\n");
            }
            descriptionView.setText(descriptionBuilder.toString().trim());
            descriptionView.setBackgroundColor(getResources().getColor(R.color.ugaleckmb));
            descriptionView.setPadding(10,10,10,10);
            contentLayout.addView(descriptionView);

            return rootView;
        }
    }

    public static class ugaleckfhi extends Fragment {

        @SuppressLint("InflateParams")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fugaleckht, container, false);
            listView = rootView.findViewById(R.id.ugaleckmlv);
            textItems = getResources().getStringArray(R.array.ugaleckhti);
            // Each string in the ugaleckhti array becomes one row, shown in the ugaleckin text
            // view of the iugaleckt row layout.
            listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.iugaleckt, R.id.ugaleckin, textItems));

            return rootView;

        }
    }

    public static class ugaleckfic extends Fragment {

        @SuppressLint("inflateParams")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // A static layout with no data is shown after the install count finishes.
            rootView = inflater.inflate(R.layout.fugaleckic, container, false);

            return rootView;
        }
    }

    /**
     * Extracts every entry of zipFile under location and returns true only if all entries were
     * written. Any IOException, including a rejected path, returns false, and files already
     * extracted stay on disk.
     */
    public static Boolean ugaleckuz(String zipFile, String location) {
        int size;
        int BUFFER_SIZE = 8196;
        try {
            String canonicalLocation = new File(location).getCanonicalPath();
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = ze.getName();
                    // drop the top-level folder from the entry path
                    path = path.substring(path.indexOf("/") + 1);
                    File unzipFile = new File(location, path);
                    String canonicalTarget = unzipFile.getCanonicalPath();
                    // Compares canonical paths, so a name such as "pack/../../x" that resolves
                    // outside location aborts the whole extraction.
                    if (!canonicalTarget.equals(canonicalLocation)
                            && !canonicalTarget.startsWith(canonicalLocation + File.separator)) {
                        throw new IOException("Entry is outside of the target directory: " + ze.getName());
                    }
                    File targetDirectory;
                    if (ze.isDirectory()) {
                        targetDirectory = unzipFile;
                    } else {
                        targetDirectory = unzipFile.getParentFile();
                    }
                    // The parent is created for file entries too, since an archive may list a file
                    // before its folder, or not list the folder at all.
                    if (!targetDirectory.isDirectory()) {
                        if (!targetDirectory.mkdirs()) {
                            throw new FileNotFoundException("Invalid path: " + targetDirectory.getAbsolutePath());
                        }
                    }
                    if (!ze.isDirectory()) {
                        FileOutputStream fileout = new FileOutputStream(unzipFile);
                        try {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            // zin.read returns -1 at the end of the current entry, so each output
                            // file receives only its own entry's bytes.
                            while ((size = zin.read(buffer)) != -1) {
                                fileout.write(buffer, 0, size);
                            }
                        } finally {
                            fileout.close();
                        }
                    }
                }
            } finally {
                if (zin != null) {
                    try {
                        // Close failures are ignored so they cannot replace the method's result.
                        zin.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Copies the stream to path and closes both streams either way. Returns null on IOException.
     * Expects a non-null stream.
     */
    public static File ugaleckcf(InputStream input, String path) {
        try {
            File file = new File(path);
            try {
                OutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    // The loop stops when read returns -1 at end of stream, and also on a
                    // zero-length read.
                    while((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the zip asset named by ugaleckzn to Downloads/<ugaleckpf>/<ugaleckzn> and extracts it
     * into Downloads/<ugaleckpf>/<app_name>. The copied zip is deleted afterwards, and true is
     * returned only if both the copy and the extraction succeeded.
     */
    public boolean ugaleckuas() {
        String APP_DIR = getResources().getString(R.string.app_name);
        String ZN_DIR = getResources().getString(R.string.ugaleckpf);
        String ZN_FILE = getResources().getString(R.string.ugaleckzn);
        String ROOT_PATH = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
        File rootFile = new File(ROOT_PATH + "/" + ZN_DIR);
        File rFile = new File(rootFile + "/" + APP_DIR);
        File sFile = new File(rootFile + "/" + ZN_FILE);
        // The mkdirs result is not checked; ugaleckuz creates any missing entry folders itself.
        if (!rFile.exists()) {
            rFile.mkdirs();
        }
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream in = null;
        try {
            in = assetManager.open(ZN_FILE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // && short-circuits, so extraction is skipped when the copy returns null.
        boolean installed = ugaleckcf(in, sFile.toString()) != null
                && ugaleckuz(sFile.toString(), rFile.toString());
        // Runs whatever the outcome, so a partial copy does not stay in Downloads; the delete
        // result is ignored.
        sFile.delete();
        return installed;
    }
}
