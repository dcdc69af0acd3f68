/*
 * Shows a form as a RecyclerView of AnketItem rows and writes what the user enters back into those
 * same items. onCreateViewHolder picks a layout from the row's view type and gives the new holder
 * fresh listener objects of the matching kind. onBindViewHolder fills the views from the item,
 * points each listener at the holder's current adapter position and stores the holder in
 * item.viewHolder. The listeners then look up the row in items by that position and overwrite its
 * value, so items is state shared with the form that reads it when sending. Image rows load their
 * bitmap with a background ImageLoadTask tracked by uploadState. The footer's button and the photo
 * buttons hand control back to the form through sendAnket and startActivityForResult.
 */
package solrato.iTaxi.driver;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.taxi.AnketItem;
import app.taxi.AnketOption;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

import solrato.iTaxi.R;

/**
 * Holds no row state of its own: every value the user enters lives in the AnketItem objects of
 * items, which the listeners reach by index.
 */
public class AnketAdapter extends RecyclerView.Adapter {
    /**
     * Owning form, used for its activity, resources, sendAnket, result-starting calls and the
     * RowSelItemPos and mCurrentPhotoPath fields.
     */
    public FormAnket form;
    /**
     * Rows in display order; the adapter position of a row is its index here, and every listener
     * relies on that.
     */
    public ArrayList<AnketItem> items;

    /**
     * One holder class serves every row kind: bindViews looks up all known ids, and the
     * constructor overload used decides which listeners get attached.
     */
    public static class AnketViewHolder extends RecyclerView.ViewHolder {
        public TextView captionView = null;
        public TextView captionView2 = null;
        public mEditText valueEdit = null;
        public Spinner listSpinner=null;
        public Spinner list2Spinner=null;
        public DatePicker dateView=null;
        public ImageView photoView = null;
        public ImageButton photoButton = null;
        public ImageButton addFileButton = null;
        public Button sendButton = null;
        public SendClickListener footerListener = null;
        public PhotoPickListener photoListener = null;
        public CameraClickListener cameraListener = null;
        public TextChangeWatcher textListener = null;
        public DateChangeListener dateListener = null;
        public SpinnerListener listListener = null;
        public ParentSpinnerListener list2Listener = null;

        /**
         * Used for header and group rows, which get no listener.
         */
        public AnketViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }


        /**
         * Footer holder; the listener is attached only if the inflated layout has a send_anket
         * button.
         */
        public AnketViewHolder(View itemView, SendClickListener Func) {
            super(itemView);
            bindViews(itemView);
            if (sendButton != null) {
                footerListener = Func;
                sendButton.setOnClickListener(Func);
            }
        }

        /**
         * Only photoView is checked, so an image layout must also contain photo_button and
         * add_file_button, or the setOnClickListener calls throw. Tapping the photo itself opens
         * the camera, like the camera button.
         */
        public AnketViewHolder(View itemView, PhotoPickListener photoFunc, CameraClickListener cameraFunc) {
            super(itemView);
            bindViews(itemView);
            if (photoView != null) {
                photoListener = photoFunc;
                cameraListener = cameraFunc;
                addFileButton.setOnClickListener(photoFunc);
                photoButton.setOnClickListener(cameraFunc);
                photoView.setOnClickListener(cameraFunc);

            }
        }
        /**
         * Text row holder; the watcher is added once here, and each bind only moves its position.
         */
        public AnketViewHolder(View itemView, TextChangeWatcher Func) {
            super(itemView);
            bindViews(itemView);
            if (valueEdit != null){
                textListener=Func;
                valueEdit.addTextChangedListener(Func);
                // Reassigning the same text calls the TextChangeWatcher again, and once the field
                // has focus that stores the shown text into the row's value.
                valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        EditText et = (EditText) v;
                        et.setText(et.getText().toString());
                    }
                });
            }
        }
        /**
         * The date listener is only stored here; onBindViewHolder attaches it through
         * DatePicker.init together with the initial date.
         */
        public AnketViewHolder(View itemView, DateChangeListener dFunc) {
            super(itemView);
            bindViews(itemView);

            if (dateView != null){
                dateListener=dFunc;
            }
        }
        /**
         * Single list row holder with one spinner listener.
         */
        public AnketViewHolder(View itemView, SpinnerListener listFunc) {
            super(itemView);
            bindViews(itemView);

            if (listSpinner != null){
                listListener=listFunc;
                listSpinner.setOnItemSelectedListener(listFunc);
            }
        }
        /**
         * Two-level list row: list2Spinner holds parent options and listSpinner the children of
         * the chosen parent.
         */
        public AnketViewHolder(View itemView, SpinnerListener listFunc, ParentSpinnerListener list2Func) {
            super(itemView);
            bindViews(itemView);

            if (listSpinner != null){
                listListener=listFunc;
                listSpinner.setOnItemSelectedListener(listFunc);
            }
            if (list2Spinner != null){
                list2Listener=list2Func;
                list2Spinner.setOnItemSelectedListener(list2Func);
            }
        }

        /**
         * findViewById returns null for ids the inflated layout lacks, so most of these fields
         * stay null for any given row kind, and the constructors test the one they need before
         * use.
         */
        public final void bindViews(View view) {
            captionView = (TextView) view.findViewById(R.id.text_caption);
            captionView2 = (TextView) view.findViewById(R.id.text_caption2);
            valueEdit = (mEditText) view.findViewById(R.id.text_val);
            listSpinner=(Spinner)view.findViewById(R.id.anket_list);
            list2Spinner=(Spinner)view.findViewById(R.id.anket_list2);
            dateView=(DatePicker)view.findViewById(R.id.anket_datetime);
            photoView=(ImageView)view.findViewById(R.id.anket_foto);
            photoButton = (ImageButton) view.findViewById(R.id.photo_button);
            addFileButton = (ImageButton) view.findViewById(R.id.add_file_button);
            sendButton = (Button) view.findViewById(R.id.send_anket);
        }
    }

    /**
     * Sends the whole form; the footer row carries no data of its own.
     */
    public class SendClickListener implements  View.OnClickListener{
        @Override
        public void onClick(View v) {
            form.sendAnket();
        }
    }

    /**
     * Downloads one image off the main thread and stores it on the row it was started for.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Row index captured when the task starts; onPostExecute writes to items at this index
         * even if rows have moved since.
         */
        public int position = 0;

        public ImageLoadTask(int position) {
            this.position = position;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            // Only the first parameter is used; a call with no parameters throws
            // ArrayIndexOutOfBoundsException, which the catch below logs.
            String URL = params[0];
            Bitmap myBitmap=null;
            try {
                // Spaces are percent-encoded so URL accepts a path containing them, for example "a
                // b.jpg" becomes "a%20b.jpg"; no other characters are encoded.
                String url = URL.replace(" ","%20");
                Log.d("iTaxi", "StartLoad: "+url);

                // try-with-resources closes the stream whether or not decoding succeeds;
                // decodeStream returns null for data it cannot decode.
                try (java.io.InputStream in = new URL(url).openStream()) {
                    myBitmap = BitmapFactory.decodeStream(in);
                }
                if(myBitmap!=null)
                    Log.d("iTaxi", "FinishLoad: "+url);
                else
                    Log.d("iTaxi", "FinishLoad ERROR ");
            } catch (Exception e) {
                // Any network or decode error ends here and the task returns null, which
                // onPostExecute treats like a finished load.
                Log.e("iTaxi" , String.valueOf(e.getMessage()) );
            }
            return myBitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            try {
                // A null result still sets uploadState to 2, so a failed load is not started again.
                // Later binds then show an empty image. If the list has shrunk since the task
                // started, get throws and the catch only logs it.
                items.get(position).bitmap=result;
                items.get(position).uploadState=2;
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("iTaxi" , e.getMessage() );
            }
        }
    };

    /**
     * Gallery button listener; one instance per holder, re-aimed at a row on each bind through
     * setPosition.
     */
    public class PhotoPickListener implements View.OnClickListener {
        public int position =0;

        public void setPosition(int _posttion) {
            position = _posttion;
        }

        @Override
        public void onClick(View v){
            // The row is recorded on the form before the picker opens, since position is also sent
            // only as an intent extra.
            form.RowSelItemPos=position;
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            intent.putExtra("position", position);
            // Request code 3 is the gallery pick; the camera listener uses 4.
            form.startActivityForResult(intent, 3);

        }
    }
    /**
     * Camera listener for image rows, re-aimed at a row on each bind like PhotoPickListener.
     */
    public class CameraClickListener implements View.OnClickListener {
        public int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            form.RowSelItemPos = position;
            // The permission request is made but not waited for: the capture intent below is
            // started in the same click either way.
            try {
                if (ContextCompat.checkSelfPermission(form.m_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(form.m_activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(form.m_activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            123);
                }
            }catch (Exception ex) {
                Log.e("iTaxi", "\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 " + ex.getMessage());
            }
            // Any failure while building the target file or starting the camera is logged and the
            // click does nothing further.
            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                File storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);

                // This first localPath is replaced a few lines below by the path of the file
                // createImageFile makes, so the DCIM name is not the one the row keeps.
                Uri uri = Uri.fromFile(new File(storageDir, timeStamp + ".jpg"));
                form.app.items.get(position).localPath = uri.toString();

                // The camera app is given a content URI from the FileProvider with the authority
                // "solrato.iTaxi.provider", which must match a provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(form.m_activity,
                        "solrato.iTaxi.provider",
                        form.createImageFile());
                // Writes to form.app.items rather than to this adapter's items, so that list must
                // use the same indexes for the row to be matched.
                form.app.items.get(position).localPath = form.mCurrentPhotoPath;

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 4 marks a camera capture, as opposed to 3 for a gallery pick.
                form.startActivityForResult(takePictureIntent, 4);
            } catch (Exception ex) {
                Log.e("iTaxi", "\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0 " + ex.getMessage());
            }
        }
    }

    /**
     * Copies typed text into the row's value; position is moved by setPosition on every bind
     * because holders are reused across rows.
     */
    public class  TextChangeWatcher implements TextWatcher{
        public int position=0;
        @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A row not bound yet has no viewHolder and is skipped, so input before the first
                // bind is not stored.
                if (items.get(position).viewHolder!=null)
                    if(((AnketViewHolder) items.get(position).viewHolder).valueEdit.isFocused()) {
                        Log.e("iTaxi","=>"+s.toString()+" pos:"+position);
                        // Only edits made while the field has focus are stored, so setText during
                        // binding, which also fires this watcher, does not overwrite another row's
                        // value when a holder is reused.
                        items.get(position).value = s.toString();
                    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        public void setPosition(int _position) {
            position = _position;
        }
    }

    /**
     * Stores the picked date as text in the row's value in the form dd.MM.yyyy followed by
     * "T00:00:00", the same pattern onBindViewHolder parses back.
     */
    public class  DateChangeListener implements DatePicker.OnDateChangedListener{
        public int position =0;

        public void setPosition(int _posttion) {
            position = _posttion;
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Day and month are zero-padded to two digits: day 5 gives "05." and day 12 gives
            // "12.".
            if (dayOfMonth<=9) {
                items.get(position).value = "0" + dayOfMonth + ".";
            }else{
                items.get(position).value = ""+ dayOfMonth + ".";
            }
            // monthOfYear is zero-based, so it is raised by one: index 2 gives "03." and index 11
            // gives "12.".
            if (monthOfYear+1<=9) {
                items.get(position).value+="0"+(monthOfYear+1)+".";
            }else{
                items.get(position).value+=(monthOfYear+1)+".";
            }
            // The year is appended as is, with no padding, and the time is always midnight.
            items.get(position).value+=year;
            items.get(position).value=items.get(position).value+"T00:00:00";
        }
    }
    /**
     * Turns a spinner index into an option id in the row's value; used alone for list rows and as
     * the child spinner of list2 rows.
     */
    public class SpinnerListener implements AdapterView.OnItemSelectedListener {
        public int position=0;

        public void setPosition(int _posttion) {
            position = _posttion;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
            try {
                // Once a parent has been chosen, the spinner shows filteredOptions, so pos indexes
                // that list; otherwise it indexes the full items list as bound for a plain list
                // row.
                if (items.get(position).filteredOptions.size()>0) {
                    // An index past the end leaves value unchanged: with three filtered options,
                    // pos 3 returns here.
                    if (pos >= items.get(position).filteredOptions.size()) {
                        return;
                    }
                    String selected = (String) parent.getAdapter().getItem(pos);
                    items.get(position).value = items.get(position).filteredOptions.get(pos).id;
                } else {
                    // Same guard for the unfiltered list: pos must be below items.size().
                    if (items.get(position).items.size() <= pos){
                        return;
                    }
                    items.get(position).value = items.get(position).items.get(pos).id;
                }
            }catch (Exception ex) {
                Log.e("iTaxi" , "ItemSelected:" + ex.getMessage() );
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)  {

        }
    }

    /**
     * Handles a new parent choice in a list2 row by rebuilding the child spinner with only the
     * options whose id2 equals the parent's id.
     */
    public class ParentSpinnerListener implements AdapterView.OnItemSelectedListener {
        public int position=0;

        public void setPosition(int _posttion) {
            position = _posttion;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
            // Rows without parent options, null or empty, are left untouched.
            if (items.get(position).items2 == null) {
                return;
            }else{
                if (items.get(position).items2.size()==0){
                    return;
                }
                // pos indexes items2 in the same order the parent adapter was filled in
                // onBindViewHolder.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(form.m_activity, R.layout.spinner_item);
                String selectedParent = items.get(position).items2.get(pos).id;
                // Rebuild the child list with the options of the selected parent
                items.get(position).filteredOptions.clear();
                // If the current value is not among the new parent's children, selectPos stays 0
                // and the first child is shown selected.
                int selectPos=0;
                for (int i=0; i<items.get(position).items.size();i++)
                    if (selectedParent.equals(items.get(position).items.get(i).id2)){
                        dataAdapter.add(items.get(position).items.get(i).name);
                        // value is compared by id, so a child keeps its selection only if it
                        // belongs to the chosen parent; for example, with value "7" and a child of
                        // id "7" listed third, selectPos becomes 2.
                        if (items.get(position).value.equals(items.get(position).items.get(i).id)) {
                            selectPos = dataAdapter.getCount() - 1;
                            items.get(position).value = items.get(position).items.get(i).id;
                        }
                        // Copies of the matching options go into filteredOptions, in the order
                        // shown, so SpinnerListener can map a child index back to its id.
                        AnketOption option = new AnketOption();
                        option.name=items.get(position).items.get(i).name;
                        option.id=items.get(position).items.get(i).id;
                        option.id2=items.get(position).items.get(i).id2;
                        items.get(position).filteredOptions.add(option);
                    }
                // Reaches the child spinner through the holder stored on the row at bind time; a
                // row never bound would throw NullPointerException here.
                dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                ((AnketViewHolder)items.get(position).viewHolder).listSpinner.setAdapter(dataAdapter);
                ((AnketViewHolder)items.get(position).viewHolder).listSpinner.setSelection(selectPos);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)  {

        }
    }

    /**
     * Keeps the list by reference, so changes made here to its items are seen by the form, and the
     * form's changes show here after a notify.
     */
    public AnketAdapter(ArrayList<AnketItem> _items, FormAnket _anketFragment){
        items=_items;
        form=_anketFragment;
        LayoutInflater.from(form.m_activity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position){
        // Any other typeItem yields -3; a null typeItem throws NullPointerException from the
        // string switch.
        int res=-3;
        switch (items.get(position).typeItem)
        {
            case "header":
                res = -1;
                break;
            case "text":
                res = 1;
                break;
            case "footer":
                res = -2;
                break;
            case "date":
                res = 2;
                break;
            case "group":
                res = 6;
                break;
            case "image":
                res = 3;
                break;
            case "list":
                res = 4;
                break;
            case "list2":
                res = 5;
                break;
        }
        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Everything in this method runs inside one try, so an exception in any step is logged and
        // the rest of the bind for that row is skipped.
        try {
            // getIdentifier returns 0 when resName names no string resource.
            int resId = form.getResources().getIdentifier(items.get(position).resName, "string", form.m_activity.getPackageName());
            // The holder is stored on the row so that listeners, which hold only a position, can
            // reach this row's views later.
            items.get(position).viewHolder=holder;
            // The resource caption is used only when caption is empty and the key resolves. When
            // isOptional is 0, " *" is appended, so "Name" shows as "Name *".
            if (items.get(position).caption.equals("") && resId != 0) {
                resId = form.getResources().getIdentifier(items.get(position).resName, "string", form.m_activity.getPackageName());
                if (items.get(position).isOptional != 0) {
                    ((AnketViewHolder) holder).captionView.setText(resId);
                } else {
                    ((AnketViewHolder) holder).captionView.setText(resId);
                    ((AnketViewHolder) holder).captionView.setText(((AnketViewHolder) holder).captionView.getText().toString() + " *");
                }
            } else {
                if (items.get(position).isOptional != 0) {
                    ((AnketViewHolder) holder).captionView.setText(items.get(position).caption);
                } else {
                    ((AnketViewHolder) holder).captionView.setText(items.get(position).caption + " *");
                }
            }
            ((AnketViewHolder) holder).captionView.setText(((AnketViewHolder) holder).captionView.getText().toString());

            // A value with a space between date and time is accepted as well as one with 'T'. An
            // empty or unparsable value leaves dDate null, and the picker then starts at the
            // current date.
            if (items.get(position).typeItem.equals("date")) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.ENGLISH);
                java.util.Date dDate = null;
                try {
                    dDate = formatter.parse(items.get(position).value.replace(" ", "T"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                ((AnketViewHolder) holder).dateListener.setPosition(holder.getAdapterPosition());
                Calendar calendar = new GregorianCalendar();
                if (dDate != null) calendar.setTime(dDate);
                int hourOfDay = calendar.get(Calendar.YEAR);
                int minute = calendar.get(Calendar.MONTH);
                int second = calendar.get(Calendar.DATE);
                ((AnketViewHolder) holder).dateView.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), ((AnketViewHolder) holder).dateListener);
            }

            // showButton "full" shows both buttons, "foto" only the camera button, and "pic" only
            // the gallery button. Any other mode leaves visibility as the layout or a recycled
            // view left it.
            if (items.get(position).typeItem.equals("image")) {
                // item and items.get(position) are the same object; both forms are used below.
                AnketItem item = items.get(position);
                String uri = items.get(position).localPath;
                items.get(position).viewHolder = holder;
                ((AnketViewHolder) holder).photoListener.setPosition(holder.getAdapterPosition());
                ((AnketViewHolder) holder).cameraListener.setPosition(holder.getAdapterPosition());
                if (item.showButton.equals("full")) {
                    ((AnketViewHolder) holder).photoButton.setVisibility(View.VISIBLE);
                    ((AnketViewHolder) holder).addFileButton.setVisibility(View.VISIBLE);
                }
                if (item.showButton.equals("foto")) {
                    ((AnketViewHolder) holder).photoButton.setVisibility(View.VISIBLE);
                    ((AnketViewHolder) holder).addFileButton.setVisibility(View.INVISIBLE);
                }
                if (item.showButton.equals("pic")) {
                    ((AnketViewHolder) holder).photoButton.setVisibility(View.INVISIBLE);
                    ((AnketViewHolder) holder).addFileButton.setVisibility(View.VISIBLE);
                }
                // uploadState: 0 - not loaded, 1 - loading, 2 - loaded
                if (!items.get(position).value.equals("") && items.get(position).uploadState==0) {
                    // uploadState is set to 1 right after starting the task, so further binds of
                    // this row do not start a second load. While it is 1, the branches below show
                    // the current bitmap or clear the view.
                    new ImageLoadTask(position).execute(app.taxi.AppConfig.serviceUrl(form.m_activity, "https://files.example/dw2//" + items.get(position).value));
                    items.get(position).uploadState=1;
                }else if (!items.get(position).value.equals("") && items.get(position).uploadState==2 ) {
                    ((AnketViewHolder) holder).photoView.setImageBitmap(items.get(position).bitmap);
                }else if (items.get(position).bitmap == null) {
                        ((AnketViewHolder) holder).photoView.setImageBitmap(null);
                }else{
                        ((AnketViewHolder) holder).photoView.setImageBitmap(items.get(position).bitmap);
                    }
                ((AnketViewHolder) holder).photoView.setClipToOutline(true);

                // The secondary caption of an image row never gets " *", whatever isOptional is.
                resId = form.getResources().getIdentifier(items.get(position).resName2, "string", form.m_activity.getPackageName());
                items.get(position).viewHolder=holder;
                if (items.get(position).caption2.equals("") && resId != 0) {
                    resId = form.getResources().getIdentifier(items.get(position).resName2, "string", form.m_activity.getPackageName());
                    if (items.get(position).isOptional != 0) {
                        ((AnketViewHolder) holder).captionView2.setText(resId);
                    } else {
                        ((AnketViewHolder) holder).captionView2.setText(resId);
                        ((AnketViewHolder) holder).captionView2.setText(((AnketViewHolder) holder).captionView2.getText().toString() );
                    }
                } else {
                    if (items.get(position).isOptional != 0) {
                        ((AnketViewHolder) holder).captionView2.setText(items.get(position).caption2);
                    } else {
                        ((AnketViewHolder) holder).captionView2.setText(items.get(position).caption2);
                    }
                }
                ((AnketViewHolder) holder).captionView2.setText(((AnketViewHolder) holder).captionView2.getText().toString());
            }

            Log.d("iTaxi", items.get(position).typeItem);
            // A footer has nothing to fill; the check only requires that its holder was built with
            // a send listener, and a null one throws into the outer catch.
            if (items.get(position).typeItem.equals("footer")) {
                SendClickListener footerListener = ((AnketViewHolder) holder).footerListener;
                holder.getAdapterPosition();
                Objects.requireNonNull(footerListener);
            }
            // The text is set after the mask and hint, and the field is not focused then, so the
            // watcher does not copy it back into value.
            if (items.get(position).typeItem.equals("text")) {
                ((AnketViewHolder) holder).textListener.setPosition(holder.getAdapterPosition());
                if (!items.get(position).mask.equals("")) {
                    ((AnketViewHolder) holder).valueEdit.setMask(items.get(position).mask);
                    ((AnketViewHolder) holder).valueEdit.setHint(items.get(position).hint);
                    String tmpText=items.get(position).value;
                    Log.e("iTaxi","SetText:"+tmpText+" pos:"+position);
                    ((AnketViewHolder) holder).valueEdit.setText(tmpText);
                } else {
                    ((AnketViewHolder) holder).valueEdit.setMask(items.get(position).mask);
                    ((AnketViewHolder) holder).valueEdit.setHint(items.get(position).hint);
                    ((AnketViewHolder) holder).valueEdit.setText(items.get(position).value);
                }
            }
            // The spinner shows every option of the row; selPos points at the option whose id
            // equals value, and stays 0 when none does.
            if (items.get(position).typeItem.equals("list")) {
                ((AnketViewHolder) holder).listListener.setPosition(holder.getAdapterPosition());
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(form.m_activity, R.layout.spinner_item);
                int selPos=0;
                for (int i=0;i<items.get(position).items.size();i++) {
                    dataAdapter.add(items.get(position).items.get(i).name);
                    // If several options share the id, the last one wins, since the loop keeps
                    // overwriting selPos.
                    if (items.get(position).value.equals(items.get(position).items.get(i).id)) selPos=i;
                }
                dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                ((AnketViewHolder) holder).listSpinner.setAdapter(dataAdapter);
                ((AnketViewHolder) holder).listSpinner.setSelection(selPos);
            }
            if (items.get(position).typeItem.equals("list2")) {
                ((AnketViewHolder) holder).listListener.setPosition(holder.getAdapterPosition());
                ((AnketViewHolder) holder).list2Listener.setPosition(holder.getAdapterPosition());
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(form.m_activity, R.layout.spinner_item);
                ArrayAdapter<String> parentDataAdapter = new ArrayAdapter<String>(form.m_activity, R.layout.spinner_item);
                // The parent of the current value is found through the matching option's id2; with
                // no match parentCode stays empty.
                String parentCode="";
                for (int i=0;i<items.get(position).items.size();i++){
                    // Every item is scanned, so when ids repeat, the last match decides the
                    // parent.
                    if (items.get(position).items.get(i).id.equals(items.get(position).value)) {
                        parentCode=items.get(position).items.get(i).id2;
                    }
                }
                // Listeners are detached while the spinners are refilled
                ((AnketViewHolder) holder).listSpinner.setOnItemSelectedListener(null);
                ((AnketViewHolder) holder).list2Spinner.setOnItemSelectedListener(null);
                int selParentPos = 0;
                // A list2 row must have non-null items2, or this loop throws and binding
                // stops.
                for (int i = 0; i < items.get(position).items2.size(); i++) {
                    parentDataAdapter.add(items.get(position).items2.get(i).name);
                    // The parent spinner starts on the value's parent, or on the first parent when
                    // parentCode matches none.
                    if (parentCode.equals( items.get(position).items2.get(i).id )) selParentPos = i;
                }
                parentDataAdapter.setDropDownViewResource(R.layout.spinner_item);
                ((AnketViewHolder) holder).list2Spinner.setAdapter(parentDataAdapter);
                ((AnketViewHolder) holder).list2Spinner.setSelection(selParentPos);

                // The child spinner lists only children of parentCode, so its indexes differ from
                // items until ParentSpinnerListener sets filteredOptions for SpinnerListener to
                // use.
                int selPos=0;
                for (int i=0;i<items.get(position).items.size();i++) {
                    if (parentCode.equals( items.get(position).items.get(i).id2)) {
                        dataAdapter.add(items.get(position).items.get(i).name);
                        // selPos counts within the filtered adapter: the third matching child
                        // gives 2, whatever its index in items.
                        if (items.get(position).value.equals( items.get(position).items.get(i).id)) {
                            selPos = dataAdapter.getCount() - 1;
                        }
                    }
                }
                dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                ((AnketViewHolder) holder).listSpinner.setAdapter(dataAdapter);
                ((AnketViewHolder) holder).listSpinner.setSelection(selPos);

                // Unlike the image row, the secondary caption of a list2 row gets " *" when
                // isOptional is 0.
                resId = form.getResources().getIdentifier(items.get(position).resName2, "string", form.m_activity.getPackageName());
                items.get(position).viewHolder=holder;
                if (items.get(position).caption2.equals("") && resId != 0) {
                    resId = form.getResources().getIdentifier(items.get(position).resName2, "string", form.m_activity.getPackageName());
                    if (items.get(position).isOptional != 0) {
                        ((AnketViewHolder) holder).captionView2.setText(resId);
                    } else {
                        ((AnketViewHolder) holder).captionView2.setText(resId);
                        ((AnketViewHolder) holder).captionView2.setText(((AnketViewHolder) holder).captionView2.getText().toString() + " *");
                    }
                } else {
                    if (items.get(position).isOptional != 0) {
                        ((AnketViewHolder) holder).captionView2.setText(items.get(position).caption2);
                    } else {
                        ((AnketViewHolder) holder).captionView2.setText(items.get(position).caption2 + " *");
                    }
                }
                ((AnketViewHolder) holder).captionView2.setText(((AnketViewHolder) holder).captionView2.getText().toString());
                ((AnketViewHolder) holder).listSpinner.setOnItemSelectedListener(((AnketViewHolder) holder).listListener);
                ((AnketViewHolder) holder).list2Spinner.setOnItemSelectedListener(((AnketViewHolder) holder).list2Listener);
            }
        }catch (Exception ex)
        {
            // A failed bind leaves the holder showing whatever the steps before the exception had
            // set, possibly values of a previously bound row.
            Log.e("iTaxi" , "Ошибка :" + ex.getMessage() );
        }
    }

    /**
     * Inflates one layout per view type and passes a new listener for that type, so each holder
     * owns its own listener objects.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type with no branch below, such as -3.
        AnketViewHolder mHolder = null;
        if (viewType==-1) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_header, parent, false);
            mHolder = new AnketViewHolder(mItemView);
        }
        if (viewType==-2) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_footer, parent, false);
            mHolder = new AnketViewHolder(mItemView, new SendClickListener());
        }
        if (viewType==1) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_text, parent, false);
            mHolder = new AnketViewHolder(mItemView, new TextChangeWatcher());
        }
        if (viewType==2) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_data, parent, false);
            mHolder = new AnketViewHolder(mItemView, new DateChangeListener());
        }
        if (viewType==3) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_image, parent, false);
            mHolder = new AnketViewHolder(mItemView, new PhotoPickListener(),new CameraClickListener());
        }
        if (viewType==4) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_list, parent, false);
            mHolder = new AnketViewHolder(mItemView, new SpinnerListener());
        }
        if (viewType==5) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_list2, parent, false);
            mHolder = new AnketViewHolder(mItemView, new SpinnerListener(), new ParentSpinnerListener());
        }

        // Group rows, like headers, use the plain constructor and only show captions.
        if (viewType==6) {
            View mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anket_group, parent, false);
            mHolder = new AnketViewHolder(mItemView);
        }
        return mHolder;
    }

}
