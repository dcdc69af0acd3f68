/*
 * Shows a receipt-style list in a RecyclerView, one row per DocumentInfo, where each item's name
 * string picks the row kind. getItemViewType maps the name to a number. onCreateViewHolder
 * inflates the matching layout into a holder that looks up every possible view. onBindViewHolder
 * fills only the views that kind uses. QR rows render the item's subtitle as a bitmap once and
 * cache it on the item itself, so the list shares that state with whoever owns items.
 */
package app.taxi;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import qrcode.QrCodeGenerator;

import solrato.iTaxi.R;


public class CheckItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, shared by reference; binding writes generated QR bitmaps back into its items.
     */
    public ArrayList<DocumentInfo> items;
    public Context context=null;

    public CheckItemAdapter(ArrayList<DocumentInfo> items, Context context) {
        this.items = items;
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any error while binding, such as a view the inflated layout lacks, is logged and leaves
        // the row unfilled rather than stopping the list.
        try {
            // Text is wrapped in a black font tag and parsed as HTML, so markup inside subtitle or
            // text is rendered as formatting.
            if (items.get(position).name.equals("text")) {
                ((CheckItemViewHolder) holder).textVal.setText(Html.fromHtml("<font color='black'>" + items.get(position).subtitle + "</font>"), TextView.BufferType.SPANNABLE);

            }
            if (items.get(position).name.equals("text_center")) {
                ((CheckItemViewHolder) holder).textVal.setText(Html.fromHtml("<font color='black'>" + items.get(position).subtitle + "</font>"), TextView.BufferType.SPANNABLE);

            }
            // Two-value rows put subtitle into textVal1 and text into textVal2, so the text2
            // layout must provide both views.
            if (items.get(position).name.equals("text2")) {
                ((CheckItemViewHolder) holder).textVal1.setText(Html.fromHtml("<font color='black'>" + items.get(position).subtitle + "</font>"), TextView.BufferType.SPANNABLE);
                ((CheckItemViewHolder) holder).textVal2.setText(Html.fromHtml("<font color='black'>" + items.get(position).text + "</font>"), TextView.BufferType.SPANNABLE);

            }
            if (items.get(position).name.equals("qr_code")) {
                DocumentInfo item = items.get(position);
                // Built only once per item: the bitmap is kept in thumbnail, so later rebinds
                // while scrolling reuse it instead of encoding again.
                if (items.get(position).thumbnail == null) {
                    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = manager.getDefaultDisplay();

                    Point point = new Point();
                    int width=20;
                    display.getSize(point);
                    // The side is three quarters of the shorter screen dimension. For example, a
                    // 1080 by 1920 display gives 1080*3/4 = 810 pixels, so the code fits in either
                    // orientation.
                    if(point.x<point.y) width = point.x; else width=point.y;

                    width=width*3/4;

                    QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(items.get(position).subtitle, null, "TEXT_TYPE", width);
                    items.get(position).thumbnail = qrCodeGenerator.encodeAsBitmap();
                }
                // If encoding produced no bitmap, resource 0 clears the image so a recycled holder
                // doesn't keep another row's code.
                if (items.get(position).thumbnail == null)
                    ((CheckItemViewHolder) holder).qrView.setImageResource(0);
                else
                    ((CheckItemViewHolder) holder).qrView.setImageBitmap(items.get(position).thumbnail);
            }
        }
        catch (Exception ex){
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Check err:"), "iTaxi_Check");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckItemViewHolder holder = null;


        // Numbers come from getItemViewType. image (3) and qr_code (4) share the QR layout, but
        // only qr_code is filled in bind. The fallback -1 reuses the plain text layout and is left
        // empty, since its name matches no bind branch. Any other number returns null, which
        // getItemViewType never produces.
        if (viewType == 1) {
            View v = ViewInflater.inflate(parent, R.layout.check_item_txt, parent, false);
            holder = new CheckItemViewHolder(v);
        }
        if (viewType == 2) {
            View v = ViewInflater.inflate(parent, R.layout.check_item_txt2, parent, false);
            holder = new CheckItemViewHolder(v);
        }
        if (viewType == 3) {
            View v = ViewInflater.inflate(parent, R.layout.check_item_qr, parent, false);
            holder = new CheckItemViewHolder(v);
        }
        if (viewType == 4) {
            View v = ViewInflater.inflate(parent, R.layout.check_item_qr, parent, false);
            holder = new CheckItemViewHolder(v);
        }
        if (viewType == 5) {
            View v = ViewInflater.inflate(parent, R.layout.check_item_txt_center, parent, false);
            holder = new CheckItemViewHolder(v);
        }
        if (viewType == -1) {
            View v = ViewInflater.inflate(parent, R.layout.check_item_txt, parent, false);
            holder = new CheckItemViewHolder(v);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Unknown names fall to -1 instead of throwing, so unexpected items still get a row.
        switch (items.get(position).name) {
            case "text":
                return 1;
            case "text2":
                return 2;
            case "image":
                return 3;
            case "qr_code":
                return 4;
            case "text_center":
                return 5;
            default:
                return -1;
        }
    }

    /**
     * One holder type serves every layout: views a layout lacks stay null, and binding only
     * touches the ones its row kind uses.
     */
    public static class CheckItemViewHolder extends RecyclerView.ViewHolder {
        public TextView textVal = null;
        public TextView textVal1 = null;
        public TextView textVal2 = null;
        public ImageView qrView = null;

        public CheckItemViewHolder(View view) {
            super(view);
            textVal = view.findViewById(R.id.text_val);
            textVal1 = view.findViewById(R.id.text_val1);
            textVal2 = view.findViewById(R.id.text_val2);
            qrView = (ImageView) view.findViewById(R.id.check_qr);
            ImageView imgView = (ImageView) view.findViewById(R.id.check_image);
        }

    }
}
