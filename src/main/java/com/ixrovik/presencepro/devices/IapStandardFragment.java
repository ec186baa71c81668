package com.ixrovik.presencepro.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrovik.innogy.R;

/**
 * The lint check is suppressed because one constructor takes a Context; the system
 * recreates fragments through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class IapStandardFragment extends Fragment
{
	private Context context = null;
	
	public IapStandardFragment()
	{
	}
	
	public IapStandardFragment(Context context)
	{
		this.context = context;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.iap_standard_fragment, container, false);
	}
}
