/*
 * Feeds a list view with SearchResults rows, each showing two names and a thumbnail read from the
 * thumbnail folder on disk. Each result's sort flag decides which name goes on top, and inflated
 * row views are reused through a ViewHolder stored as the view's tag.
 */
package org.galrefen.agps21;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;

import org.galrefen.agps21.utility.LruBitmapCache;

public class TreesListAdapter extends BaseAdapter {

    /**
     * Static, so every adapter instance reads the list passed to the most recently constructed
     * one.
     */
    private static ArrayList<SearchResults> searchArrayList;
    private LayoutInflater mInflater;
    private Context mContext;
    ImageLoader imageLoader;
    ImageLoader.ImageCache imageCache;

    public TreesListAdapter(Context context, ArrayList<SearchResults> results) {
        searchArrayList = results;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        imageCache = new LruBitmapCache(context);
        imageLoader = new ImageLoader(Volley.newRequestQueue(context), imageCache);
    }

    public int getCount() {
        return searchArrayList.size();
    }

    public Object getItem(int position) {
        return searchArrayList.get(position);
    }

    public long getItemId(int position) {
        // The row id is just its position in the list.
        return position;
    }

    static class ViewHolder {
        TextView topLevel;
        TextView lowerLevel;
        ImageView mImageView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tree_list_view_item, null);
            // Creates a ViewHolder to store references to the child views
            holder = new ViewHolder();
            // The holder travels with the view, so a recycled row gets it back through getTag.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView and the ImageView
            holder = (ViewHolder) convertView.getTag();
        }
        SearchResults results = searchArrayList.get(position);
        // The child views are looked up again on every call and stored in the holder.
        holder.topLevel = convertView.findViewById(R.id.toplevel);
        holder.lowerLevel = convertView.findViewById(R.id.lowerlevel);

        // Check to see if its a common name search.
        if (results.isSortByCommon()){
            // The name getters must not return null here, since trim is called on them directly;
            // both names default to "".
            holder.topLevel.setText(results.getCommonName().trim());
            holder.lowerLevel.setText(results.getLatinName().trim());
        } else {
            holder.topLevel.setText(results.getLatinName().trim());
            holder.lowerLevel.setText(results.getCommonName().trim());
        }

        try {
            holder.mImageView = convertView.findViewById(R.id.imageView);
            String thumbnailFilePath = AppPreferences.getInstance(mContext).getThumbnailFolderPath();
            // The Latin name is used as stored, spaces included. Example: folder "/t/" and "Acer
            // rubrum" give "/t/Acer rubrum_thumb.jpg". The folder path must end with a separator,
            // since nothing is inserted between it and the name.
            String thumbnailSpeciesPath = String.format(thumbnailFilePath + "%s_thumb.jpg", results.getLatinName());
            File imageFile = new File(thumbnailSpeciesPath);
            // If there is no thumbnail, the row shows the icon, not the image a recycled row had.
            if (imageFile.exists()) {
                // If the file cannot be decoded, decodeFile gives null and the image view is
                // cleared rather than showing the icon.
                Bitmap thumbnailBmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                holder.mImageView.setImageBitmap(thumbnailBmp);
            } else {
                holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.vtreeicon));
            }
        }catch(Exception e){
            // The icon is also used when an exception is thrown.
            holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.vtreeicon));
        }
        // The same view object is returned whether newly inflated or recycled.
        return convertView;
    }
}
