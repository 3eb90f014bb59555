/*
 * Feeds an expandable list of interview questions, where each group is a header string and its
 * children are the options stored in the map under that same string. Child rows show the option's
 * asset image and text, with an orange background when the option is selected and a transparent
 * one otherwise. Row views passed back by the list are reused, so each field is set again on every
 * call. setContent only swaps the references and does not notify the list.
 */
package org.galrefen.agps21;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.galrefen.agps21.models.Interview;

public class InterviewExpandableListAdapter extends BaseExpandableListAdapter{

	private Context _context;
	private List<String> _listDataHeader;
	private HashMap<String, List<Interview.QuestionOption>> _listDataChild;
	
	public InterviewExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<Interview.QuestionOption>> listChildData){
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Every header must be a key in the map; a missing key gives null, and the chained get
		// throws NullPointerException.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final Interview.QuestionOption childOption = (Interview.QuestionOption) getChild(groupPosition, childPosition);
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)this._context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so layout parameters on the row layout's root are not
			// applied.
			convertView = inflater.inflate(R.layout.interview_listview_child_item, null);
		}

		TextView textView = convertView.findViewById(R.id.lblListItem);
		LinearLayout linearLayout = convertView.findViewById(R.id.itemBackground);
		ImageView imageView = convertView.findViewById(R.id.questionImage);
		// A missing asset image clears the ImageView, so a reused row shows no previous option's
		// picture.
		try {
		    // The option's image name is a path inside the app's assets folder.
		    InputStream ims = _context.getAssets().open(childOption.getImage());
		    Drawable d = Drawable.createFromStream(ims, null);
		    imageView.setImageDrawable(d);
		    ims.close();
		}catch(IOException ex) {
		    imageView.setImageDrawable(null);
		}

		// Both branches set the same text. Only the background differs, and it is set every time
		// because a reused row may still hold the other colour.
		if(childOption.isSelected() == true){
			textView.setText(childOption.getText());
			linearLayout.setBackgroundColor(_context.getResources().getColor(R.color.vtree_orange));
		}else{
			textView.setText(childOption.getText());
			linearLayout.setBackgroundColor(_context.getResources().getColor(R.color.transparent));
		}
		
		return convertView;
	}

	public void setContent(List<String> listDataHeader, HashMap<String, List<Interview.QuestionOption>> listDataChild){
		this._listDataHeader = listDataHeader;
		this._listDataChild = listDataChild;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String)getGroup(groupPosition);
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)this._context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.interview_listview_header, null);
		}
		
		TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
