package org.galrefen.agps21;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Class that presents the user with 2 different types of plant identification
 * interview: basic and advanced. Either choice opens the interview screen with
 * the selected interview type.
 */
public class InterviewOptions extends Activity{

	private Button basicInterviewButton;
	private Button advancedInterviewButton;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interview_options);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		basicInterviewButton = findViewById(R.id.basicInterviewButton);
		advancedInterviewButton = findViewById(R.id.advancedInterviewButton);
		
		// One intent is shared by both buttons; the extra is overwritten before each start, so the
		// last choice wins.
		final Intent interviewIntent = new Intent(this.getBaseContext(), NarrowInterview.class);
		// The interview's result goes to the screen that opened this one.
		interviewIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		
		basicInterviewButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				interviewIntent.putExtra("interviewType", "basic");
				startActivity(interviewIntent);
				// This screen is finished so Back from the interview skips the choice screen.
				finish();
			}
		});
		
		advancedInterviewButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				interviewIntent.putExtra("interviewType", "advanced");
				startActivity(interviewIntent);
				finish();
			}
		});
	}

}
