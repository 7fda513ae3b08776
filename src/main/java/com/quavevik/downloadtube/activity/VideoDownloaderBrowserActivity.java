/*
 * Takes a video link handed to the app by another app, lets the user pick a file name, and
 * downloads the video into a folder taken from the preferences. onCreate reads the link, derives
 * the folder and file name through gestisciFolder and gestisciNomeFile, and wires the start
 * button. The button leads to an overwrite prompt or a disclaimer, and both end in startDownload.
 * startDownload hands the link to the system DownloadManager and, if that throws, streams it with
 * DownloadFileAsync, which reports progress in a custom notification. The fields folderString,
 * nomeFile, dataS, progresso and newoutput are shared state between these steps, and must be set
 * before a download begins.
 */
package com.quavevik.downloadtube.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevik.downloadtube.R;
import com.quavevik.downloadtube.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class VideoDownloaderBrowserActivity extends AppCompatActivity {

    /**
     * The link as a Uri, present when the activity is opened with a data URI rather than shared
     * text.
     */
    private Uri data= null;
    private Button startBtn;
    private EditText editFileName;
    private TextView textSaveFolder;
    private TextView terms;
    /**
     * The link as text; every later step derives names and the download source from it, so it must
     * be non-null before gestisciFolder runs.
     */
    private String dataS;
    private SharedPreferences settings;
    private InterstitialAd mInterstitialAd;
    Long downloadID;

    /**
     * Compared against the app's own package name to decide whether ads and the start countdown
     * are used.
     */
    private static String PACKAGE_NAME;

    @Override
    protected void onResume() {
        super.onResume();
        PACKAGE_NAME = getPackageName();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        gestisciFolder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_download);
        // Request code 1 is the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        PACKAGE_NAME = getPackageName();

        // Ads load only when the running package is the app's own one; otherwise mInterstitialAd
        // stays null.
        if(PACKAGE_NAME.equals("com.quavevik.downloadtube")){
            //ADMOB
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
            AdView mAdView = findViewById(R.id.adViewDownload);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        Intent intent = getIntent();
        data = intent.getData();
        textSaveFolder = findViewById(R.id.textSaveFolder);
        editFileName = findViewById(R.id.editFileName);
        startBtn = findViewById(R.id.startBtn);

        // A link arrives either as the intent's data URI or as shared text in EXTRA_TEXT.
        if (data != null) {
            dataS = data.toString();
        }else{
            try{
                dataS = intent.getStringExtra(Intent.EXTRA_TEXT);
            }catch(NullPointerException e){
                Log.w("Error", "nullPointerException");
                alertboxGeneric("Error!", getString(R.string.noVideoLink),true);
                dataS = null;
            }
        }

        // A blank link, either "" or a single space, shows an error dialog that finishes the
        // activity on close. If no link arrived at all, dataS is null, equals throws, and the
        // process is ended here.
        try {
            if(dataS.equals("") || dataS.equals(" ")){
                alertboxGeneric("Error!", getString(R.string.noVideoLink),true);
                dataS = null;
            }
        } catch (NullPointerException e) {
            System.exit(0);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before any disclaimer dialog, because it assigns the editor field that
        // alertboxDisclaimerDownload writes to.
        controllaVisita();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        configureNotificationBar();

        // Sets folderString and nomeFile, which the next two lines show to the user.
        gestisciFolder();
        textSaveFolder.setText(folderString);
        editFileName.setText(nomeFile);
        startBtn.setEnabled(true);
        editFileName.setEnabled(true);


        startBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A name the user changed goes through the same extension, length and character
                // rules as the derived one.
                if(!nomeFile.equals(editFileName.getText().toString())){
                    nomeFile = editFileName.getText().toString();
                    gestisciNomeFile();
                }
                File checkFile =  new File(folderString + "/" + nomeFile);

                Log.i("CheckFile", folderString + "/" + nomeFile);
                // An existing file at the target path needs an explicit overwrite confirmation;
                // otherwise the flow goes on to the disclaimer or countdown.
                if(checkFile.exists()) {
                    confermaAlert();
                }else{
                   showDisclaimer();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, the storage request from onCreate, is handled. A grant needs no action, and
        // a denial only shows a toast.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    
                } else {
                    // permission denied
                    Toast.makeText(this,
                            "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;

        }
    }

    
    
    
    /*
    * CONFERMA RIMPIAZZO
    */
    protected void confermaAlert() {
        // Confirmation shown when the target file already exists. Yes disables the start button
        // and starts the download over the old file. No only closes the dialog, so the user can
        // change the name and press start again.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.exist));
        alertDialog.setMessage(getString(R.string.sure));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBtn.setEnabled(false);
                alertDialog.cancel();
                startDownload();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener()   {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.show();
    }

    /**
     * The download disclaimer shows until the user ticks the reminder box, because the preference
     * defaults to true. After that, the app's own package gets a four-second countdown, with the
     * button showing whole seconds left, truncated. Any other package starts the download at once.
     */
    protected void showDisclaimer(){
        if(settings.getBoolean("disclaimerDownload",true))
            alertboxDisclaimerDownload(this,editor);
        else{
        if(PACKAGE_NAME.equals("com.quavevik.downloadtube")) {
            CountDownTimer cdt = new CountDownTimer(4000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    startBtn.setText("Download will start in: " + (millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    startDownload();
                }
            };
            // Disabled so the countdown cannot be started twice.
            startBtn.setEnabled(false);
            cdt.start();
        }else{
                startDownload();
            }

        }
    }

    /**
     * Non-cancellable disclaimer dialog. Accept stores the opt-out when the box is ticked, then
     * starts the download; cancel only closes the dialog. The editor passed in is the one created
     * in controllaVisita.
     */
    private void alertboxDisclaimerDownload(final Context context, final SharedPreferences.Editor editor) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclaimer);
        dialog.setCancelable(false);
        final CheckBox checkRemind = dialog.findViewById(R.id.checkRemind);

        Button cancelBtn = dialog.findViewById(R.id.Button02);
        Button acceptBtn = dialog.findViewById(R.id.Button01);
        acceptBtn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                if(checkRemind.isChecked()){
                    editor.putBoolean("disclaimerDownload", false);
                    editor.commit();
                }
                startDownload();
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /*
    * CONFIGURAZIONE NOTIFICA
    */
    private NotificationManager notificationManager;
    /**
     * Single notification built once in configureNotificationBar and updated in place by the
     * background download.
     */
    private Notification notification;
    /**
     * Size of the streamed file in whole megabytes, used only in the notification text.
     */
    private int pesoVideo;
    /**
     * Highest percentage shown so far, reset to 0 by startDownload; notification updates are
     * skipped unless the percentage rises above it.
     */
    private int progresso;
    private int notificationN;
    /**
     * Full destination path, written by startDownload and the background task and shown in the
     * success toast.
     */
    private String newoutput = "";
    /**
     * Builds the progress notification with a custom layout. Tapping it opens MainActivity, and it
     * clears itself once tapped. Its text and 10-of-100 bar are initial values that
     * onProgressUpdate replaces. Nothing is posted until the first progress update.
     */
    private void configureNotificationBar() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        notification = new Notification(R.mipmap.ic_launcher, getString(R.string.notificationTitle),
                System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentView = new RemoteViews(getPackageName(), R.layout.download_progress);//download_progress is xml file of you progress bar layout
        notification.contentIntent = contentIntent;
        notification.contentView.setImageViewResource(R.id.status_icon, R.mipmap.ic_launcher);
        notification.contentView.setTextViewText(R.id.status_text, "simulation in progress");
        //status_icon is the image names used in xml file
        notification.contentView.setProgressBar(R.id.status_progress, 100, 10, false);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private String nomeFile="";
    private String folderString;
    private String fileExtension;
    /**
     * File count of the download folder, used to build a fallback name for overlong file names.
     */
    private int nFiles;
    private SharedPreferences.Editor editor;

    private void gestisciFolder(){
        // The default folder is an Xvideo directory at the root of external storage.
        folderString=settings.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath()+"/Xvideo");
        //lista numero file
        nFiles = 0;
        File folderPath = null;
        // listFiles returns null when the path is not a readable directory, so reading length
        // throws. The code then tries the path without a trailing slash, then with doubled slashes
        // collapsed; that last change also stays in folderString. If every attempt fails, the
        // count is 0.
        try {
            folderPath = new File(folderString+"/");
            nFiles = folderPath.listFiles().length;
        } catch (NullPointerException e) {
            try {
                folderPath = new File(folderString);
                nFiles = folderPath.listFiles().length;
            } catch (NullPointerException e1) {
                try {
                    folderString = folderString.replace("//", "/");
                    folderPath = new File(folderString+"/");
                    nFiles = folderPath.listFiles().length;
                } catch (NullPointerException e2) {
                    nFiles = 0;
                }
            }
        }
        Log.i("nFiles",""+nFiles);
        try {
            nomeFile = dataS.substring(dataS.lastIndexOf("/"), dataS.length());

        }catch (StringIndexOutOfBoundsException | NullPointerException e){
            alertboxGeneric("Error!",getString(R.string.noVideoLink),true);
        }
        fileExtension = Utils.getFileExtension(dataS);
        gestisciNomeFile();
    }

    /**
     * The extension is appended unless already contained. A name over 40 characters is replaced by
     * a numbered one: with 7 files in the folder it becomes "File_7" plus the extension. The name
     * is then normalised by Utils, and every slash is removed so that the name cannot point into a
     * subfolder.
     */
    private void gestisciNomeFile() {

        if(!nomeFile.contains(fileExtension)) {
            nomeFile += fileExtension;
            Log.i("notContainsExt",nomeFile);
        }
        if(nomeFile.length()>40) {
            Log.w("gestisciNomeFile","nomeFile "+nomeFile);
            nomeFile = "File_" + nFiles + fileExtension;

        }
        nomeFile = Utils.normalizzaStringaPerDownload(nomeFile);
        nomeFile = nomeFile.replace("/","");
    }

    /**
     * Shows the general disclaimer while its preference is still true, and increments the stored
     * count of times this screen was opened. For example, a stored 4 becomes 5.
     */
    private void controllaVisita() {
        editor = settings.edit();
        if(settings.getBoolean("disclaimerFull", true)) {
            Utils.alertboxDisclaimerFull(this, editor);
        }
        int visite = settings.getInt("numApertureDownloaderBrowser", 0);
        visite++;
        // Local editor separate from the field; the field stays for the disclaimer dialogs.
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("numApertureDownloaderBrowser",visite);
        editor.commit();
    }


    /**
     * Creates the folder and disables the button against a second press. It then queues the
     * download with DownloadManager and, on any exception while building or queuing the request,
     * falls back to streaming it with DownloadFileAsync. Either way it shows an interstitial if
     * available and closes the activity.
     */
    private void startDownload() {
        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        progresso = 0;
        new File(folderString).mkdirs();

        //dispongo il pulsante per non poter essere premuto 2 volte
        startBtn.setEnabled(false);

        Uri Download_Uri = Uri.parse(dataS);

        try {
            newoutput = folderString + "/" + nomeFile;
            Log.i("Output",newoutput);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setDestinationUri(Uri.parse("file://" + newoutput));
            request.setMimeType(Utils.getMimeType("file://" + newoutput));
            dm.enqueue(request);
        }catch (Exception e){
            e.printStackTrace();
            Log.i("getExternalPath", Environment.getExternalStorageDirectory().getAbsolutePath());
            DownloadFileAsync downloadTask = new DownloadFileAsync();
            downloadTask.execute(dataS);
        }

        if(PACKAGE_NAME.equals("com.quavevik.downloadtube")){
            showInterstitial();
        }

        finish();
        Toast.makeText(this, "Download started", Toast.LENGTH_LONG).show();

    }


    /**
     * Streams the link to newoutput on a background thread and shows progress in the shared
     * notification. doInBackground returns null on success or the exception text on failure, and
     * onPostExecute picks the toast from that value.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Gives each run its own notification id, a multiple of 10 from 0 to 9990.
            notificationN = new Random().nextInt(1000)*10;

        }
        @Override
        protected String doInBackground(String... aurl) {
            int count;
            try {
                URL url = new URL(aurl[0]);
                // Only network links are streamed, so that no local file is copied into the folder.
                if (!url.getProtocol().matches("https?|ftp")) throw new MalformedURLException(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                long lengthOfFile = conexion.getContentLength();
                // Integer division truncates: 5,500,000 bytes gives 5. An unknown length of -1
                // gives 0.
                pesoVideo = conexion.getContentLength()/(1024*1024);
                Log.d("ANDRO_ASYNC", "Lenght of file: " + pesoVideo);
                newoutput = folderString + "/" + nomeFile;
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(newoutput)) {
                    byte data[] = new byte[1024];
                    long total = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // percentage is only known when the server reports the length
                        if (lengthOfFile > 0) {
                            // For example, 512 KB received of 2048 KB gives (524288*100)/2097152 =
                            // 25.
                            publishProgress(""+(int)((total*100)/lengthOfFile));
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
            return null;

        }
        /**
         * Posts only when the percentage rises, so repeated values from small reads do not
         * re-notify.
         */
        protected void onProgressUpdate(String... progress) {
            if(Integer.parseInt(progress[0])>progresso){
                Log.d("ANDRO_ASYNC",progress[0]);
                progresso = Integer.parseInt(progress[0]);
                notification.contentView.setTextViewText(R.id.status_text, getText(R.string.downloading)+" "+nomeFile+".mp4 - "+pesoVideo+" Mb - "+progress[0]+" %");
                notification.contentView.setProgressBar(R.id.status_progress, 100, progresso, false);
                notificationManager.notify(notificationN,notification);
            }
        }
        @Override
        protected void onPostExecute(String error) {
            try {
                // Clears the progress notification whether the run ended well or not.
                notificationManager.cancelAll();
                // A failure is rethrown so that it reaches the same toast as any other error in
                // this block.
                if (error != null) throw new Exception(error);
                Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadOk)+" "+newoutput, Toast.LENGTH_LONG).show();
            }catch (Exception e){
                Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadProblem), Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Non-cancellable message dialog; when exit is true, closing it also finishes the activity.
     */
    protected void alertboxGeneric(String title, String mymessage, final boolean exit)
    {
        new AlertDialog.Builder(this)
                .setMessage(mymessage)
                .setTitle(title)
                .setCancelable(false)
                .setNeutralButton(getString(R.string.alertClose),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                if(exit) finish();
                            }
                        })
                .show();
    }
    /*
    Interstitial
    * */
        private InterstitialAd newInterstitialAd() {
            // After the user closes an ad, a fresh one is created and loaded, so a loaded ad is
            // usually ready for the next download.
            InterstitialAd interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_download_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdClosed() {
                    reloadInterstitial();
                }
            });

            return interstitialAd;
        }

        /**
         * If no ad is loaded yet, nothing is shown and a new load is started for later.
         */
        private void showInterstitial() {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                reloadInterstitial();
            }
        }

        private void loadInterstitial() {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }

        /**
         * Replaces mInterstitialAd with a new instance rather than reloading the old one.
         */
        private void reloadInterstitial() {
            // Reload the ad to have it ready for the next time.
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }


    public void onBackPressed() {
        super.onBackPressed();
    }
}
