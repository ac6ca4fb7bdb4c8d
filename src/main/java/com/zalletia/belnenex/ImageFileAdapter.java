/*
 * Shows a list of images. A folder row shows the first image found in it and a label with the
 * folder name and image count. An image-file row shows only the picture. Folder contents come from
 * FileSearcher.getImagesInFolder, and pictures are loaded by ImageLoader from absolute paths.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.log.FileSearcher;
import com.zalletia.escreen.log.ImageLoader;
import com.zalletia.wiselink.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFileAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context context;
	private FileSearcher fileHelper;
	private ImageLoader imageLoader;
	private ArrayList<File> files = new ArrayList<File>();
	
	public ImageFileAdapter(Context context)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		fileHelper = FileSearcher.getInstance(context);
		imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Returns the live internal list, not a copy.
	 */
	public ArrayList<File> getFiles()
	{
		return files;
	}
	
	/**
	 * Copies the given entries into the adapter's list and refreshes the view.
	 */
	public void setFiles(List<File> files)
	{
		this.files.clear();
		this.files.addAll(files);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return files.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return files.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The position is used as the id, so ids are not kept per file.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			// A row is inflated only when no view is available to reuse; the holder found here is
			// then read back from the tag.
			convertView = inflater.inflate(R.layout.imagesort_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.image_name1);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_one);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
			
		File file = files.get(position);
		if (file.isDirectory())
		{
			// The list is untyped, and its elements are cast to File when read.
			ArrayList filesInFolder = fileHelper.getImagesInFolder(file);
			// A folder the search holds no images of (e.g. while it searches again) shows no picture.
			if (filesInFolder == null)
				filesInFolder = new ArrayList();
			// For an empty folder the loader is not called, and the icon is not set here.
			if (!filesInFolder.isEmpty())
				imageLoader.load(holder.icon, Uri.parse(((File) filesInFolder.get(0)).getAbsolutePath()));
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setTextColor(Color.WHITE);
			// A folder "Camera" with 12 images is labelled "Camera\t\t12", and one with a null
			// result "Camera\t\t0".
			holder.nameView.setText(file.getName() + "\t\t" + Integer.toString(filesInFolder.size()));
		}
		else
		{
			// File rows hide the name. The folder branch sets it VISIBLE again, because rows are
			// reused between both kinds.
			holder.nameView.setVisibility(View.GONE);
			imageLoader.load(holder.icon, Uri.parse(file.getAbsolutePath()));
		}
		return convertView;
	}
	
	class ViewHolder
	{
		TextView nameView;
		ImageView icon;
	}
}
