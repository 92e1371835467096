/*
 * Backs a keyword ListView whose context must be a KeywordActivity. Each getCount call reports the
 * current list size back to that activity. When editable is set, each row's delete control finds
 * its own position through the ListView, then asks the activity to remove that keyword and hide
 * the keyboard. Rows reuse inflated views through a holder stored as the view tag.
 */
package com.quavalio.powerapp.dnddl214.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavalio.powerapp.dnddl214.KeywordActivity;
import com.quavalio.powerapp.dnddl214.R;

import java.util.ArrayList;

public class KeywordAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> items;
    private KeywordRowHolder holder;
    public boolean editable = false;

    public KeywordAdapter(Context context, int itemId, ArrayList<String> items){
        super(context, itemId, items);

        this.context = context;
        this.items = items;
        // The inflater is fetched by its service name string and must exist before getView first
        // inflates a row.
        inflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
    }

    public int size(){

        if(items != null){
            return items.size();
        }else{
            return 0;
        }
    }

    public String getKeyword(int position){

        if(items != null){
            return items.get(position);
        }else{
            return null;
        }
    }

    /**
     * Only this adapter's reference changes; the ListView redraws only when it is told to.
     */
    public void setItems(ArrayList<String> items){
        this.items = items;
    }

    public void setEditable(boolean editable){
        this.editable = editable;
    }

    /**
     * Every call pushes the count to the KeywordActivity, so any other context type fails the
     * cast; a null list reports 0.
     */
    @Override
    public int getCount(){

        if(items != null){
            int cnt = items.size();

            KeywordActivity activity = (KeywordActivity) context;

            activity.updateKeywordCount(cnt);
            return items.size();
        }else{

            KeywordActivity activity = (KeywordActivity) context;
            activity.updateKeywordCount(0);

            return 0;
        }
    }

    @Override
    public Object getItem(int position){

        return getKeyword(position);
    }

    @Override
    public long getItemId(int position){

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup){

        if(convertView == null){

            holder = new KeywordRowHolder();
            convertView = inflater.inflate(R.layout.activity_keyword_row, viewGroup, false);
            convertView.setTag(holder);

            holder.text = (TextView)convertView.findViewById(R.id.keywordActivity_rowTvKeyword);

            holder.deleteButton = (LinearLayout)convertView.findViewById(R.id.keywordActivity_rowBtnDel);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(editable == true){

                        // Climbs from the button to its row, then two levels up to the ListView,
                        // so this depends on the row layout keeping that nesting.
                        View parent = (View) view.getParent();
                        LinearLayout pParent = (LinearLayout)parent.getParent();
                        ListView listView = (ListView)pParent.getParent();

                        // The listener is made once per inflated view and rows are recycled, so
                        // the position is looked up at click time rather than captured.
                        int whichItem = listView.getPositionForView(parent);
                        KeywordActivity activity = (KeywordActivity) context;
                        activity.removeKeyword(whichItem);

                        activity.hideKeyboard();

                    }
                }
            });

        }else{

            holder = (KeywordRowHolder) convertView.getTag();
        }

        // Reads this adapter's list, so items set through setItems are what rows show.
        String item = items.get(position);

        if(item != null){

            holder.text.setText(item);

        }

        // Text color follows the editable flag, with one color for read-only and another for
        // editing.
        if(editable == false){
            holder.text.setTextColor(Color.parseColor("#cccccc"));
        }else{
            holder.text.setTextColor(Color.parseColor("#000000"));
        }

        return convertView;

    }

    class KeywordRowHolder{

        TextView text;
        LinearLayout deleteButton;
    }
}
