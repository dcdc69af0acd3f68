/*
 * Binds the photo-control items to list rows. Each row shows the task name, a status line and
 * either the thumbnail or an edit icon, depending on whether the item has a saved file path. Row
 * views are reused through a ViewHolder stored as the view's tag, so findViewById runs only when a
 * row is first inflated.
 */
package app.taxi;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;


public class PhotoListAdapter extends BaseAdapter
{
 	/**
 	 * Caches the three child views of one row, so a reused row needs no further lookups.
 	 */
 	public static class ViewHolder
    {
        public TextView title;
        public TextView subtitle;
        public ImageView image;
    }
    public LayoutInflater inflater;
    /**
     * The fragment's list itself, not a copy. Changes appear in the list after
     * notifyDataSetChanged.
     */
    public ArrayList<Object> items;
    public Context context;

    public PhotoListAdapter(Context context, ArrayList<Object> items)
    {
    	this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
    	try
    	{
	        ViewHolder holder;
	        if (convertView == null)
	        {
	            // With a null parent, the layout params of the row's root are not applied.
	            convertView = inflater.inflate(R.layout.item_foto_control, null);
	            holder = new ViewHolder();
	            holder.title = (TextView) convertView.findViewById(R.id.item_foto_control_text1);
	            holder.subtitle = (TextView) convertView.findViewById(R.id.item_foto_control_text2);
	            holder.image = (ImageView)convertView.findViewById(R.id.imageView_foto);
	            convertView.setTag(holder);
	        } else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        PaymentItem photo = (PaymentItem)items.get(position);
	        // The title goes through Html.fromHtml, so markup in the task's Name attribute is
	        // rendered.
	        holder.title.setText(Html.fromHtml(photo.title));
	        // An empty path means no photo yet: red AlarmFoto3 text and the edit drawable.
	        // Otherwise the row shows black AlarmFoto4 text and the thumbnail.
	        if(photo.description.equals(""))
	        {
	        	holder.subtitle.setText(Html.fromHtml("<font color='#FF0000'>"+ context.getString(R.string.AlarmFoto3) +"</font>"));
	        	holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.edit));
	        }
	        else
	        {
	        	holder.subtitle.setText(Html.fromHtml("<font color='#000000'>"+ context.getString(R.string.AlarmFoto4) +"</font>"));
	        	holder.image.setImageBitmap(photo.image);
	        }
    	} catch (Exception e)
    	{
    		// Any error is logged, and the view is returned as far as it was filled.
    		ExceptionLogger.appendAndLog(e, new StringBuilder("\u041e\u0448\u0438\u0431\u043a\u0430 :"), "iTaxi");
    	}
        return convertView;
    }
}
