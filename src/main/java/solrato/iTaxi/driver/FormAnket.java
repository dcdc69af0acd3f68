/*
 * Shows the server-supplied questionnaire as a RecyclerView list, lets the user attach photos to
 * image rows and submits the answers through DriverRegistrationTask. The form JSON comes from a
 * LoadQuestionnaire request and is cached in default SharedPreferences under AnketJSON.
 * reloadAnket then rebuilds the shared app.items list from it, framed by a header and a footer
 * row. Photo results in onActivityResult are scaled, saved as JPEG files in internal storage and
 * recorded on the row at RowSelItemPos. Sending is a chain: sendAnket uploads one pending image
 * per call, the handler's ApplyImageQuestionnaire reply stores the returned url and calls
 * sendAnket again, and the last call posts every value with SaveQuestionnaire.
 */
package solrato.iTaxi.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import app.taxi.AnketItem;
import app.taxi.AnketOption;
import app.taxi.AppConfig;
import app.taxi.DriverRegistrationTask;
import app.taxi.UploadProgressFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, so its message screens go through
 * getFragmentManager(), while the progress dialog is shown through the host's support fragment
 * manager.
 */
public class FormAnket extends Fragment
{
    /**
     * Polled by the background thread started in onCreateView; onDestroyView sets it false, which
     * ends that loop within about one 200 ms sleep.
     */
    public Boolean running = true;                              // ##### Бегущие сервисы ######
    public View RootView = null;                                // главный контейнер фрагмента
    /**
     * Set in onAttach, which runs before onCreateView, so the other methods can use it; the casts
     * of it to FormMainActivate require that host activity.
     */
    public Activity m_activity = null;
    /**
     * Id of the form on the server, read from the UUIDAnket preference; it is passed with every
     * request and embedded in saved photo file names.
     */
    public String anketId = "";

    /**
     * Built in onCreateView over app.items; code that changes that list calls notifyDataSetChanged
     * on it.
     */
    public AnketAdapter mAdapter = null;                        // адаптер
    /**
     * Application object whose items list holds the rows; because it outlives the fragment, a
     * re-created view reuses the list without reloading it.
     */
    public TMainClassApp app = null;

    public SwipeRefreshLayout refreshLayout = null;
    /**
     * Index into app.items of the row that onActivityResult writes an image into; saved in
     * onSaveInstanceState so a result arriving after re-creation still reaches the same row.
     */
    public int  RowSelItemPos = 0;
    /**
     * Set by createImageFile to the absolute path of the file it creates.
     */
    public String mCurrentPhotoPath = "";

    /**
     * Non-null while a send is in progress; sendAnket creates it only when null, so the repeated
     * calls during image uploads share one dialog, and the handler dismisses it and sets it back
     * to null when the chain ends or fails.
     */
    public UploadProgressFragment progressDialog = null;


    /**
     * Dispatches on requestCode: 2 reloads the form, 3 and 4 put a photo on the selected row, 5
     * reads a result_form extra. Any exception, such as a null data intent or an undecodable
     * image, is caught and logged, and the remaining steps of that branch are skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("iTaxi", "MAIN:onActivityResult requestCode:" + requestCode+" resultCode:"+resultCode);

        try
        {
            if (requestCode == 2)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // Re-reads the id from preferences rather than using the field, then requests
                    // the form; the reply arrives in handler under LoadQuestionnaire.
                    anketId = PreferenceManager.getDefaultSharedPreferences(m_activity).getString("UUIDAnket", "");

                    DriverRegistrationTask loginTask = new DriverRegistrationTask(m_activity, handler);
                    loginTask.execute(new String[]{"LoadQuestionnaire", anketId});

                    checkPermissions();
                }
            }

            if (requestCode == 3)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // The picked image arrives as a content Uri, so it is read through a
                    // ContentResolver stream rather than as a file path.
                    Uri selectedImage = data.getData();
                    InputStream imageStream = m_activity.getContentResolver().openInputStream(selectedImage);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();

                    // масштабируем с учетом ориентации
                    Bitmap thumbnail;
                    // Images wider than tall become exactly 800x600 and all others exactly
                    // 600x800, whatever their original ratio; e.g. 4000x3000 gives 800x600, while
                    // a square 1000x1000 is not wider than tall and gives 600x800.
                    if (bitmap.getWidth() > bitmap.getHeight())
                    {
                        thumbnail = Bitmap.createScaledBitmap(bitmap, 800, 600, false);
                    }
                    else
                    {
                        thumbnail = Bitmap.createScaledBitmap(bitmap, 600, 800, false);
                    }

                    // The row keeps the view holder it was last bound to, if any; setting the
                    // bitmap on it shows the picture at once without waiting for a rebind.
                    if ((AnketAdapter.AnketViewHolder)app.items.get(RowSelItemPos).viewHolder != null)
                    {
                        ((AnketAdapter.AnketViewHolder)app.items.get(RowSelItemPos).viewHolder).photoView.setImageBitmap(thumbnail);
                    }
                    app.items.get(RowSelItemPos).bitmap = thumbnail;

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Encodes at JPEG quality 90 into memory first, so the file below is written
                    // in one go.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                    // сохраняем изображение в локальное хранилище с уникальным именем
                    String UniqueFileName = UUID.randomUUID().toString();
                    // The random UUID makes each save a new file; e.g. nameField photo1 and id abc
                    // give filesDir/photo1_abc_<uuid>.jpeg, so earlier files for the same row are
                    // not overwritten.
                    String LocalFilePath = m_activity.getFilesDir().getAbsoluteFile()+"/"+app.items.get(RowSelItemPos).nameField+"_"+anketId+"_"+UniqueFileName+".jpeg";


                    FileOutputStream fo = new FileOutputStream(LocalFilePath);

                    bytes.writeTo(fo);
                    fo.flush();
                    fo.close();

                    // A non-empty localPath with an empty value is what sendAnket treats as an
                    // image still to upload; the value is filled with the server url once that
                    // upload succeeds.
                    app.items.get(RowSelItemPos).localPath = LocalFilePath;
                    app.items.get(RowSelItemPos).value = "";
                    app.items.get(RowSelItemPos).uploadState = 0;


                }



            }

            if (requestCode == 4)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    {
                        String LocalFName = app.items.get(RowSelItemPos).localPath;

                        // Decodes at full size (sample size 1), which requires the captured image
                        // to already be at the row's current localPath when this result arrives.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        options.inJustDecodeBounds = false;
                        options.inSampleSize = 1;
                        options.inPurgeable = true;

                        Uri myUri = Uri.parse(app.items.get(RowSelItemPos).localPath);
                        Bitmap bmp = BitmapFactory.decodeFile(myUri.getPath(), options);
                        // The row is cleared and the list refreshed before the new image is
                        // scaled, so the old picture is gone from the list even if a later step
                        // throws.
                        app.items.get(RowSelItemPos).localPath = "";
                        app.items.get(RowSelItemPos).value = "";
                        app.items.get(RowSelItemPos).uploadState = 0;
                        app.items.get(RowSelItemPos).bitmap = null;

                        mAdapter.notifyDataSetChanged();
                        // масштабируем с учетом ориентации
                        if (bmp.getWidth() > bmp.getHeight())
                        {
                            // Same orientation rule as for picked images: wider than tall gives
                            // 800x600, otherwise 600x800.
                            bmp = Bitmap.createScaledBitmap(bmp, 800, 600, false);
                        }
                        else
                        {
                            bmp = Bitmap.createScaledBitmap(bmp, 600, 800, false);
                        }
                        app.items.get(RowSelItemPos).bitmap = bmp;

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                        // сохраняем изображение в локальное хранилище с уникальным именем
                        String UniqueFileName = UUID.randomUUID().toString();
                        // The re-encoded copy goes to internal storage under a new unique name,
                        // and localPath is then pointed at that copy rather than at the captured
                        // file.
                        String LocalFilePath = m_activity.getFilesDir().getAbsoluteFile()+"/"+app.items.get(RowSelItemPos).nameField+"_"+anketId+"_"+UniqueFileName+".jpeg";


                        FileOutputStream fo = new FileOutputStream(LocalFilePath);

                        bytes.writeTo(fo);
                        fo.flush();
                        fo.close();

                        app.items.get(RowSelItemPos).localPath = LocalFilePath;
                        app.items.get(RowSelItemPos).value = "";
                        app.items.get(RowSelItemPos).uploadState = 0;
                        app.items.get(RowSelItemPos).bitmap = bmp;

                        if ((AnketAdapter.AnketViewHolder)app.items.get(RowSelItemPos).viewHolder != null)
                        {
                            ((AnketAdapter.AnketViewHolder)app.items.get(RowSelItemPos).viewHolder).photoView.setImageBitmap(bmp);
                        }
                        mAdapter.notifyDataSetChanged();

                    }

                }
            }

            if (requestCode == 5)
            {
                // Expects a result_form extra; a null data intent or a missing extra throws and is
                // logged by the catch below.
                Bundle res = data.getExtras();
                String result = res.getString("result_form");
                if (result.equals("close"))
                {

                }

            }
        }
        catch (Exception e)
        {
            Log.e("iTaxi",e.getMessage());
        }
    }

    /**
     * Rebuilds app.items in place from the AnketJSON preference, then refreshes the adapter and
     * the send button. It returns without touching the list when nothing is cached. The list is
     * cleared before parsing, so a missing required key in a later item throws JSONException and
     * leaves only the items parsed so far, with no header or footer.
     */
    public void reloadAnket()
    {
        Log.e("iTaxi","RELOAD ANKET");
        String AnketJSON = PreferenceManager.getDefaultSharedPreferences(m_activity).getString("AnketJSON", "");
        if (AnketJSON.equals("")) return;
        try
        {
            JSONObject mainObject = new JSONObject(AnketJSON);
            JSONArray items = mainObject.getJSONArray("items"); // массив полей анкеты
            app.items.clear();

            for (int i = 0; i < items.length(); i++)
            {
                // литеральные поля
                AnketItem elm = new AnketItem();
                JSONObject obj = items.getJSONObject(i);
                // caption, namefield, resname, typeitem and val are required; is_optional,
                // show_button, hint and mask each have their own try, so a missing one keeps the
                // AnketItem default.
                elm.caption = obj.getString("caption");
                elm.nameField = obj.getString("namefield");
                elm.resName = obj.getString("resname");
                elm.typeItem = obj.getString("typeitem");
                elm.value = obj.getString("val");
                try {elm.isOptional = obj.getInt("is_optional");} catch (Exception e){}
                try {elm.showButton = obj.getString("show_button");} catch (Exception e){}
                try {elm.hint = obj.getString("hint");} catch (Exception e){}
                try {elm.mask = obj.getString("mask");} catch (Exception e){}

                // создаем список для выбора
                if (elm.typeItem.equals("list"))
                {
                    // A list item must carry an items array of objects with name and id; these
                    // become its choices.
                    JSONArray items_list = obj.getJSONArray("items");
                    for (int j=0; j<items_list.length(); j++)
                    {
                        AnketOption o = new AnketOption();
                        o.name = items_list.getJSONObject(j).getString("name");
                        o.id = items_list.getJSONObject(j).getString("id");
                        elm.items.add(o);
                    }
                }

                // создаем список для выбора слоновар
                try
                {
                    // caption2 and resname2 share one try, so if caption2 is present but resname2
                    // is missing, caption2 is kept and resname2 stays at its default.
                    elm.caption2 = obj.getString("caption2");
                    elm.resName2 = obj.getString("resname2");
                }
                catch (Exception e){}


                if (elm.typeItem.equals("list2"))
                {
                    // A list2 item needs two arrays: items, whose entries also carry id2, and
                    // items2, whose entries carry only name and id.
                    JSONArray items_list = obj.getJSONArray("items");
                    for (int j=0; j<items_list.length(); j++)
                    {
                        AnketOption o = new AnketOption();
                        o.name = items_list.getJSONObject(j).getString("name");
                        o.id = items_list.getJSONObject(j).getString("id");
                        o.id2 = items_list.getJSONObject(j).getString("id2");
                        elm.items.add(o);
                    }

                    JSONArray items2_list = obj.getJSONArray("items2");
                    for (int j=0; j<items2_list.length(); j++)
                    {
                        AnketOption o = new AnketOption();
                        o.name = items2_list.getJSONObject(j).getString("name");
                        o.id = items2_list.getJSONObject(j).getString("id");

                        elm.items2.add(o);
                    }
                }






                app.items.add(elm);
            }

            // The header row is inserted at index 0 after parsing and marked optional, so the
            // validation loops never demand a value for it.
            AnketItem grp_r = new AnketItem();
            {
                grp_r.isOptional = 1;
                grp_r.typeItem = "header";
                grp_r.caption = getResources().getString(R.string.label_anket_header); ;

                app.items.add(0,grp_r);

            }

            // The footer goes last and is also optional; sendAnket skips both header and footer
            // when it builds the saved JSON.
            AnketItem grp_f = new AnketItem();
            {
                grp_f.isOptional = 1;
                grp_f.typeItem = "footer";

                app.items.add(grp_f);

            }

            // The adapter may not exist yet, so it is refreshed only when set.
            if (mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }

            // The send button is enabled only when isAllFilled finds every required row answered.
            Button btnSend = (Button)RootView.findViewById(R.id.send_anket);
            if (btnSend != null)
            {
                if (isAllFilled()) btnSend.setEnabled(true);
                else btnSend.setEnabled(false);
            }

        } catch (JSONException err) {
            Log.d("iTaxi", err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * Returns false at the first required row (isOptional 0) without an answer and true otherwise,
     * showing no message. An image row counts as answered when it has a server value or a bitmap
     * in memory, so a freshly picked photo enables sending before it is uploaded; other rows need
     * a non-empty value. E.g. for rows header, a required text row with empty value, footer, the
     * loop returns false at index 1.
     */
    public Boolean isAllFilled()
    {
        String msg_template = getString(R.string.anket_writefield);

        for (int i = 0; i < app.items.size(); i++)
        {
            int str_id = getResources().getIdentifier(app.items.get(i).resName, "string", m_activity.getPackageName());

            String field_caption = "";

            if (app.items.get(i).caption.equals("") && str_id!=0)
            {
                field_caption = getString(getResources().getIdentifier(app.items.get(i).resName, "string", m_activity.getPackageName()));
            }
            else
            {
                field_caption = app.items.get(i).caption;
            }

            Log.e("iTaxi","type:"+app.items.get(i).typeItem+" val:"+app.items.get(i).value+" local:"+ app.items.get(i).localPath+" opt:"+ app.items.get(i).isOptional);
            if (app.items.get(i).typeItem.equals("image"))
            {
                if (app.items.get(i).value.equals("") && app.items.get(i).bitmap == null && app.items.get(i).isOptional == 0)
                {
                   return false;
                }
            }
            else
            if (app.items.get(i).value.equals("")&& app.items.get(i).isOptional == 0)
            {

                return false;
            }
        }

        return true;
    }

    /**
     * Runs one step of the submit chain and returns true only when the final SaveQuestionnaire
     * request is started. It validates all rows and shows the progress dialog on the first call.
     * It then either starts the upload of the first image row that still has a localPath and
     * returns false, or, when none is left, serializes every row and saves the form. The handler
     * calls it again after each successful upload, so with two pending photos it runs three times.
     */
    public Boolean sendAnket()
    {
        String msg_template = getString(R.string.anket_writefield);

        // Starts at 1 and adds one per image row, so three image rows give a progress maximum of
        // 4.
        int imagecounter = 1;
        for (int i = 0; i < app.items.size(); i++)
        {
            int str_id = getResources().getIdentifier(app.items.get(i).resName, "string", m_activity.getPackageName());

            String field_caption = "";

            // A row with an empty caption uses the string resource named by its resName, if one
            // exists; otherwise its own caption is used, even when empty.
            if (app.items.get(i).caption.equals("") && str_id!=0)
            {
                field_caption = getString(getResources().getIdentifier(app.items.get(i).resName, "string", m_activity.getPackageName()));
            }
            else
            {
                field_caption = app.items.get(i).caption;
            }

            if (app.items.get(i).typeItem.equals("image"))
            {
                imagecounter++;
                // Unlike isAllFilled, this check uses localPath rather than bitmap: an image
                // counts as present once it is uploaded (value) or saved as a local file.
                if (app.items.get(i).value.equals("") && app.items.get(i).localPath.equals("") && app.items.get(i).isOptional == 0)
                {
                    // The anket_writefield text has @P1 replaced by the row caption and is shown
                    // over the list; nothing is sent.
                    msg_template = msg_template.replace("@P1", field_caption);
                    Snackbar.make(RootView.findViewById(R.id.AnketListView), msg_template, Snackbar.LENGTH_LONG).show();
                    return false;
                }
            }
            else
            if (app.items.get(i).value.equals("")&& app.items.get(i).isOptional == 0)
            {
                msg_template = msg_template.replace("@P1", field_caption);
                Snackbar.make(RootView.findViewById(R.id.AnketListView), msg_template, Snackbar.LENGTH_LONG).show();
                return false;
            }
        }


        if (progressDialog == null)
        {
            progressDialog = new UploadProgressFragment();

            progressDialog.progress_max = imagecounter;
            // progress_max is stored on the fragment, and pb is set directly only if it already
            // exists.
            if (progressDialog.pb != null)
            {
                progressDialog.pb.setMax(imagecounter);
            }

            progressDialog.setCancelable(false);
            if (progressDialog.getDialog() != null)
            {
                progressDialog.getDialog().setCancelable(false);

            }
            progressDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            // The dialog is added under the tag send_anket; an older fragment still added under
            // that tag is removed first, so only one is shown.
            androidx.fragment.app.Fragment pd = ((FormMainActivate)m_activity).getSupportFragmentManager().findFragmentByTag("send_anket");

            // убираем ранее показанный диалог отправки
            if (pd != null && pd.isAdded())
            {
                ((FormMainActivate)m_activity).getSupportFragmentManager().beginTransaction().remove(pd).commit();
            }

            progressDialog.show(((FormMainActivate)m_activity).getSupportFragmentManager(),"send_anket");
        }


        for (int i = 0; i < app.items.size(); i++)
        {
            int str_id = getResources().getIdentifier(app.items.get(i).resName, "string", m_activity.getPackageName());

            String field_caption = "";

            if (app.items.get(i).caption.equals("") && str_id!=0)
            {
                field_caption = getString(getResources().getIdentifier(app.items.get(i).resName, "string", m_activity.getPackageName()));
            }
            else
            {
                field_caption = app.items.get(i).caption;
            }

            if (app.items.get(i).typeItem.equals("image"))
            {
                // Only the first image row with a pending local file is handled per call: its
                // upload is started and the method returns, leaving the rest to the next call from
                // the handler.
                if (!app.items.get(i).localPath.equals(""))
                {
                    if (progressDialog != null && progressDialog.isAdded())
                    {
                        // Progress advances by one for each image upload started, and the log line
                        // is anket_send_image with @P1 replaced by the row caption.
                        progressDialog.increment_progress();
                        progressDialog.dialog_log_append(getString(R.string.anket_send_image).replace("@P1",field_caption));

                    }

                    DriverRegistrationTask loginTask = new DriverRegistrationTask(m_activity, handler);
                    loginTask.execute(new String[]{"ApplyImageQuestionnaire", anketId, app.items.get(i).nameField, app.items.get(i).localPath});
                    return false;
                }
            }
            else
            if (app.items.get(i).value.equals("")&& app.items.get(i).isOptional == 0)
            {
                return false;
            }
        }

        // One more step marks the start of the final save.
        if (progressDialog != null && progressDialog.isAdded())
        {
            progressDialog.increment_progress();
            progressDialog.dialog_log_append(getString(R.string.anket_send_all));

        }

        DriverRegistrationTask loginTask = new DriverRegistrationTask(m_activity, handler);
        String quist_params = "";
        try
        {
            for (int i = 0; i < app.items.size(); i++)
            {
                Log.e("iTaxi",app.items.get(i).nameField +" "+app.items.get(i).value);
                // Header and footer rows are display-only and are left out of the payload.
                if (app.items.get(i).typeItem.equals("header") || app.items.get(i).typeItem.equals("footer"))
                {
                    continue;
                }

                // Each row becomes an object with typeitem, namefield and val, followed by a comma
                // that is trimmed after the loop.
                quist_params+="{"+"\"typeitem\":\""+app.items.get(i).typeItem+"\","+
                                "\"namefield\":\""+app.items.get(i).nameField+"\","+
                                "\"val\":\"";

                // Only text, list, list2, date and image rows carry their value; a row of any
                // other type is sent with an empty val.
                if (app.items.get(i).typeItem.equals("text")
                        || app.items.get(i).typeItem.equals("list")
                        || app.items.get(i).typeItem.equals("list2")
                        || app.items.get(i).typeItem.equals("date")
                        || app.items.get(i).typeItem.equals("image"))
                {
                    // Backslashes are doubled before quotes are escaped, so the backslash added in
                    // front of a quote is not doubled again; e.g. a value "x" in quotes is sent as
                    // \"x\" and one backslash becomes two. Line breaks written as \n or \r\n are
                    // then removed, while a lone \r is kept.
                    quist_params+=app.items.get(i).value.replace("\\","\\\\").
                                                     replace("\"","\\\"" ).
                                                     replaceAll("\n|\r\n","");
                }

                quist_params+="\"},";
            }

            // Drops the trailing comma; two rows give {...},{...} inside the items array of an
            // object that also carries result done and an empty err_txt.
            quist_params = quist_params.substring(0, quist_params.length() - 1);
            quist_params = "{\"result\":\"done\", \"err_txt\":\"\",\"items\":["+quist_params+"]}";
        }
        catch (Exception err)
        {
            Log.e("iTaxi","Ошибка "+err.getMessage(),err);
        }

        // The reply comes back to handler under the action name SaveQuestionnaire.
        loginTask.execute(new String[]{"SaveQuestionnaire",anketId, quist_params});
        return true;
    }

    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * fragment, and handleMessage runs there, touching views. arg1 3 carries a server reply whose
     * ActionName picks the branch, and MessageText is parsed as JSON only when arg2 is 10; arg1 12
     * comes from the background ticker. Any exception, including one from a missing ActionName, is
     * logged and dropped.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                Log.e("iTaxi","=>"+msg);

                if (msg.arg1 == 3)                                                                  // сообщение сервера
                {
                    // загрузка анкеты
                    if (msg.getData().getString("ActionName").equals("LoadQuestionnaire"))
                    {
                        // Every LoadQuestionnaire reply stops the refresh spinner, whatever its
                        // arg2.
                        if (refreshLayout != null)
                        {
                            refreshLayout.setRefreshing(false);

                        }
                        if (msg.arg2 == 10)
                        {
                            try {
                                JSONObject jsonObject = new JSONObject(msg.getData().getString("MessageText"));
                                String RequestResult = (String) jsonObject.get("result");
                                String RequestErrorText = (String) jsonObject.get("err_txt");
                                Button send_button = (Button)RootView.findViewById(R.id.send_anket);

                                // done and refine both leave the form open for filling: the raw
                                // reply is cached as AnketJSON and the list is rebuilt from it.
                                if (RequestResult.equals("done") ||
                                    RequestResult.equals("refine") )
                                {
                                    // заполнение анкеты доступно
                                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(m_activity).edit();
                                    ed.putString("AnketJSON", msg.getData().getString("MessageText"));
                                    ed.apply();
                                    ed.commit();

                                    reloadAnket();

                                }
                                else if (RequestResult.equals("worked") )
                                {
                                    if (send_button != null)
                                    {
                                        send_button.setEnabled(false);
                                    }

                                    // A worked reply must carry tmp_key, which is stored through
                                    // AppConfig.saveKey3; the send button stays disabled and the
                                    // message shown becomes the restat_app string.
                                    String key = (String) jsonObject.get("tmp_key");

                                    // сохраняем ключ
                                    AppConfig.saveKey3 (key, m_activity);

                                    // форма заблокирована
                                    RequestErrorText = getString(R.string.restat_app);  // статус
                                }
                                else
                                {
                                    // Any other result also disables the send button.
                                    if (send_button != null)
                                    {
                                        send_button.setEnabled(false);
                                    }
                                }


                                // The message fragment replaces this one only when there is text
                                // and the result differs from the host's placeholder; storing the
                                // result there keeps the same result from opening the message
                                // twice in a row.
                                if (!RequestErrorText.equals("")
                                    && !((FormMainActivate)m_activity).placeholder.equals(RequestResult))
                                {

                                    ((FormMainActivate)m_activity).placeholder = RequestResult;
                                    FragmentManager mng = getFragmentManager();
                                    Fragment frg = new AnketMsg();
                                    Bundle b = new Bundle();
                                    b.putString("result", RequestResult);
                                    b.putString("msg", RequestErrorText);
                                    frg.setArguments(b);

                                    mng.beginTransaction().replace(R.id.container, frg,"AnketMsg").commit();


                                }

                            }
                            catch (JSONException err)
                            {
                                Log.d("iTaxi", "JSON :" + err.getMessage());
                            }
                        }

                    }

                    // отправка анкеты
                    if (msg.getData().getString("ActionName").equals("SaveQuestionnaire"))
                    {
                        // A reply whose arg2 is not 10 ends the chain: the dialog is closed and
                        // cleared, so the next sendAnket creates a fresh one.
                        if (msg.arg2 != 10 && progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (msg.arg2 == 10)
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(msg.getData().getString("MessageText"));
                                String RequestResult = (String)jsonObject.get("result");
                                String RequestErrorText = (String)jsonObject.get("err_txt");
                                Button send_button = (Button)RootView.findViewById(R.id.send_anket);

                                // done re-enables sending; any other result disables it.
                                if (RequestResult.equals("done"))
                                {
                                    // заполнение анкеты доступно
                                    send_button.setEnabled(true);

                                }
                                else
                                {
                                    send_button.setEnabled(false);
                                }

                                // The last progress step is shown, then this thread pauses 750 ms
                                // before the dialog is closed.
                                if (progressDialog != null)
                                {
                                    progressDialog.increment_progress();
                                    Thread.sleep(750);
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                // A non-empty err_txt replaces this fragment with AnketMsg
                                // carrying the result and message, without the placeholder check
                                // used when loading.
                                if (!RequestErrorText.equals(""))
                                {
                                    FragmentManager mng = getFragmentManager();
                                    Fragment frg = new AnketMsg();
                                    Bundle b = new Bundle();
                                    b.putString("result",RequestResult);
                                    b.putString("msg",RequestErrorText);
                                    frg.setArguments(b);

                                    mng.beginTransaction().replace(R.id.container, frg,"AnketMsg").commit();

                                }

                            }
                            catch (JSONException err)
                            {
                                Log.d("iTaxi", "JSON :" + err.getMessage());
                            }
                        }

                    }

                    // отправка изображения анкеты
                    if (msg.getData().getString("ActionName").equals("ApplyImageQuestionnaire"))
                    {
                        if (msg.arg2 != 10 && progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (msg.arg2 == 10)
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(msg.getData().getString("MessageText"));
                                String RequestResult = (String)jsonObject.get("result");
                                String RequestErrorText = (String)jsonObject.get("err_txt");

                                // On done, FieldID names the row and url its stored location; that
                                // row's value takes the url and its localPath is cleared, so the
                                // next sendAnket skips it and moves on to the next pending image
                                // or to the final save.
                                if (RequestResult.equals("done"))
                                {
                                    String FieldID = (String)jsonObject.get("FieldID");
                                    String FilePath = (String)jsonObject.get("url");

                                    // в списке изменяем поле на сохраненное в базе значение
                                    for (int i = 0; i < app.items.size(); i++)
                                     {
                                        if (app.items.get(i).nameField.equals(FieldID))
                                        {
                                            app.items.get(i).value = FilePath;
                                            app.items.get(i).localPath = "";

                                            break;
                                        }
                                     }

                                    sendAnket();


                                }
                                else
                                {
                                    // On any other result the error is shown on the send button,
                                    // the dialog is closed and the chain stops with the remaining
                                    // images unsent.
                                    Snackbar.make(RootView.findViewById(R.id.send_anket), RequestErrorText, Snackbar.LENGTH_LONG).show();
                                    if (progressDialog != null)
                                    {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                }

                            }
                            catch (JSONException err)
                            {
                                Log.d("iTaxi", "JSON :" + err.getMessage());
                            }
                        }

                    }

                }
                
                // Ticker message: re-runs isAllFilled and enables or disables the send button to
                // match.
                if (msg.arg1 == 12)
                {
                    Button btnSend = (Button)RootView.findViewById(R.id.send_anket);
                    if (btnSend != null)
                    {
                        if (isAllFilled()) btnSend.setEnabled(true);
                        else btnSend.setEnabled(false);
                    }
                }

            }
            catch (Exception err)
            {
                Log.e("iTaxi",err.getMessage());
            }
        }
    };

    /**
     * Inflates the layout, loads the form when an id is stored, wires the list to app.items and
     * starts the once-a-second ticker. Loading happens only when savedInstanceState is null; on
     * re-creation the rows already in app.items are shown as they are and RowSelItemPos is
     * restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        RootView = inflater.inflate(R.layout.activity_form_anket, container, false);

        app = (TMainClassApp) m_activity.getApplication();

        refreshLayout =  (SwipeRefreshLayout)RootView.findViewById(R.id.refresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // A manual pull only stops the spinner; it does not request the form again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()                                                                 // свайп
            {
                refreshLayout.setRefreshing(false);
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
        anketId = prefs.getString("UUIDAnket", "");

        if (!anketId.equals("") && savedInstanceState == null)
        {
            if (refreshLayout != null)
            {
                // The spinner shows while the form loads and is stopped after 3 s at the latest;
                // the LoadQuestionnaire reply also stops it.
                refreshLayout.setRefreshing(true);

                refreshLayout.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }

            DriverRegistrationTask loginTask = new DriverRegistrationTask(m_activity, handler);
            loginTask.execute(new String[]{"LoadQuestionnaire", anketId});
        }

        final RecyclerView mRecyclerView = (RecyclerView)RootView.findViewById(R.id.AnketListView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(m_activity));

        Drawable divider;
        {
            final Activity activity = getActivity();
            // The TypedArray is recycled once the attribute has been read, as the platform
            // requires for obtainStyledAttributes.
            final TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = a.getDrawable(0);
            if (divider == null)
            {
                android.util.Log.w("DividerItem","@android:attr/listDivider was not set in the theme used for this DividerItemDecoration. Please set " +
                        "that attribute all call setDrawable()");
            }
            a.recycle();

            divider = getActivity().getDrawable(   R.drawable.vertical_divider);
        }


        mAdapter = new AnketAdapter (app.items, this);

        if (savedInstanceState == null)
        {
            // Shows any cached form at once, before the LoadQuestionnaire reply rebuilds it; the
            // adapter already exists here, so reloadAnket refreshes it.
            reloadAnket();
        }


        mRecyclerView.setAdapter(mAdapter);




        if (savedInstanceState != null)
        {
            RowSelItemPos = savedInstanceState.getInt("RowSelItemPos");
        }

        // Without a stored form id the host is switched to step 1.
        if (anketId.equals(""))
        {
            ((FormMainActivate)m_activity).showStep(1);
        }

        checkPermissions();

        running = true;
        new Thread()                                                    // фоновый процесс
        {
            @Override
            public void run()
            {
                try
                {
                    // Starting the tick 2 s in the past makes the first message go out on the
                    // first pass instead of after a second.
                    long last_maintain_tick = System.currentTimeMillis() - 2000;
                    while (running)
                    {
                        try
                        {
                            // The loop wakes every 200 ms and sends a message only when more than
                            // 1000 ms have passed, so messages arrive about once a second.
                            if ((System.currentTimeMillis() - last_maintain_tick) > 1000)    // раз в секунду
                            {
                                Message message = new Message();
                                message.what = 1;
                                message.arg1 = 12;
                                message.arg2 = 12;
                                handler.sendMessage(message);
                                last_maintain_tick = System.currentTimeMillis();
                            }

                            Thread.sleep(200);

                        } catch (Exception er) {
                            Log.e("iTaxi", "backgroundTimeService=>" + er.getMessage());
                        }
                    }
                }
                catch (Exception err)
                {
                    Log.e("iTaxi","backgroundTimeService2=>"+err.getMessage(),err);
                }
            }
        }.start();

        return RootView;
    }

    /**
     * Requests storage write and camera together with request code 123 when either one is missing;
     * the answer goes to the activity's permission callback, not to this fragment.
     */
    public void checkPermissions()
    {
        if ((ContextCompat.checkSelfPermission(m_activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(m_activity,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) )
        {
            ActivityCompat.requestPermissions(m_activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},
                    123);
        }
    }

    /**
     * Creates an empty, uniquely named file in the app's external Pictures directory, named JPEG_
     * plus a yyyyMMdd_HHmmss stamp and an underscore, then the digits createTempFile adds and
     * .jpg. The path is kept in mCurrentPhotoPath and the file is returned; an IOException from
     * creating it reaches the caller.
     */
    public final File createImageFile() throws IOException
    {
        File image = null;

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Keeps the activity for the other methods, refreshes the options menu and sets the menu_reg
     * title; the cast requires FormMainActivate as host.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        m_activity = activity;
        m_activity.invalidateOptionsMenu();
        ((FormMainActivate)m_activity).setTitle(R.string.menu_reg);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the selected row index is saved; the row data itself survives in app.items.
        outState.putInt("RowSelItemPos", RowSelItemPos);
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the flag here stops the ticker from posting further messages to a handler that
        // works on this fragment's view.
        running = false;
        super.onDestroyView();
    }
}
