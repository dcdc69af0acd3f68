/*
 * Runs on its own thread to keep the app current. run() offers any package already downloaded for
 * install, posts device details to an update service and optionally refreshes a list of server
 * endpoints. When the reply says Ret=1, it downloads an archive, unpacks it and offers the package
 * inside. Version counters survive restarts in a 16-byte file on external storage that the
 * constructor reads and saveUpdateInfo rewrites in the same order. Progress and status reach the
 * caller's Handler as what=1 messages. Fields filled by requestUpdateInfo steer the later steps of
 * run(), so their order matters.
 */
package app.taxi;

import android.util.Base64;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.lifecycle.ByteCodec;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateChecker extends Thread {
    /**
     * Seeded by the constructor with a single default endpoint; nothing else shown changes it.
     */
    public ArrayList<IpAddress> servers = new ArrayList<IpAddress>();
    /**
     * Raw list of IpAddress entries, cleared and rebuilt by fetchServerIps on each successful JSON
     * parse.
     */
    public ArrayList ipServers = new ArrayList();
    /**
     * Set from the update reply; a positive value makes run() also call fetchServerIps.
     */
    public int timeSendChangeIp=0;
    public Context context = null;
    public Handler handler = null;
    public String appVersion = "";
    /**
     * Persisted counters. lastVer is sent to the service and advanced to lastVerUpdate after a
     * successful download. savedVerA and savedVerB are only read from the file and written back to
     * it unchanged.
     */
    public int lastVer = 0;
    public int savedVerA = 0;
    public int lastVerUpdate = 0;
    public int savedVerB = 0;
    public ByteCodec byteCodec = null;

    /**
     * Progress counter that sendProgress cycles from 0 through 7.
     */
    public int messageIndex = 0;

    /**
     * A retCode of 1 from the service tells run() to download updateUrl.
     */
    public  int retCode=0;
    public String updateUrl="";

    /**
     * Connect and read timeout in milliseconds for the HTTP calls.
     */
    public int timeoutMs = 3000;

    public UpdateChecker(Handler mHandler, Context context) {
        try {
            // If the package lookup fails, appVersion stays empty and is sent to the service that
            // way.
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        this.context = context;
        // URL-safe, unpadded Base64 flags for the codec that encodes KEY2 in requestUpdateInfo and
        // converts the stored integers.
        byteCodec = new ByteCodec(context, Base64.URL_SAFE | Base64.NO_PADDING);
        this.handler = mHandler;

        IpAddress server = new IpAddress();
        server.host = "u.dispatch.example";
        server.port = 20403;
        servers.add(server);

        File file = null;
        File path = null;
        File file2 = null;
        // Without mounted external storage, the counters keep their zero defaults.
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
        {
            file = android.os.Environment.getExternalStorageDirectory();
            path = new File(file, "/Solrato/iTaxi/Update/");
            if(!path.exists())
            {
                path.mkdirs();
            }
            file2 = new File(path, "update_info.bin");
            // The file holds four 4-byte integers in the order saveUpdateInfo writes them. A
            // missing file throws on open and is swallowed, leaving all four at zero.
            byte[] data = new byte[4];
            try
            {
                FileInputStream fis = new FileInputStream(file2);
                fis.read(data,0,4);
                lastVer = byteCodec.readInt(data,0);
                fis.read(data,0,4);
                savedVerA = byteCodec.readInt(data,0);
                fis.read(data,0,4);
                lastVerUpdate = byteCodec.readInt(data,0);
                fis.read(data,0,4);
                savedVerB = byteCodec.readInt(data,0);
                fis.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public Boolean installDownloadedApk()
    {
        // Returns true whenever external storage is mounted, whether or not an install was
        // started; it returns false only when storage is not mounted.
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
        {
            File file = android.os.Environment.getExternalStorageDirectory();
            File path = new File(file, "/Solrato/iTaxi/Update/");
            if(!path.exists())
            {
                path.mkdirs();
            }
            String filename= path.getPath() + "/iTaxi.apk";
            // getPackageArchiveInfo yields null when no readable package sits at this path, which
            // skips every branch below.
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filename, PackageManager.GET_SIGNATURES);
            // A package whose signatures don't match the installed app is deleted and never
            // offered.
            if(packageInfo!=null && !isSignedLikeInstalled(packageInfo))
            {
                File rejected = new File(path,"iTaxi.apk");
                rejected.delete();
                packageInfo = null;
            }
            if(packageInfo!=null)
            {
                String versionArchive = packageInfo.versionName;
                String versionInstalled="ErrorPackage";
                try {
                    versionInstalled = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;

                } catch (PackageManager.NameNotFoundException e) {
                }

                // Compared by versionName string, so any difference, newer or older, launches the
                // installer. An equal name means the update is already installed, so the file is
                // removed.
                if(!versionArchive.equals(versionInstalled))
                {
                    File file2 = new File(Environment.getExternalStorageDirectory(), "Solrato/iTaxi/Update/iTaxi.apk");

                    // From Android 7 on, a file URI can't be passed to another app. The package is
                    // therefore shared through the FileProvider authority with a read grant, while
                    // older versions use the plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkUri = FileProvider.getUriForFile(context, "solrato.iTaxi.provider", file2);
                        Intent intent2 = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent2.setData(apkUri);
                        intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            context.startActivity(intent2);
                        } catch (Exception ex) {
                            Log.e("iTaxi_Upd", "Start Activity ERR: " + ex.getMessage());
                        }
                    } else {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.fromFile(file2);
                        intent2.setDataAndType(data, "application/vnd.android.package-archive");
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent2);
                        } catch (Exception ex) {
                            Log.e("iTaxi_Upd", "StartActivity ERR2: " + ex.getMessage());
                        }
                    }
                }
                else  // same version already installed: delete file
                {
                    File file2 = new File(path,"iTaxi.apk");
                    file2.delete();
                }
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Requires the archive to share this app's package name, carry at least one signature, and
     * have a signature array equal element by element and in order to the installed one. Any
     * lookup failure counts as a mismatch.
     */
    private boolean isSignedLikeInstalled(PackageInfo archive)
    {
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return context.getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Posts device and version details to the update service and parses the reply into retCode,
     * updateUrl, lastVerUpdate and timeSendChangeIp. Returns false only on a URL, connection,
     * write or read failure. A non-200 status still returns true with an empty body, which leaves
     * those fields unchanged.
     */
    public final boolean requestUpdateInfo()
    {
        String postURL = AppConfig.serviceUrl(context, "http://update.dispatch.example/getinfo_n1/");
        StringBuffer response = new StringBuffer();
        URL url;
        try {
            url = new URL(postURL);
        } catch (MalformedURLException me) {
            return false;
        }
        try {
            HttpURLConnection httpPost = (HttpURLConnection)
                    url.openConnection();
            httpPost.setRequestMethod("POST");
            httpPost.setConnectTimeout(timeoutMs);
            httpPost.setReadTimeout(timeoutMs);
            httpPost.setDoOutput(true);
            httpPost.setDoInput(true);
            httpPost.setRequestProperty("http.protocol.content-charset", "UTF-8");
            httpPost.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setRequestProperty("Accept", "application/json");

            String deviceId = "unknown";
            // Needs an Activity as its context; any other Context throws ClassCastException here,
            // which the catch below turns into a failed request.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            int height = display.getHeight();  // deprecated
            // Form-encoded body in which each value is URL-encoded, so separators inside model
            // names or keys can't break the field list. KEY2 is the codec's encoding of
            // AppConfig.lastKey's bytes.
            String parameters = "IMEI=" + URLEncoder.encode(deviceId, "UTF-8")+"&DeviceModel="+
                    URLEncoder.encode(android.os.Build.MODEL, "UTF-8")+"&AndroidVersion="+
                    URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8")+"&DeviceId="+
                    URLEncoder.encode(android.provider.Settings.Secure.ANDROID_ID, "UTF-8")+"&VerInfo="+
                    URLEncoder.encode(appVersion, "UTF-8")+"&TypeProgram="+
                    URLEncoder.encode("2", "UTF-8")+"&LastVer="+
                    URLEncoder.encode(new Integer(lastVer).toString(), "UTF-8") +
                    "&KEY2=" + URLEncoder.encode(byteCodec.encode(AppConfig.lastKey.getBytes()), "UTF-8")+
                    "&Dwidth=" + URLEncoder.encode(new Integer(width).toString(), "UTF-8")+
                    "&Dheight="+ URLEncoder.encode(new Integer(height).toString(), "UTF-8")+
                    "&KEY3=" + URLEncoder.encode(AppConfig.lastValue, "UTF-8");

            // Content-Length counts bytes in the platform default charset, which on Android is
            // UTF-8 and so matches what the writer sends.
            httpPost.setRequestProperty("Content-Length", "" + Integer.toString(parameters.getBytes().length));

            OutputStream os = httpPost.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(parameters);
            writer.flush();
            writer.close();
            os.close();

            // getResponseCode completes the request and waits for the status line.
            int responseCode=httpPost.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;
                try {

                    reader = new BufferedReader(new InputStreamReader(httpPost.getInputStream()));
                    String line;
                    while((line = reader.readLine()) != null ){
                        response.append(line);
                    }
                } catch (IOException e) {
                    return false;
                } finally {

                    if (reader != null) try {reader.close();} catch (IOException ioe) {return false;}

                }

                Log.d("iTaxi_Upd", response.toString());
            }
            httpPost.disconnect();
        } catch (Exception e) {
            return false;
        }
        // The body is a query string such as Ret=1&LastVerUpdate=42. Prefixing a dummy host and
        // '?' lets UrlQuerySanitizer split it into named values.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer("http://vendor.example?"+response.toString());
        try {
            // Fields are assigned in order until one is missing or non-numeric, and the exception
            // skips the rest. For example, a reply without LastVerUpdate sets retCode and
            // updateUrl but not timeSendChangeIp.
            retCode =  new Integer(sanitizer.getValue("Ret"));
            updateUrl = sanitizer.getValue("URL");
            String comment = sanitizer.getValue("Comment");
            lastVerUpdate = new Integer(sanitizer.getValue("LastVerUpdate"));

            timeSendChangeIp = Integer.parseInt(sanitizer.getValue("TimeSendChangeIp"));
        }
        catch (Exception e){};
        return true;
    }

    /**
     * Downloads the archive at pUrl into the update folder, unpacks it, and on success records
     * lastVerUpdate as the current version. Returns false if storage is missing, on any I/O error
     * or if unpacking fails. Only on success does the handler get the completion message.
     */
    public final boolean downloadApk(String pUrl)
    {
        URI uri=null;
        String filename = "";
        try {
            uri = new URI (pUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // The local file name is the URL's last path segment, so a URL ending in /a/upd.zip gives
        // upd.zip.
        File f = new File(pUrl);
        filename = f.getName();

        File file = null;
        File path = null;
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
        {
            file = android.os.Environment.getExternalStorageDirectory();
            path = new File(file, "/Solrato/iTaxi/Update/");
             if(!path.exists())
            {
                path.mkdirs();
            }
        }
        else{
            return false;
        }


            file = new File(path, filename);

            if(file.exists())
            file.delete();

        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            c = (HttpURLConnection) new URL(pUrl).openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(3000);
            c.setReadTimeout(timeoutMs);
            c.connect();
            fos = new FileOutputStream(file);

            is = c.getInputStream();

            int len1 = 0;
            int length = c.getContentLength();
            byte[] buffer = new byte[2048];
            // Copies in 2 KB chunks, and each chunk advances the progress counter once, so the
            // handler sees a cycling 0–7 value rather than a percentage.
            while ((len1 = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
                sendProgress();
            }

            fos.close();
            is.close();

            // lastVer is advanced and persisted only after the archive unpacked, so after a
            // failure the next request still reports the old version.
            if (!unzipUpdate(file)) return false;
            lastVer = lastVerUpdate;
            saveUpdateInfo();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (c != null) c.disconnect();
        }

        try {
            // An arg2 of 8 lies just past the 0–7 range sendProgress cycles through, marking
            // completion.
            Message message = handler.obtainMessage(1, 14, 8);
            handler.sendMessage(message);
        } catch (Exception e) {

        }

        return true;

    }

    /**
     * Posts device details to the endpoint service and expects a JSON array of objects with string
     * IP and Port fields, which replace ipServers. Returns false on a connection failure or a body
     * that isn't a JSON array. A bad entry ends the loop after logging, keeps the entries read
     * before it, and the method still returns true.
     */
    public final boolean fetchServerIps () {

        String postURL = AppConfig.serviceUrl(context, "http://tele.dispatch.example/dev/get_ip/");
        StringBuffer response = new StringBuffer();
        URL url;

        try {
            url = new URL(postURL);
        } catch (MalformedURLException me) {
            return false;
        }
        try {
            HttpURLConnection httpPost = (HttpURLConnection)
                    url.openConnection();
            httpPost.setRequestMethod("POST");
            httpPost.setConnectTimeout(timeoutMs);
            httpPost.setReadTimeout(timeoutMs);
            httpPost.setDoOutput(true);
            httpPost.setDoInput(true);
            httpPost.setRequestProperty("http.protocol.content-charset", "UTF-8");
            httpPost.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setRequestProperty("Accept", "application/json");

            String deviceId = "";
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                // getDeviceId may throw without the phone-state permission or return null; both
                // cases fall back to an empty string.
                deviceId = telephonyManager.getDeviceId();
            }
            catch (Exception mess)
            {
            }
            if (deviceId == null) deviceId = "";
            String parameters = "IMEI=" + URLEncoder.encode(deviceId, "UTF-8")+"&DeviceModel="+
                    URLEncoder.encode(android.os.Build.MODEL, "UTF-8")+"&AndroidVersion="+
                    URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8")+"&DeviceId="+
                    URLEncoder.encode(android.provider.Settings.Secure.ANDROID_ID, "UTF-8")+"&VerInfo="+
                    URLEncoder.encode(appVersion, "UTF-8")+"&TypeProgram="+
                    URLEncoder.encode("2", "UTF-8")+ "&KEY3=" + URLEncoder.encode(AppConfig.lastValue, "UTF-8");
            httpPost.setRequestProperty("Content-Length", "" + Integer.toString(parameters.getBytes().length));

            OutputStream os = httpPost.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(parameters);
            writer.flush();
            writer.close();

            os.close();

            int responseCode=httpPost.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;
                try {

                    reader = new BufferedReader(new InputStreamReader(httpPost.getInputStream()));
                    String line;
                    while((line = reader.readLine()) != null ){
                        response.append(line);
                    }
                } catch (IOException e) {
                    return false;
                } finally {

                    if (reader != null) try {reader.close();} catch (IOException ioe) {return false;}

                }

                Log.d("iTaxi_Upd", "Resp GetIP: " + response.toString());
            }
            httpPost.disconnect();
        } catch (Exception e) {
            return false;
        }

        JSONArray jsonObject_commands = null;

        Log.d("iTaxi_Upd", "MessageText:" + response.toString());
        try {
            jsonObject_commands = new JSONArray(response.toString());
        } catch (JSONException e) {
            Log.d("iTaxi_Upd", "JSON :" + e.getMessage());
            return false;
        }

        try {
            ipServers.clear();
            for (int i = 0; i < jsonObject_commands.length(); i++) {
                IpAddress server = new IpAddress();
                server.host=jsonObject_commands.getJSONObject(i).getString("IP");
                // Port arrives as a string and is parsed; a non-numeric port throws and ends the
                // loop.
                server.port= new Integer(jsonObject_commands.getJSONObject(i).getString("Port"));
                ipServers.add(server);
                Log.e("iTaxi_Upd",jsonObject_commands.getJSONObject(i).getString("IP") +" "+jsonObject_commands.getJSONObject(i).getString("Port"));
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi_Upd");
        }
        return true;
    }

    /**
     * Posts the current index as arg2, then advances it, wrapping 7 back to 0. Handler failures
     * are ignored, so progress reporting never interrupts a download or unzip.
     */
    public final void sendProgress() {
        int progress = messageIndex;
        try {

            Message message = handler.obtainMessage(1, 14, progress);
            handler.sendMessage(message);
        } catch (Exception e) {

        }
        messageIndex++;
        if (messageIndex >= 8) messageIndex = 0;
    }

    @Override
    public void run() {
        int version = 0;
        try {
            ZipFile zipf = new ZipFile(context.getPackageCodePath()); // if .apk file
            String name = "classes.dex";
            ZipEntry zipEntry = zipf.getEntry(new String(name));
            long crc2 = zipEntry.getCrc();
            version = (int) crc2;
            zipf.close();
        } catch (IOException e) {

        }

        byteCodec.intToBytes(version);
        // A package left over from an earlier run is offered for install before any network
        // traffic.
        installDownloadedApk();

        // Shared retry budget: up to ten one-second waits cover both the update request and the
        // endpoint fetch. If the update request succeeds on its third try, the endpoint fetch has
        // eight waits left.
        int countWait = 10;

        if(AppConfig.lastValue.length()==0) // no key yet: notify the handler and stop
        {
            Message message = handler.obtainMessage(1, 17, 3);
            handler.sendMessage(message);
            try
            {
                sleep(3000);
            }
            catch (InterruptedException e)
            {
            }
            message = handler.obtainMessage(1, 25, 1);
            handler.sendMessage(message);
            return;
        }

        try {
            // The non-short-circuit & calls requestUpdateInfo on every check, including the one
            // after the counter reaches zero, so it can run up to eleven times.
            while (!requestUpdateInfo()&(countWait>0))
            {
                sleep(1000);
                countWait--;
                Log.d("iTaxi_Upd", "Counter NewUpdate:" + countWait);
            }

            // timeSendChangeIp is set only by a successful parse in requestUpdateInfo, so this
            // step depends on that call having come first.
            if(this.timeSendChangeIp>0) {
                while (!fetchServerIps()&(countWait>0)){
                    sleep(1000);
                    countWait--;
                    Log.d("iTaxi_Upd", "Counter IPUpdate:" + countWait);
                }
            }

        } catch (Exception e) {
            Log.e("iTaxi_Upd", "CheckNewUpdateInfo:" + e.getMessage()+" Counter:"+countWait);
        }

        try {
            // The download gets its own budget of 30 one-second waits, again with one more attempt
            // after the count reaches zero.
            if(retCode==1){
                countWait=30;
                while (!downloadApk(updateUrl)&countWait>0) {
                    countWait--;
                    sleep(1000);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Returns the folder one level above the update folder, creating it if needed, or null when
     * storage isn't mounted. unzipUpdate extracts relative to it, so installDownloadedApk finds
     * the package only if the archive stores it under the Update subfolder with the name that
     * method looks for.
     */
    public File getUpdateDir() {
        File path = null;

        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File file = android.os.Environment.getExternalStorageDirectory();
            path = new File(file, "/Solrato/iTaxi/");
            if (!path.exists()) {
                path.mkdirs();
            }
        }
        return path;
    }

    /**
     * Overwrites the counter file with four integers in the same order the constructor reads them,
     * so changing the order on one side breaks the other. Write failures are swallowed.
     */
    public final void saveUpdateInfo(){

        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
        {
            File file = android.os.Environment.getExternalStorageDirectory();
            File path = new File(file, "/Solrato/iTaxi/Update/");
            if(!path.exists())
            {
                path.mkdirs();
            }

            File file2 = new File(path, "update_info.bin");
            try
            {

                FileOutputStream fos = new FileOutputStream(file2, false);
                fos.write(byteCodec.intToBytes(lastVer));
                fos.write(byteCodec.intToBytes(savedVerA));
                fos.write(byteCodec.intToBytes(lastVerUpdate));
                fos.write(byteCodec.intToBytes(savedVerB));
                fos.flush();
                fos.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Extracts every archive entry under getUpdateDir, creating directory entries first and then
     * writing files. It then deletes the archive and offers the package for install. Returns false
     * on any I/O error, including an entry whose path leaves the target folder.
     */
    public Boolean unzipUpdate(File file) {
        ZipFile zipFile = null;
        InputStream in = null;
        OutputStream outputFileStream = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<?> zipEntries = zipFile.entries();
            ZipEntry zipEntry;
            File outputFile;

            List<ZipEntry> filesList = new LinkedList<ZipEntry>();
            while (zipEntries.hasMoreElements()) {
                zipEntry = (ZipEntry) zipEntries.nextElement();
                if (zipEntry.isDirectory()) {
                    outputFile = new File(getUpdateDir(), zipEntry.getName());
                    outputFile.mkdir();
                } else {
                    // otherwise put the file in a list so the folders get made first.
                    filesList.add(zipEntry);
                }
            }

            for (Iterator<ZipEntry> localIterator2 = filesList.iterator(); localIterator2.hasNext(); ) {
                zipEntry = localIterator2.next();
                in = zipFile.getInputStream(zipEntry);
                // check to see if the file already exists, and move it aside to .tmp if so.
                outputFile = new File(getUpdateDir(), zipEntry.getName());
                // Canonical paths resolve '..' and links, so an entry such as ../x that lands
                // outside the folder is refused. The trailing separator also rejects sibling
                // folders whose names merely start with the same text.
                if (!outputFile.getCanonicalPath().startsWith(getUpdateDir().getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid entry: " + zipEntry.getName());
                }
                // An existing file is renamed to its name plus .tmp, replacing any older .tmp,
                // before the new content is written.
                if (outputFile.exists()) {
                    File tmpFile = new File(getUpdateDir(), zipEntry.getName() + ".tmp");
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                        tmpFile = new File(getUpdateDir(), zipEntry.getName() + ".tmp");
                    }
                    outputFile.renameTo(tmpFile);
                }
                outputFileStream = new FileOutputStream(outputFile);
                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) >= 0) {
                    outputFileStream.write(buf, 0, len);
                }
                in.close();
                outputFileStream.close();
                sendProgress();
            }
            zipFile.close();
            // The archive is deleted only after every entry extracted; on failure it stays in
            // place.
            file.delete();
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(outputFileStream);
            closeQuietly(zipFile);
        }

        installDownloadedApk();
        return true;
    }

    /**
     * Close helper for the finally blocks: null is skipped and close errors are ignored, so
     * cleanup never changes the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
