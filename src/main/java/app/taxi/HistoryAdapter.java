/*
 * Supplies rows for a list of OrderInfo entries, each showing the creation time, a status name
 * looked up in the application's OrderManager, and the payment type. Rows are inflated once and
 * reused through a ViewHolder kept in the view's tag. Any exception while filling a row is logged,
 * and the row is returned as far as it was filled.
 */
package app.taxi;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.OrderManager;
import solrato.iTaxi.driver.TMainClassApp;


public class HistoryAdapter extends BaseAdapter {
	
    public Context context;
    public ArrayList<OrderInfo> messages;
    public LayoutInflater inflater;
    
    public OrderManager appState=null;

    /**
     * The application context must be a TMainClassApp, whose dataCache supplies status names.
     */
    public HistoryAdapter(Context context, ArrayList<OrderInfo> messages) {
    	
    	this.context = context;
        this.messages = messages;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appState = ((TMainClassApp)this.context.getApplicationContext()).dataCache;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return this.messages.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    // пункт списка
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	try{
    				
            if (view == null)
            {
                view = this.inflater.inflate(R.layout.item_history_message_n1, null);
                ViewHolder holder=new ViewHolder();
                holder.timeView = (TextView)view.findViewById(R.id.time_message);
                holder.timeView.setTypeface(holder.timeView.getTypeface(),Typeface.BOLD);
                holder.statusView = (TextView)view.findViewById(R.id.status_message);
                holder.textView = (TextView)view.findViewById(R.id.text_message);
                holder.textView.setMaxLines(5);
                
                view.setTag(holder);
            }

            ViewHolder holder=(ViewHolder)view.getTag();
            OrderInfo order_item = (OrderInfo)getItem(position);
            // A null entry returns a null view instead of a row.
            if (order_item == null) return null;

                SimpleDateFormat dt;
                
                // Formats createdTime, read as epoch milliseconds, as day.month hours:minutes.
                dt = new SimpleDateFormat("dd.MM HH:mm");
                holder.timeView.setText(dt.format(new Date(order_item.details.createdTime)));

                holder.statusView.setText(this.appState.getStatusName(order_item.details.typeId));
            
            String comment=order_item.details.comment;
            if (comment==null) comment="";
            // Scans the comment for <ShowTxtStatus blocks and replaces each one whose Status list
            // lacks the order's typeId with [...]: for <ShowTxtStatus
            // Status="3,5">hi</ShowTxtStatus> and typeId 4, the block becomes [...].
            int showMesIndex=comment.indexOf("<ShowTxtStatus",0);
            while (showMesIndex!=-1)
            {
            	int showMesIndexStatus=comment.indexOf("Status=",showMesIndex);
            	if (showMesIndexStatus==-1) break;
            	// Adding 8 skips the characters Status=" so the index lands on the first number of
            	// the list.
            	showMesIndexStatus+=8;
            	int showMesIndexStatusEnd=comment.indexOf("\"",showMesIndexStatus);
            	
            		
            	String sTemp=comment.substring(showMesIndexStatus,showMesIndexStatusEnd);
            		
            	String[] aTemp=sTemp.split(",");
            	Boolean statusFound=false;
            	for (int i1=0;i1<aTemp.length;i1++)
            	{
            		// Each list entry must be an integer; a non-number throws and ends filling the
            		// row through the catch below.
            		if (Integer.parseInt(aTemp[i1].trim())==order_item.details.typeId)
            		{	
            			statusFound=true;
            			break;
            		}	
            	}
            		
            	if (statusFound==false) 
            	{
            		showMesIndexStatusEnd=comment.indexOf("</ShowTxtStatus>",showMesIndex);
            		// 16 is the length of </ShowTxtStatus>, so the cut ends just after the closing
            		// tag.
            		comment=comment.substring(0,showMesIndex)+"[...]"+comment.substring(showMesIndexStatusEnd+16,comment.length());
            	}
            		
            	// Searching from one past the current match moves on to the next block, whether or
            	// not this one was replaced.
            	showMesIndex++;
            	showMesIndex=comment.indexOf("<ShowTxtStatus",showMesIndex);
            }
                
            holder.textView.setText(order_item.details.payType);
           
        }catch (Exception e){
    		ExceptionLogger.appendAndLog(e,new StringBuilder("TAdapterOrdersList "),"iTaxi");
    	} 
    	return view;
    }
    
    /**
     * Caches the three text views of an inflated row so reused rows skip findViewById.
     */
    public static class ViewHolder
    {
        public TextView timeView;
        public TextView statusView;
        public TextView textView;

    }

    
}
