/*
 * Shows a list of files, each row with a name and an icon. setFiles replaces the adapter's own
 * list and refreshes the view. getView reuses row views through a ViewHolder kept in the view's
 * tag. A first row whose name ends in ".#" is drawn as a back entry. Image files get their picture
 * from ImageLoader, directories get a folder icon, and other files get an icon chosen from their
 * MIME type and then their extension.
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

public class FileListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context context;
	private FileSearcher imageHelper;
	private ImageLoader imageLoader;
	private ArrayList<File> files = new ArrayList<File>();

	public FileListAdapter(Context context)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		imageHelper = FileSearcher.getInstance(context);
		imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * The MIME type is checked for audio and video before any extension test. The endsWith tests
	 * are case-sensitive, so "report.docx" gets the doc icon but "REPORT.DOCX" falls through to
	 * unknownfile.
	 */
	private int iconFor(String path)
	{
		if (MimeTypes.getMimeType(path).contains("audio")){
			return R.drawable.audio_x_generic;
		}
		if (MimeTypes.getMimeType(path).contains("video")){
			return R.drawable.video_x_generic;
		}
		if (path.endsWith(".apk"))
			return R.drawable.apk;
		if (path.endsWith(".c"))
			return R.drawable.c;
		if (path.endsWith(".cpp"))
			return R.drawable.cpp;
		if (path.endsWith(".cs"))
			return R.drawable.cs;
		if (path.endsWith(".htm") || path.endsWith(".html"))
			return R.drawable.html;
		if (path.endsWith(".txt"))
			return R.drawable.txt;
		if (path.endsWith(".pdf"))
			return R.drawable.pdf;
		if (path.endsWith(".zip") || path.endsWith(".rar"))
			return R.drawable.zip;
		if (path.endsWith(".doc") || path.endsWith(".docx"))
			return R.drawable.doc;
		if (path.endsWith(".ppt") || path.endsWith(".pptx"))
			return R.drawable.ppt;
		if (path.endsWith(".xls") || path.endsWith(".xlsx"))
			return R.drawable.xls;
		return R.drawable.unknownfile;
	}
	
	/**
	 * Returns the adapter's live list, not a copy; changes made through it reach the view only
	 * after notifyDataSetChanged.
	 */
	public ArrayList<File> getFiles()
	{
		return files;
	}
	
	/**
	 * Clears the list and copies the caller's entries into it, so later changes to the caller's
	 * list do not affect the adapter.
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
	
	/**
	 * The id is just the position, so ids do not stay with a file across setFiles.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.file_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.nameView.setTextColor(Color.BLACK);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		// Visibility and colour are reset on every bind because a recycled row can arrive in any
		// state.
		holder.nameView.setVisibility(View.VISIBLE);
		holder.nameView.setTextColor(Color.BLACK);
		File file = files.get(position);
		// Only position 0 can be the back entry. It returns early, so no icon lookup or image load
		// runs for it.
		if (position == 0 && file.getName().endsWith(".#")) {
			holder.nameView.setText(context.getResources().getString(R.string.back));
			holder.icon.setImageResource(R.drawable.icon_button_back_normal);
			return convertView;
		}
        String fileName = file.getName();
		// Directories keep the folder icon; only plain files go through iconFor.
		int id = R.drawable.inode_directory;
		if (!file.isDirectory())
			id = iconFor(fileName);
		holder.nameView.setText(fileName);
		// For images the loader fills the ImageView from the absolute path, and the resource id is
		// not used.
		if (imageHelper.isImage(file)){
			imageLoader.load(holder.icon, Uri.parse(file.getAbsolutePath()));
		}
		else
		{
			holder.icon.setImageResource(id);
		}
		return convertView;
	}
	
	/**
	 * Holds the two child views, found once per inflated row and stored as the row's tag.
	 */
	class ViewHolder
	{
		TextView nameView;
		ImageView icon;
	}
}
