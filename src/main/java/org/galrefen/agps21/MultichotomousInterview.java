/*
 * Runs a multi-page interview in a WebView over local HTML key pages, collecting the attribute
 * codes and labels the user picks and returning the codes to the caller. Pages named in htmls load
 * from the app's assets. Their JavaScript calls the bridge with a code, a label and a next page,
 * and the bridge toggles the selection and rewrites the selection label. That label's text watcher
 * then loads the next page, or finishes when the page is "return". Next and Previous move through
 * the list and a history stack, and every finish here goes through onBackPressed, which saves the
 * choices to shared preferences and sets the result.
 */
package org.galrefen.agps21;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultichotomousInterview extends Activity
{
	private final Handler handler = new Handler();
	private final static String TAG = "LocalBrowser";
	String attributeList = "Attribute Selections:";
	private String html = "";
	private int htmlIndex=0;
	/**
	 * History of page names for the Previous button; the first page is kept as its floor and never
	 * removed.
	 */
	ArrayList<String> previousPages = new ArrayList<String>();
	/** New html files must be added here. */
	private String[] htmls ={"keya","keyb","keyc","keyd","keye","keyf","keyg","keyh","keyi","keyj","keyk","keyl","keym","keyn","keyo","keyp","keyq"};
	/**
	 * Page order used by Next; a page's position here decides which page follows it.
	 */
	ArrayList<String> htmlList = new ArrayList<String>();
	/**
	 * Chosen attribute codes, kept index-aligned with attributesSelected so one index removes both
	 * entries of a choice.
	 */
	ArrayList<String> attributes = new ArrayList<String>();
	ArrayList<String> attributesSelected = new ArrayList<String>();
	ArrayList<String> attributeArr = new ArrayList<String>();
	ArrayList<String> categoryArr = new ArrayList<String>();
	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
    private WebView webView;
    private String display;
    
    /** Shows the current interview selections. */
	private TextView selectionTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multichotomous_interview);


		/** Add the html files to the htmlList array for reference.
		*/
		for (int i=0;i<=htmls.length-1;i++)
		{
		htmlList.add(htmls[i]);
		}
		
		
		selectionTextView = this.findViewById(R.id.att);
		selectionTextView.setText("To select, press image or text");
		html = htmlList.get(0);
		// Setting this label is what loads pages. Any change, from a selection or from Reset,
		// reloads the page named by html, or finishes when html is "return".
		selectionTextView.addTextChangedListener(new TextWatcher()
		{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (html.equals("return"))
			{
				onBackPressed();
			}
			else
			{
				loadPage();
			}
		}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
		});
		
		Button resetButton = findViewById(R.id.reset);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Clears both lists together to keep them aligned; the text change then reloads
				// the current page.
				attributes.clear();
				attributesSelected.clear();
				selectionTextView.setText("To select, press image or text");
			}
		});
		
		Button nextButton = findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String currentPage=html;
				// A page not in htmlList gives -1, so the increment lands on the first page, and
				// after the last page the index wraps to 0. For example, "keyb" at index 1 leads
				// to "keyc".
				htmlIndex=htmlList.indexOf(currentPage);
				htmlIndex++;
				if (htmlIndex <0 || htmlIndex > htmlList.size()-1)
				{
					htmlIndex = 0;	
				}
				html = htmlList.get(htmlIndex);
				// Leaving "keye" finishes the interview with the current selections.
				if (currentPage.equals("keye"))
				{
					
					onBackPressed();
				}
				// From "keyc" the list order is overridden to jump to "keyf".
				if (currentPage.equals("keyc"))
				{
					html = "keyf";
				}
				// From "keyq" the wrap to "keya" is overridden. With code "21" chosen the
				// interview ends; otherwise it goes to "keyd".
				if (currentPage.equals("keyq"))
				{
					if (attributes.indexOf("21") >-1)
					{	
						onBackPressed();
					}
					else
					{
					html="keyd";
					}
				}
				previousPages.add(currentPage);
				loadPage();
				System.out.println(html);
			}
		});
		
		
		Button previousButton = findViewById(R.id.previous);
		previousButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Takes the latest history entry and pops it unless it is the only one, so
				// repeated presses stop at the first page.
				int prev = previousPages.size()-1;
				if((prev)<0)
				{
					prev=0;
				}
				html=previousPages.get(prev);
				if (prev>0)previousPages.remove(prev);
				loadPage();
			}
		});

		 previousPages.add(html);
		 System.out.println(html);
		 loadPage();
		 if(html.equals("keyc") || html.equals("keyq"))onBackPressed();
		
	}

	 public void loadPage()
	 {
	
		// The web view is set up again on each load, adding the bridge named "android" that page
		// scripts call.
		webView = findViewById(R.id.web_view);
		
		WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      
      webView.addJavascriptInterface(new AndroidBridge(), "android");
      
      webView.setWebChromeClient(new WebChromeClient()
      {
          @Override
          public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
          {
            Toast.makeText(MultichotomousInterview.this, message, Toast.LENGTH_LONG).show();
            result.confirm();
           return true;
          }
          
          
      });
      
      // Page names map to assets as "<name>.html", so "keyd" loads keyd.html.
      webView.loadUrl("file:///android_asset/"+html+".html"); 
	 
	 }
    
	   /**
	    * Receives calls from page JavaScript. The work is posted to the main-thread handler
	    * because bridge methods run off the UI thread, while this code touches the lists and
	    * views.
	    */
	   private class AndroidBridge
		{
           @JavascriptInterface
           @SuppressWarnings("unused")
           public void callAndroid(final String arg)
           {
               handler.post(new Runnable()
               {
                   public void run() {
               	display = arg;
        		
           		// The argument must hold at least three '|' separators, for code, label and next
           		// page. For example, "x21|Leaves opposite|keyd|" gives code "x21", label "Leaves
           		// opposite" and next page "keyd".
           		int endAtt = display.indexOf("|");
        		int endAtt1 = display.indexOf("|",endAtt+1);
        		int endAtt2 = display.indexOf("|",endAtt1+1);
        		String attributeCode = display.substring(0,endAtt);
        		
        		String attributeLabel = display.substring(endAtt+1,endAtt1);
        		previousPages.add(html);
        		html = display.substring(endAtt1+1,endAtt2);
        		
        		
        		 // A label already chosen is removed along with the code at the same index, so
        		 // tapping it twice undoes the choice. Otherwise the code is added without its
        		 // first character, e.g. "21" from "x21".
        		 int selectedIndex = attributesSelected.indexOf(attributeLabel);
        		 if(selectedIndex>=0)
     			{
        			attributesSelected.remove(selectedIndex);
        			attributes.remove(selectedIndex);
     			}
     			else
     			{
     				attributes.add(attributeCode.substring(1));
     				attributesSelected.add(attributeLabel);
     			}
        		 attributeList = "To remove, Press image or text:\n";
                 for(String name:attributesSelected)
                 {
                 	// Labels over 30 characters are cut to 30 and then back to the last space,
                 	// unless that space is the first character, so words are not split.
                 	if(name.length()>30)
                 	{
                 		name=name.substring(0, 30);
                     	int lastSpace=name.lastIndexOf(" ");
                     	if (lastSpace>0)name = name.substring(0,lastSpace);
                 	}
                 	attributeList = attributeList + name + " * ";
                 }   
                 // This change fires the text watcher, which loads the page just taken from the
                 // argument.
                 selectionTextView.setText(attributeList);
            	}
        	});// end Handler
           }//end callAndroid    	
		}
		
	   
	   /**
	    * Also handles the hardware back key. Leaving by back still saves the selections and
	    * returns the codes under the "Interview" extra with RESULT_OK.
	    */
	   public void onBackPressed()
		{
			editPreferences();
			  Intent intent = new Intent();
			intent.putExtra("Interview", attributes);
			setResult(RESULT_OK, intent);
			finish();
		}
		
		// Stores the selected attributes in the default shared preferences
		public void editPreferences()
		{
			// Codes and labels are each joined with a trailing separator. Codes "3" and "21" give
			// "3,21,", and labels use '?' instead.
			String attributeS = "";
			String attributesSelectedS = "";
			for (int i = 0; i < attributes.size(); i++)
			{
				attributeS = attributeS + attributes.get(i) + ",";
			}
			for (int i = 0; i < attributesSelected.size(); i++)
			{
				attributesSelectedS = attributesSelectedS + attributesSelected.get(i) + "?";
			}
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor ed = settings.edit();
				ed.putString("attributes", attributeS);
				ed.putString("attributesSelected", attributesSelectedS);
				// commit writes synchronously, so the values are stored before finish runs.
				ed.commit();
			}
		
		}
		   
}
