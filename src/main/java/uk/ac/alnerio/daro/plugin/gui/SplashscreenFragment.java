/*
 * A non-cancelable dialog fragment that shows a splash screen with an author, a version, an
 * optional logo and a status line. The constructors store the values in fields. onCreateView
 * inflates the layout and copies them into its views, keeping the status TextView so that
 * setMessage can change it later.
 */
package uk.ac.alnerio.daro.plugin.gui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.ac.alnerio.daro.core.R;

public class SplashscreenFragment extends DialogFragment 
{
    private TextView mLoadingStatusMessage = null;
    private String author = null;
    private String version = null;
    private Drawable logo_drawable;
	/**
	 * Android needs a public no-argument constructor to re-create fragments. This one falls back
	 * to an empty author, version "0.0" and no logo, because the other constructor's values are
	 * held only in fields.
	 */
	public SplashscreenFragment()
    {
        Log.d("SplashScreenFragment","dummy constructor");
        this.author = "";
        this.version = "0.0";
        this.logo_drawable = null;
        // Not cancelable, so the back key and outside touches do not dismiss the splash.
        setCancelable(false);
    }
	
	public SplashscreenFragment(String author, String version, Drawable logo)
	{
	    super();
	    this.author = author;
	    this.version = version;
	    this.logo_drawable = logo;
	    setCancelable(false);
	}
	
	@Override
    protected void finalize() throws Throwable {
	    Log.v("SplashscreenFragment", "finalize()");
        super.finalize();
    }
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("SplashScreenFragment","onCreate");
		super.onCreate(savedInstanceState);
		// The style has to be set in onCreate, before the dialog is created, for the missing title
		// bar to take effect.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	/**
	 * Does nothing until onCreateView has found the status view, so messages sent earlier are
	 * dropped.
	 */
	public void setMessage(String message)
	{
	    if(mLoadingStatusMessage != null)
	    {
	        mLoadingStatusMessage.setText(message);
	    }
	}

	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) 
	 {
		 View view = inflater.inflate(R.layout.splashscreen, container, false);
		 // Without a logo, the layout's own image for splash_logo is left unchanged.
		 if(logo_drawable != null)
		 {
		     ((ImageView)view.findViewById(R.id.splash_logo)).setImageDrawable(logo_drawable);
		 }
         ((TextView)view.findViewById(R.id.splash_author)).setText(author);
         ((TextView)view.findViewById(R.id.splash_version)).setText(version);
         this.mLoadingStatusMessage = view.findViewById(R.id.splash_loading_status);
		 return view;
	    }
}
