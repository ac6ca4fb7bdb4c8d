/*
 * Supplies a list view with the apps held by an AppsInfoCache, showing each app's decoded icon and
 * label. The constructor and updateItems copy the cache's current app list into the adapter's own
 * list. Later changes to the cache therefore appear only after updateItems, which also tells the
 * view to redraw. getView reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.wiselink.R;

import java.util.ArrayList;

class AppListAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<AppsInfoCache.AppInfo> items = new ArrayList();
    
    AppListAdapter(AppsInfoCache cache, Context context)
    {
        this.context = context;
        this.items.addAll(cache.apps);
        this.inflater = LayoutInflater.from(this.context);
    }
    
    /**
     * Returns null for a zero-length array without calling the decoder; BitmapFactory also returns
     * null for bytes it cannot decode, so such a row shows no icon.
     */
    private Bitmap decodeBitmap(byte[] data)
    {
        Bitmap bitmap = null;
        if(data.length != 0)
        {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        
        return bitmap;
    }

    void updateItems(AppsInfoCache cache)
    {
        this.items.clear();
        this.items.addAll(cache.apps);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so after updateItems the same id can refer to a
        // different app.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if(convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.appitem, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
            holder.label = (TextView) convertView.findViewById(R.id.ItemText);
            convertView.setTag(holder);
        }
        else
        {
            holder = ((ViewHolder)convertView.getTag());
        }
        
        // The icon is decoded again on every call, including for recycled rows.
        BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(), this.decodeBitmap(this.items.get(position).icon));
        holder.icon.setBackgroundDrawable(drawable);
        holder.label.setText(this.items.get(position).label);
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView label;
    }
}
