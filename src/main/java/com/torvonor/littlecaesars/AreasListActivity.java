/*
 * Shows the areas list and sends both the top-right plus button and the create-area text to one
 * listener that opens CreateAreaActivity.
 */
package com.torvonor.littlecaesars;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AreasListActivity extends MenuActivity 
{
	private View.OnClickListener mCreateAreaListener=new View.OnClickListener() 
	{

		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(getBaseContext(), CreateAreaActivity.class);
			startActivity(intent);
		}
	};
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setActLayout(R.layout.areas_list);
		setTopRightBtnImage(R.drawable.area_plus);
		setTopRightBtnListener(mCreateAreaListener);
		
		
		TextView createTxt=(TextView)findViewById(R.id.createAreaTxt);
		// The text gets the same listener through buttonEffect.
		UtilFunctions.buttonEffect(createTxt,mCreateAreaListener);
	}

}
