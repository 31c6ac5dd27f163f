/*
 * Radio-group fragment that lets the user choose A-to-Z or Z-to-A sorting and reports the choice
 * as 0 or 1 to its parent fragment's SortChangeListener. The first choice comes from the
 * "extra_sort_type" argument, which defaults to 0 when there are no arguments or no such key. The
 * fragment must be nested in a parent fragment that implements SortChangeListener.
 */
package com.cyrelor.reader.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.graphicpop.reader.asia.R;
import com.cyrelor.reader.interfaces.SortChangeListener;

public class SortOptionsFragment extends Fragment
{
	public static final String TAG = SortOptionsFragment.class.getSimpleName();
	
	private RadioGroup sortRadioGroup;
	private SortChangeListener listener;
	
	public SortOptionsFragment()
	{
	}
	
	 @Override
	 public void onAttach(Activity activity)
	 {
	     super.onAttach(activity);
	     
	     Fragment f = getParentFragment();
	     if (f instanceof SortChangeListener)
	     {
	    	 listener = (SortChangeListener)f;
 	     }
	     else
	     {
	    	 // Failing at attach time means listener is never null when a radio button is later
	    	 // checked.
	    	 throw new IllegalStateException("Parent must implement "+SortChangeListener.class.getName());
	     }
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
		 return inflater.inflate(R.layout.fragment_sort_options, container, false);
	 }
	 
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		int sortType = 0;
		Bundle args = getArguments();
		if (args != null)
		{
			sortType = args.getInt("extra_sort_type", 0);
		}

		// Initialize UI
		sortRadioGroup = (RadioGroup) view.findViewById(R.id.sorting_radio_group);

		sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Only the two known button ids report a change; any other id is ignored.
				switch (checkedId)
				{
					case R.id.checkBox_a_to_z :
					{
						listener.onSortChanged(0);
						break;
					}

					case R.id.checkBox_z_to_a :
					{
						listener.onSortChanged(1);
						break;
					}

				}
			}
		});
		
		//---- Sets the appropriate sort type
		applySortType(sortType);

		super.onViewCreated(view, savedInstanceState);
	}
	
	private void applySortType(int sortType)
	{
		switch(sortType)
		{
			case 0: // A to Z
				sortRadioGroup.check(R.id.checkBox_a_to_z);
				break;
				
			case 1: // Z to A
				sortRadioGroup.check(R.id.checkBox_z_to_a);
				break;
				
			// Types 2 and 3 fall back to the Z-to-A button, which reports 1 through the listener.
			// Type 4 only logs, and any other value leaves the group as the layout set it.
			case 2:
			case 3:
				Log.w(TAG,"Sort type not supported");
				sortRadioGroup.check(R.id.checkBox_z_to_a);
				break;
				
			case 4:
				Log.w(TAG,"Sort option not supported");
				break;
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}
}
