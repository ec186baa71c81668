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
 * The lint check is suppressed because of the constructor that takes a Context; the system
 * recreates fragments only through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class IapVideoFragment extends Fragment
{
	private Context context = null;
	
	public IapVideoFragment()
	{
	}
	
	public IapVideoFragment(Context context)
	{
		this.context = context;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.iap_video_fragment, container, false);
	}
}
