/*
 * Array adapter for the service lists that writes each item's toString() into the row's
 * R.id.textview in the label colour.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.R;

import java.util.List;

public class ServiceArrayAdapter
  extends ArrayAdapter
{
  private Context mContext;
  private List<?> mItems;
  
  public ServiceArrayAdapter(Context context, int resource, List<?> items)
  {
    super(context, resource, items);
    this.mContext = context;
    this.mItems = items;
  }
  
  /**
   * super.getView inflates or reuses the row from the resource passed to the constructor, so that
   * layout must contain R.id.textview.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = super.getView(position, convertView, parent);
    TextView textView = (TextView)view.findViewById(R.id.textview);
    textView.setText(this.mItems.get(position).toString());
    textView.setTextColor(this.mContext.getResources().getColor(R.color.label_text));
    return view;
  }
}
