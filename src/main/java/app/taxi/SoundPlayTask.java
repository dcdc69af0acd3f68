/*
 * Plays a sound in the background, either streamed from a URL or from a copy cached in the app's
 * external ringtones folder, which is downloaded when missing. Each call makes up to three
 * attempts with a one-second pause after each failure, resetting one shared MediaPlayer first. The
 * dialog variant also reports start, then progress every second, then finish to the handler. It
 * does so through sendStatus, using the same player that scheduleProgress polls.
 */
package app.taxi;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SoundPlayTask extends AsyncTask<String, Void, String> {
    public Context context = null;
    /**
     * One player serves every attempt and the progress loop. Resetting it at the start of each
     * attempt returns it to the idle state, where setDataSource is allowed.
     */
    public MediaPlayer player = new MediaPlayer();

    /**
     * Receives status messages and also runs the delayed progress callbacks that scheduleProgress
     * posts, so those callbacks run on the handler's thread.
     */
    public Handler handler;

    public SoundPlayTask(Context context, Handler handler)
    {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public String doInBackground(final String... args) {
        // args[1] is the sound URL and args[2] the cache file name. args[3] set to "1" plays
        // through the cached file; any other value streams from the URL.
        if (args[0].equals("play_sound"))
        {
            for (int ii=0;ii<3;ii++) // 3 попытки всего
            {
                Boolean ok = true;
                String sound_url = args[1];
                String sound_file = args[2];
                String sound_path_type = args[3];

                player.reset();
                // A partial wake lock keeps the CPU running during playback. It is applied again
                // after every reset.
                player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                player.setOnErrorListener(new PlayerErrorListener(this)); // слушатель ошибок

                File file_tmp = null;
                try {
                    if (sound_path_type.equals("1"))
                    {
                        // Opening and closing a stream on the URL first means an unreachable
                        // server fails the attempt with an IOException, even when the cached file
                        // already exists.
                        new URL(sound_url).openStream().close();
                        File SDCardRoot = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
                        file_tmp = new File(SDCardRoot,sound_file);
                        // An existing file of that name is played as it is; only a fresh download
                        // gets the size check below.
                        if (!file_tmp.exists()) {
                            //oi, мы не нашли файл
                            Log.e("iTaxi", "Файл не найден, загружаем. "+file_tmp.toString());
                            HttpURLConnection connection = (HttpURLConnection) new URL(sound_url).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(7000);
                            connection.connect();
                            @SuppressWarnings("resource")
                            FileOutputStream fos = new FileOutputStream(file_tmp);
                            InputStream is = null;
                            // getContentLength is -1 when the server sends no length. The size
                            // check below is then skipped.
                            int totalSize = connection.getContentLength();
                            Log.e("iTaxi", "LEN :"+totalSize);
                            int downloadedSize = 0;
                            try {
                                is = connection.getInputStream();
                                byte[] buffer = new byte[100000];
                                int bufferLength = 0;
                                while ((bufferLength = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, bufferLength);
                                    // The logged count is taken before this chunk is added, so
                                    // each line lags one chunk behind the bytes written.
                                    Log.d("iTaxi", "Load: totalSize:"+totalSize+" downloadedSize:"+downloadedSize);
                                    downloadedSize += bufferLength;
                                }
                            } finally {
                                fos.close();
                                if (is != null)
                                    is.close();
                                connection.disconnect();
                            }
                            // Example: Content-Length 50000 but the stream ends after 30000 bytes,
                            // so the partial file is deleted and the download is retried after the
                            // pause.
                            if (totalSize >= 0 && downloadedSize != totalSize)
                            {
                                file_tmp.delete();
                                ok = false;
                                Log.d("iTaxi", "Ошибка !: totalSize:"+totalSize+" downloadedSize:"+downloadedSize);
                            }
                        }
                        // файл загружен не полностью - воспроизводим в следующей попытке
                        if (ok)
                        {
                            player.setDataSource(file_tmp.getPath());
                            // prepare is synchronous here and returns once the local file can
                            // start playing.
                            player.prepare();
                            player.start();
                        }
                    }
                    else
                    {
                        // Non-cached playback hands the URL to the player, which fetches it itself
                        // during prepare.
                        player.setDataSource(sound_url);
                        player.prepare();
                        player.start();
                    }
                }
                catch (MalformedURLException e)
                {
                    Log.e("iTaxi", "Ошибка1 " + e.getMessage());
                    if (file_tmp != null) // удаляем в случае ошибки
                        file_tmp.delete();
                }
                catch (IOException e)
                {
                    Log.e("iTaxi", "Ошибка2 " + e.getMessage());
                    // An IO failure fails the attempt. If it happened after the file path was set,
                    // the file is deleted, so a cached copy the player cannot read is fetched
                    // again on the next try.
                    ok = false;
                    if (file_tmp != null) // удаляем в случае ошибки
                        file_tmp.delete();
                }

                if (ok)
                {
                    // The return value only reports the setup; playback continues in the player
                    // after this returns.
                    return "OK регистрация";
                }
                else
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached after three failed attempts and their pauses.
            return "Ошибка регистрации";

        }
        else if (args[0].equals("play_sound_dialog"))
        {
            // Воспроизвести файлик в диалоге

            for (int ii=0;ii<3;ii++) // 3 попытки всего
            {
                Boolean ok = true;
                String sound_url = args[1];
                String sound_file = args[2];
                String sound_path_type = args[3];
                // Unlike play_sound, there is no reachability probe, so an existing cached file
                // plays without any network access.
                player.reset();

                File file_tmp = null;
                try {
                    if (sound_path_type.equals("1"))
                    {
                        File SDCardRoot = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
                        file_tmp = new File(SDCardRoot,sound_file);
                        if (!file_tmp.exists()) {
                            //oi, мы не нашли файл
                            HttpURLConnection connection = (HttpURLConnection) new URL(sound_url).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(7000);
                            connection.connect();
                            @SuppressWarnings("resource")
                            FileOutputStream fos = new FileOutputStream(file_tmp);
                            InputStream is = null;
                            int totalSize = connection.getContentLength();
                            int downloadedSize = 0;
                            try {
                                is = connection.getInputStream();
                                byte[] buffer = new byte[2048];
                                int bufferLength = 0;
                                while ((bufferLength = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, bufferLength);
                                    Log.d("iTaxi", "Load: totalSize:"+totalSize+" downloadedSize:"+downloadedSize);
                                    downloadedSize += bufferLength;
                                }
                            } finally {
                                fos.close();
                                if (is != null)
                                    is.close();
                                connection.disconnect();
                            }
                            if (totalSize >= 0 && downloadedSize != totalSize)
                            {
                                file_tmp.delete();
                                ok = false;
                                Log.d("iTaxi", "Ошибка !: totalSize:"+totalSize+" downloadedSize:"+downloadedSize);
                            }
                        }
                        // файл загружен не полностью - воспроизводим в следующей попытке
                        if (ok)
                        {
                            player.setDataSource(file_tmp.getPath());
                            player.prepare();
                            // getDuration is only valid after prepare, hence this order; Param
                            // holds the length in milliseconds.
                            sendStatus(1000,"play_sound","start",player.getDuration());
                            player.start();
                        }
                    }
                    else
                    {
                        player.setDataSource(sound_url);
                        player.prepare();
                        sendStatus(1000,"play_sound","start",player.getDuration());
                        player.start();
                    }

                    // Progress reporting starts only after a successful start. The first report is
                    // sent from this worker thread and later ones from the handler's thread.
                    if (ok)
                        scheduleProgress();

                }
                catch (MalformedURLException e1)
                {
                    if (file_tmp != null) // удаляем в случае ошибки
                    {
                        file_tmp.delete();
                        ok = false;
                    }
                }
                catch (IOException e1)
                {
                    // As in play_sound, a failure deletes the file once its path is set, so the
                    // next attempt downloads it again.
                    ok = false;
                    if (file_tmp != null) // удаляем в случае ошибки
                    {
                        file_tmp.delete();
                    }
                }

                if (ok)
                {
                    return "OK регистрация";
                }
                else
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return "Ошибка регистрации";

        }
        return "";
    }

    // Отправляет статус обработчику
    public void sendStatus(int status,String action_name, String message, int param)
    {
        // Without a handler the status is dropped silently.
        if (handler == null) return;
        try {
            // Same layout as CloudLoginTask's messages, arg1 3 and arg2 the status, plus an int
            // Param in the Bundle. Playback uses status 1000 with MessageText start, progress or
            // finish.
            android.os.Message msg = new android.os.Message();
            msg.arg1 = 3;
            msg.arg2 = status;
            Bundle params = new Bundle();
            params.putString("ActionName",action_name);
            params.putString("MessageText",message);
            params.putInt("Param",param);
            msg.setData(params);
            handler.sendMessage(msg);
        }
        catch (Exception e)
        {
            StringBuilder nextInstruction;
            (nextInstruction = new StringBuilder("JSON :")).append(e.getMessage());
            Log.d("iTaxi", nextInstruction.toString());
        }
    }

    // Раз в секунду сообщает позицию воспроизведения, пока звук играет
    public void scheduleProgress() {
        // Each call reports the current position in milliseconds. While the player is playing, it
        // then reposts itself one second later; otherwise it sends finish with Param 0. Example: a
        // 3.5 s sound gives progress near 0, 1000, 2000 and 3000 ms, then one more progress report
        // and finish.
        sendStatus(1000,"play_sound","progress",player.getCurrentPosition());
        if (player.isPlaying())
        {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    scheduleProgress();
                }
            };
            // Posted through the handler, so the loop stops once isPlaying is false, which also
            // happens when the player is paused or reset.
            handler.postDelayed(r, 1000);
        }
        else
        {
            sendStatus(1000,"play_sound","finish",0);
        }
    }
}
