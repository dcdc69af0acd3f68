/*
 * Renders order rows in a RecyclerView either as order cards (type 1) or as a sort-direction row
 * (type 2). getItemViewType passes each item's type to onCreateViewHolder, which inflates the
 * matching layout and attaches a per-holder OrderClickListener. For cards it also records the
 * card's initial background and alpha. onBindViewHolder fills the views from the item, preferences
 * and config, and falls back on those recorded defaults. ImageLoadTask fetches photos, stores the
 * bitmap on the item and triggers a full rebind. Clicking an active order asks the server for its
 * details through MainActivity, and clicking the sort row flips the application's mode and reloads
 * the list.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.TMainClassApp;
import app.measurement.Stopwatch;

/**
 * Items are held as Object and cast to OrderPoint on every access, so the list must contain only
 * OrderPoint instances.
 */
public class OrderListAdapter extends RecyclerView.Adapter {
    /**
     * The constructor stores the caller's list directly, without copying it; binding reads it and
     * ImageLoadTask writes photo fields into its elements.
     */
    public ArrayList<Object> items;

    public Context context = null;

    /**
     * Taken from the application object in the constructor; its showTimeOrder value chooses clock
     * time over a countdown.
     */
    public ManagementConfig config = null;
    /**
     * Default shared preferences, read again on every bind for the theme choice.
     */
    public SharedPreferences prefs = null;

    /**
     * Despite its name, this holds the card background color list of the most recently created
     * order card, and it is used when an item has no card color of its own.
     */
    public ColorStateList defaultTextColors = null;
    /**
     * The card alpha taken from the layout, restored on active rows after inactive rows have
     * dimmed the card to 0.6.
     */
    public float defaultAlpha  = 0;

    @Override
    public int getItemViewType(int position)
    {
        // The returned type picks the layout in onCreateViewHolder: 1 for an order card, 2 for the
        // sort row.
        OrderPoint item = (OrderPoint) items.get(position);
        return item.type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        OrderPoint item = (OrderPoint) items.get(position);
        OrderViewHolder holder_V=(OrderViewHolder)holder;

        int userChoicedTheme = 0;

        // A value of 1 forces black text on the parameter chips and colored text on the comment
        // labels; other values leave the text colors alone.
        userChoicedTheme=Integer.parseInt(prefs.getString("UseInthernalTheme", "0"));

        // Each holder owns its listener, and updating its position here keeps a click on a
        // recycled view tied to the row the view now shows.
        OrderClickListener listener= holder_V.clickListener;
        if (listener != null ) {
            listener.position = position;
        }

        // Stays empty when nearestTime is not 0, 1 or 2, so the time view is cleared for such
        // rows.
        String timeInfo = "";
        String distanceInfo = "";

        try {

            if (item.type==1) {

                // The time color is set on every branch because recycled views keep the color the
                // previous row gave them; the street view's colors serve as the neutral default.
                if(item.jamsTime>0)
                {
                    if( item.nearestTime == 0 || item.nearestTime == 1)
                    {
                        // Green while the deadline is still later than warnTime, red once it is
                        // not; for example, a deadline at 10:30 with warnTime at 10:20 gives
                        // green.
                        if (item.deadline>item.warnTime)
                        {
                            holder_V.timeInfo.setTextColor(Color.GREEN);
                        }
                        else
                        {
                            holder_V.timeInfo.setTextColor(Color.RED);
                        }
                    }
                    else
                    {
                        holder_V.timeInfo.setTextColor(holder_V.streetInfo.getTextColors());
                    }

                }
                else
                {
                    holder_V.timeInfo.setTextColor(holder_V.streetInfo.getTextColors());
                }

                // For mode 1 this is the remaining time until the deadline with a (C) suffix, or
                // with showTimeOrder 1 the deadline as HH:mm in the device time zone plus the
                // suffix.
                if (item.nearestTime ==1) {
                    timeInfo=new Stopwatch().formatDaysHoursMinutes(item.deadline- System.currentTimeMillis());
                    timeInfo=timeInfo+"(C)";
                    if (config.showTimeOrder == 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        Date datetime = new Date(item.deadline);
                        String dateString = sdf.format(datetime);
                        timeInfo=dateString+"(C)";
                    }
                }

                // Mode 0 shows the same countdown or clock time without the suffix.
                if (item.nearestTime ==0) {
                    timeInfo=new Stopwatch().formatDaysHoursMinutes(item.deadline- System.currentTimeMillis());
                    if (config.showTimeOrder == 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        Date datetime = new Date(item.deadline);
                        String dateString = sdf.format(datetime);
                        timeInfo=(dateString);
                    }
                }

                // Mode 2 shows the urgent label instead of any time.
                if (item.nearestTime ==2) {
                    timeInfo=context.getResources().getString(R.string.urgent);
                }

                //Common parameters
                    holder_V.shortParam1.setText(item.param1);
                    Drawable buttonDrawable = context.getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, context.getTheme());

                    // The theme highlight color tints chips whose item color is -1; an attribute
                    // with no color yields 0.
                    int defaultColor = getThemeColor(context, R.attr.colorControlHighlight);

                try {
                    // -1 means the item has no color. Otherwise the int becomes a #RRGGBB string:
                    // 0xFF00 gives ff00, padded to 00ff00, then #00ff00, and SRC_ATOP paints it
                    // over the drawable's shape. A value that needs seven hex digits gives a
                    // string parseColor rejects, and the catch below then skips the rest of this
                    // block.
                    if(item.bgColor1!=-1) {
                        String s = Integer.toHexString(item.bgColor1);
                        while (s.length() < 6)
                            s = "0" + s;

                        s = "#" + s;

                        buttonDrawable.setColorFilter(Color.parseColor(s), PorterDuff.Mode.SRC_ATOP);
                        holder_V.shortParam1.setBackground(buttonDrawable);

                    }else
                    {
                        // MULTIPLY blends the theme color with the drawable's own colors instead
                        // of replacing them.
                        buttonDrawable.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
                        holder_V.shortParam1.setBackground(buttonDrawable);
                    }

                    //Common parameters
                    holder_V.shortParam2.setText(item.param2);
                    buttonDrawable = context.getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, context.getTheme());
                    if(item.bgColor2!=-1) {
                        String s = Integer.toHexString(item.bgColor2);
                        while (s.length() < 6)
                            s = "0" + s;

                        s = "#" + s;

                        buttonDrawable.setColorFilter(Color.parseColor(s), PorterDuff.Mode.SRC_ATOP);
                        holder_V.shortParam2.setBackground(buttonDrawable);
                    } else
                    {
                        buttonDrawable.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
                        holder_V.shortParam2.setBackground(buttonDrawable);
                    }

                    holder_V.shortParam3.setText(item.param3);
                    buttonDrawable = context.getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, context.getTheme());
                    if(item.bgColor3!=-1) {
                        String s = Integer.toHexString(item.bgColor3);
                        while (s.length() < 6)
                            s = "0" + s;

                        s = "#" + s;

                        // This third chip blends its item color with MULTIPLY, so the drawable's
                        // shading shows through, unlike the SRC_ATOP used on the first two chips.
                        buttonDrawable.setColorFilter(Color.parseColor(s), PorterDuff.Mode.MULTIPLY);
                        holder_V.shortParam3.setBackground(buttonDrawable);
                    }
                    else
                    {
                        buttonDrawable.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
                        holder_V.shortParam3.setBackground(buttonDrawable);
                    }

                    if (userChoicedTheme == 1) {
                        holder_V.shortParam1.setTextColor(Color.BLACK);
                        holder_V.shortParam2.setTextColor(Color.BLACK);
                        holder_V.shortParam3.setTextColor(Color.BLACK);
                    }

                // findViewById leaves this field null when the inflated layout lacks the id, hence
                // the check; an empty comment gets no background.
                if (holder_V.dopComment1 != null) {
                    holder_V.dopComment1.setText(item.dopComment1);
                    if (!item.dopComment1.equals("")) {
                        buttonDrawable = context.getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, context.getTheme());

                        if (item.commentColor != -1) {
                            String s = Integer.toHexString(item.commentColor);

                            while (s.length() < 6)
                                s = "0" + s;

                            s = "#" + s;

                            buttonDrawable.setColorFilter(Color.parseColor(s), PorterDuff.Mode.MULTIPLY);
                            if (userChoicedTheme == 1)
                                holder_V.dopComment1.setTextColor(Color.BLACK);
                        } else {
                            // Without a comment color the label gets no background, and under
                            // theme 1 it gets green text instead of black.
                            buttonDrawable = null;
                            if (userChoicedTheme == 1)
                                holder_V.dopComment1.setTextColor(Color.GREEN);
                        }
                        holder_V.dopComment1.setBackground(buttonDrawable);
                    } else {
                        holder_V.dopComment1.setBackground(null);
                    }
                }

                    if(holder_V.dopComment2!=null) {
                        holder_V.dopComment2.setText(item.dopComment2);
                        if(!item.dopComment2.equals("")) {
                            buttonDrawable = context.getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, context.getTheme());

                            if (item.comment2Color != -1) {
                                String s = Integer.toHexString(item.comment2Color);
                                while (s.length() < 6)
                                    s = "0" + s;

                                s = "#" + s;

                                buttonDrawable.setColorFilter(Color.parseColor(s), PorterDuff.Mode.MULTIPLY);
                                if (userChoicedTheme == 1)
                                    holder_V.dopComment2.setTextColor(Color.BLACK);
                            } else {
                                // Same rule as the first comment label, but theme 1 gives white
                                // text here.
                                buttonDrawable = null;
                                if (userChoicedTheme == 1)
                                    holder_V.dopComment2.setTextColor(Color.WHITE);
                            }
                            holder_V.dopComment2.setBackground(buttonDrawable);
                        }else
                        {
                            holder_V.dopComment2.setBackground(null);
                        }
                    }
                    // Empty text collapses the view to zero height rather than hiding it, so any
                    // old text stays but takes no space. Non-empty text restores wrap-content
                    // height with 3-pixel margins and padding.
                    if(item.dopComment2_1.equals("")) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                0
                        );

                        holder_V.dopComment2_1.setLayoutParams(layoutParams);
                    }else
                    {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );

                        layoutParams.setMargins(3,3,3,3);
                        holder_V.dopComment2_1.setLayoutParams(layoutParams);
                        holder_V.dopComment2_1.setPadding(3,3,3,3);
                        holder_V.dopComment2_1.setText(item.dopComment2_1);
                    }

                    // Same collapse-or-show rule for the second extra line.
                    if(item.dopComment2_2.equals("")) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                0
                        );
                        holder_V.dopComment2_2.setLayoutParams(layoutParams);
                    }else
                    {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );

                        layoutParams.setMargins(3,3,3,3);
                        holder_V.dopComment2_2.setLayoutParams(layoutParams);
                        holder_V.dopComment2_2.setPadding(3,3,3,3);
                        holder_V.dopComment2_2.setText(item.dopComment2_2);
                    }

                } catch (Exception e) {
                    // A failure anywhere in the chip and comment block, such as a malformed color,
                    // is logged here so the photo, card and text steps below still run.
                    Log.d("iTaxi",e.getMessage());
                }

                // photoState 0 means not requested, 1 loading and 2 finished. Setting 1 right
                // after starting the task stops later binds from starting a second download. A
                // finished load with a null bitmap keeps the placeholder and is not retried.
                if(item.photoUrl.equals("")==false) {//Get Photo URL
                    if (item.photoState == 0) {
                        //Try load Photo
                        new ImageLoadTask(position).execute(new String[]{item.photoUrl});
                        item.photoState = 1;
                    } else if (item.photoState == 2 && item.photoBitmap != null) { //State OK
                        //Show Image
                        holder_V.photo.setImageBitmap(item.photoBitmap);
                    } else //No Photo
                    {
                        // Placeholder shown while loading or after a load that produced no bitmap.
                        holder_V.photo.setImageResource(R.drawable.profile);
                    }
                }else
                {
                    holder_V.photo.setImageResource(R.drawable.profile);
                }

                // Uses the same -1 rule and hex conversion as the chips; a card without its own
                // color gets the background recorded when a card was created.
                if(item.cardColor!=-1) {
                    String s = Integer.toHexString(item.cardColor);
                    while (s.length() < 6)
                        s="0"+s;

                    s="#"+s;

                    holder_V.cardView.setCardBackgroundColor(Color.parseColor(s));
                }
                else
                {
                    holder_V.cardView.setCardBackgroundColor(defaultTextColors);
                }


                if(holder_V.clientName!=null) {
                    // The name is parsed as HTML, so markup in it is rendered rather than shown as
                    // text.
                    holder_V.clientName.setText(Html.fromHtml(item.clientName));
                }

                if (holder_V.goodOrder != null) {
                    // INVISIBLE keeps the badge's space in the layout, and the text is cleared as
                    // well.
                    if (item.goodOrderText.equals("")) {
                        holder_V.goodOrder.setVisibility(View.INVISIBLE);
                        holder_V.goodOrder.setText("");
                    } else {
                        holder_V.goodOrder.setVisibility(View.VISIBLE);
                        holder_V.goodOrder.setText(item.goodOrderText);

                    }
                }

                if (holder_V.badOrder != null) {
                    if (item.badOrderText.equals("")) {
                        holder_V.badOrder.setVisibility(View.INVISIBLE);
                        holder_V.badOrder.setText("");

                    } else {
                        holder_V.badOrder.setVisibility(View.VISIBLE);
                        holder_V.badOrder.setText(item.badOrderText);


                    }
                }
                if (holder_V.endOrder != null) {
                    // The end text is rendered from HTML like the client name.
                    holder_V.endOrder.setText(Html.fromHtml(item.endText));
                }


                holder_V.timeInfo.setText(timeInfo);
                holder_V.streetInfo.setText(item.street);
                holder_V.commentInfo.setText(item.commentText);

                // 0 shows the letter B; any other value is shown as its number, so 3 shows 3.
                if (item.multiAddr == 0) {
                    holder_V.stopText.setText("B");
                }
                else
                {
                    holder_V.stopText.setText(""+item.multiAddr);
                }


                // Distance is shown only when jamsTime is positive. The length is divided by 1000
                // and rounded up, away from zero, to one decimal: 2301 gives 2.301 and then 2.4.
                // That value replaces @P1 in the string resource.
                if (item.jamsTime > 0) {
                    distanceInfo = this.context.getResources().getString(R.string.short_info_dist);
                    String dist = "" + BigDecimal.valueOf(item.length / 1000.0).setScale(1, RoundingMode.UP).toString();
                    distanceInfo = distanceInfo.replace("@P1", dist);

                    holder_V.distanceInfo.setText(distanceInfo);
                }else
                {
                    // Setting null clears any distance left by a previous row.
                    holder_V.distanceInfo.setText(null);
                }

                // State 0 marks an active order: every view is enabled and the card gets back its
                // layout alpha. Any other state disables the views and dims the card to 0.6, and
                // the click listener ignores such rows.
                if(item.state == 0) {
                    holder_V.infoLayout.setEnabled(true);
                    holder_V.compassText.setEnabled(true);
                    holder_V.photo.setEnabled(true);
                    holder_V.timeInfo.setEnabled(true);
                    holder_V.distanceInfo.setEnabled(true);
                    holder_V.streetInfo.setEnabled(true);
                    holder_V.commentInfo.setEnabled(true);
                    holder_V.shortParam1.setEnabled(true);
                    holder_V.shortParam2.setEnabled(true);
                    holder_V.shortParam3.setEnabled(true);
                    holder_V.clientName.setEnabled(true);
                    holder_V.goodOrder.setEnabled(true);
                    holder_V.badOrder.setEnabled(true);
                    holder_V.endOrder.setEnabled(true);
                    holder_V.dopComment1.setEnabled(true);
                    holder_V.dopComment2.setEnabled(true);
                    holder_V.cardView.setAlpha(defaultAlpha);
                }else
                {
                    holder_V.infoLayout.setEnabled(false);
                    holder_V.compassText.setEnabled(false);
                    holder_V.photo.setEnabled(false);
                    holder_V.timeInfo.setEnabled(false);
                    holder_V.distanceInfo.setEnabled(false);
                    holder_V.streetInfo.setEnabled(false);
                    holder_V.commentInfo.setEnabled(false);
                    holder_V.shortParam1.setEnabled(false);
                    holder_V.shortParam2.setEnabled(false);
                    holder_V.shortParam3.setEnabled(false);
                    holder_V.clientName.setEnabled(false);
                    holder_V.goodOrder.setEnabled(false);
                    holder_V.badOrder.setEnabled(false);
                    holder_V.endOrder.setEnabled(false);
                    holder_V.dopComment1.setEnabled(false);
                    holder_V.dopComment2.setEnabled(false);
                    holder_V.cardView.setAlpha(0.6f);

                }


            }

            // The sort row reads the sort mode from the application object, which
            // OrderClickListener toggles.
            if(item.type==2)
            {
                // Sort row: the arrow shows the current sort direction
                if (((TMainClassApp)((MainActivity) context).getApplicationContext( )).mode==1) {
                    // Mode 1 shows the down arrow, any other value the up arrow.
                    holder_V.sortButton.setImageDrawable(context.getResources().getDrawable(R.drawable.down_arrow, context.getTheme()));
                }else
                {
                    holder_V.sortButton.setImageDrawable(context.getResources().getDrawable(R.drawable.up_arrow, context.getTheme()));
                }



            }


        }catch(Exception e)
        {
            // Any other binding error is logged, and the row keeps whatever its views already
            // show.
            Log.e("iTaxi", "ListOrder:" + e.getMessage());
        }
    }

    /**
     * The context's application object must be TMainClassApp, since its reader becomes config;
     * binding and clicks also cast the context to MainActivity.
     */
    public OrderListAdapter(Context context, ArrayList<Object> posArr) {
        this.context = context;
        this.items = posArr;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        config = ((TMainClassApp)this.context.getApplicationContext( )).reader;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * Resolves one theme attribute to a color and returns 0 when it has none; the TypedArray is
     * recycled in finally even if getColor throws.
     */
    @SuppressWarnings("ResourceType")
    public static int getThemeColor(Context context, int id) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(null, new int[] { id}, 0, 0);
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Type 1 inflates the order card, type 2 the sort row, and any other type returns a null
     * holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View v = null;
        OrderViewHolder vh = null;
        if (type==1) {
            v=ViewInflater.inflate(parent, R.layout.item_order_short_info_n1, parent,false);
            // Each holder gets its own listener instance, so the positions of different rows do
            // not overwrite one another.
            vh = new OrderViewHolder(v,new OrderClickListener());

            // Every newly created order card overwrites these values, so all cards share one set
            // of defaults.
            defaultTextColors = vh.cardView.getCardBackgroundColor();
            defaultAlpha = vh.cardView.getAlpha();
        }
        if (type==2) {
            v=ViewInflater.inflate(parent, R.layout.short_order_sort_item, parent,false);
            vh = new OrderViewHolder(v,new OrderClickListener());
        }
        return vh;
    }

    /**
     * Pads the same way as binding does: 0xABC gives abc, padded to 000abc and returned as
     * #000abc; values with six or more digits are only given the # prefix.
     */
    public String toHexColor(int intColor)
    {
        String s=Integer.toHexString(intColor);
        while (s.length() < 6)
            s="0"+s;

        s="#"+s;
        return s;
    }


    /**
     * Downloads one image off the UI thread and stores it on the item at the captured index.
     */
    public class ImageLoadTask extends AsyncTask {

        /**
         * The index is captured at bind time, and the result goes to whatever item sits at this
         * index when the download ends.
         */
        public int position = 0;
        @Override
        public Object doInBackground(Object[] urls) {
            // execute passes the String[] itself as the varargs array, so this cast holds.
            String u=((String[])urls)[0];
            Bitmap bmp = null;
            try {
                // Only spaces are percent-encoded; every other character goes to URL as given.
                String urlstrtmp=u.replace( " " , "%20" );
                Log.d("iTaxi","StartLoad: "+urlstrtmp);
                URL urlConnection = new URL(urlstrtmp);
                // try-with-resources closes the stream whether decoding succeeds or not, and
                // decodeStream returns null for data it cannot decode.
                try (InputStream in = urlConnection.openStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
                if(bmp!=null) {
                    Log.d("iTaxi", "FinishLoad: " + urlstrtmp);
                }else
                {
                    Log.d("iTaxi", "FinishLoad ERROR ");
                }
            } catch (Exception e) {
                // On any failure bmp stays null, which onPostExecute records as a finished load
                // without an image.
                Log.e("iTaxi", e.getMessage());
            }

            return bmp;
        }

        public ImageLoadTask(int pos) {
            position = pos;
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the UI thread. State 2 is set even for a null bitmap, so binding then shows
            // the placeholder from that point on.
            Bitmap b = (Bitmap)result;
            try {
                ((OrderPoint) items.get(position)).photoBitmap = b;
                ((OrderPoint) items.get(position)).photoState = 2;
                // Rebinds every row, not just this one, so that the new photo appears.
                notifyDataSetChanged();

            } catch (Exception e1) {
                Log.e("iTaxi", e1.getMessage());
            }
        }
    }

    /**
     * Holds every view that either layout may contain; a lookup that finds no view leaves its
     * field null.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder
    {

        public TextView compassText = null;
        public ImageView  photo = null;
        public TextView timeInfo = null;
        public TextView distanceInfo = null;
        public TextView streetInfo = null;
        public TextView commentInfo = null;
        public TextView shortParam1 = null;
        public TextView shortParam2 = null;
        public TextView shortParam3 = null;
        public TextView clientName = null;
        public TextView goodOrder = null;
        public TextView badOrder = null;
        public TextView endOrder = null;
        public TextView dopComment1 = null;
        public TextView dopComment2 = null;
        public TextView dopComment2_1 = null;
        public TextView dopComment2_2 = null;
        public LinearLayout infoLayout = null;
        public CardView cardView =null;
        public TextView stopText = null;
        public OrderClickListener clickListener = null;
        public ImageView sortButton = null;


        public OrderViewHolder(View itemView, OrderClickListener listener) {
            super(itemView);
            clickListener=listener;
            // The listener is attached to the whole item view once, and binding only updates its
            // position.
            itemView.setOnClickListener(listener);

            compassText = (TextView)itemView.findViewById(R.id.imageActiveCompas);
            photo = (ImageView)itemView.findViewById(R.id.photo_client);
            timeInfo = (TextView)itemView.findViewById(R.id.text_time_info);
            distanceInfo = (TextView)itemView.findViewById(R.id.text_dist_info);
            streetInfo =  (TextView)itemView.findViewById(R.id.text_street_info);
            commentInfo =  (TextView)itemView.findViewById(R.id.text_comment_info);
            shortParam1 =  (TextView)itemView.findViewById(R.id.short_info_param1);
            shortParam2 =  (TextView)itemView.findViewById(R.id.short_info_param2);
            shortParam3 =  (TextView)itemView.findViewById(R.id.short_info_param3);
            LinearLayout param =  (LinearLayout)itemView.findViewById(R.id.LinerLayout_info_param);
            clientName =(TextView)itemView.findViewById(R.id.name_client);
            goodOrder =(TextView)itemView.findViewById(R.id.good_order);
            badOrder =(TextView)itemView.findViewById(R.id.bad_order);
            endOrder =(TextView)itemView.findViewById(R.id.end_order);
            dopComment1 =(TextView)itemView.findViewById(R.id.add_dop_comment1);
            dopComment2 =(TextView)itemView.findViewById(R.id.add_dop_comment2);
            dopComment2_1 =(TextView)itemView.findViewById(R.id.add_dop_comment2_1);
            dopComment2_2 =(TextView)itemView.findViewById(R.id.add_dop_comment2_2);
            infoLayout =(LinearLayout)itemView.findViewById(R.id.item_short_order_info);
            cardView =(CardView)itemView.findViewById(R.id.item_card_view);
            stopText =(TextView)itemView.findViewById(R.id.image_stop2);
            sortButton=(ImageView)itemView.findViewById(R.id.sort_button);
        }
    }

    public class OrderClickListener implements  View.OnClickListener
    {
        /**
         * Set by onBindViewHolder each time the holder is bound.
         */
        public int position = 0;
        @Override
        public void onClick(View v) {
            try {
                // The row is read from the activity's displayedOrders, not from items, so both
                // lists must share indexes.
                OrderPoint pos = (OrderPoint) ((MainActivity) context).driverState.displayedOrders.get(position);
                Log.d("iTaxi", "Выбрана позиция:"+""+position+" "+pos.street);

                // Only active orders of type 1 request their details.
                if(pos.type==1 && pos.state==0) {

                    String xmlToSend = "";

                    // For OrderID 42 the xml form is <mdv ver="1" command="get_info_order"
                    // OrderID="42" from="list" /> and the json form is { "cmd":"get_info_order",
                    // "OrderID":"42" }; any other format sends an empty string.
                    if (AppConfig.format.equals("xml")) {
                        xmlToSend = "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + pos.orderId + "\" from=\"list\" />";
                    }

                    if (AppConfig.format.equals("json")) {
                        xmlToSend = "";
                        xmlToSend = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\"" + pos.orderId + "\" ";
                        xmlToSend += "}";
                    }
                    ((MainActivity) context).sendXmlToServer(
                            xmlToSend,
                            true,
                            true,
                            new TimeoutCalculator().timeoutAfter(15),
                            false);
                }
                if(pos.type==2)
                {
                    // Toggle the sort direction and reload the list
                    TMainClassApp app = ((TMainClassApp)((MainActivity) context).getApplicationContext( ));
                    // Any mode other than 1 becomes 1, so the mode alternates between 1 and 2, and
                    // the reload redraws the sort arrow.
                    if (app.mode==1) {
                        app.mode=2;
                    }else
                    {
                        app.mode=1;
                    }

                    ((MainActivity) context).sendOrderListRequest("");

                }
            } catch (Exception error) {
                // Errors are logged and the click is dropped, including the case where the context
                // is not a MainActivity.
                Log.e("iTaxi", error.getMessage());
            }
        }

    }

}
