/*
 * Works out which image files of one species are absent from local storage. factSheetExists reads
 * the species from the database, builds a path for each image kind whose URL is set, and records
 * the paths that are missing. getNeededFiles returns that list, so it stays null until
 * factSheetExists has run.
 */
package org.galrefen.agps21;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.galrefen.agps21.models.VTreeSpecies;
import org.galrefen.agps21.utility.database.DatabaseHelper;

public class FileCheckDownload {
	
	private Context mContext;
	String selected;
	ArrayList<String> neededFiles = null;
	
	public FileCheckDownload(Context context, String selection)
	{
		selected = selection;
		mContext = context;
	}
	
	public boolean factSheetExists()
	{
		VTreeSpecies tree = DatabaseHelper.getInstance(mContext).getSpecies(selected);
		String imagePath = AppPreferences.getInstance(mContext).getImageFolderPath();
		neededFiles = new ArrayList<String>();
		ArrayList<String> vTreeImageArray = new ArrayList<String>();
		
		// An image kind counts only when its URL is non-null; its path is the image folder and
		// stored image path joined with no separator added.
		if(tree.getLeafImageURL() != null)
			vTreeImageArray.add(String.format("%s%s", imagePath, tree.getLeafImagePath()));
		
		if(tree.getFlowerImageURL() != null)
			vTreeImageArray.add(String.format("%s%s", imagePath, tree.getFlowerImagePath()));
		
		if(tree.getFruitImageURL() != null)
			vTreeImageArray.add(String.format("%s%s", imagePath, tree.getFruitImagePath()));
		
		if(tree.getTwigImageURL() != null)
			vTreeImageArray.add(String.format("%s%s", imagePath, tree.getTwigImagePath()));
		
		if(tree.getBarkImageURL() != null)
			vTreeImageArray.add(String.format("%s%s", imagePath, tree.getBarkImagePath()));
		
		if(tree.getFormImageURL() != null)
			vTreeImageArray.add(String.format("%s%s", imagePath, tree.getFormImagePath()));
		
		if(tree.getMapImageURL() != null)
			vTreeImageArray.add(String.format("%s%s", imagePath, tree.getMapImagePath()));
		
		for(int i = 0; i<vTreeImageArray.size();i++)
		{
			File f = new File(vTreeImageArray.get(i));
			if(!f.exists())
			{
				neededFiles.add(vTreeImageArray.get(i));
			}
		}
		// Also true when the species has no images at all, since nothing is then missing.
		if(neededFiles.size() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public ArrayList<String> getNeededFiles()
	{
		return neededFiles;
	}
}
