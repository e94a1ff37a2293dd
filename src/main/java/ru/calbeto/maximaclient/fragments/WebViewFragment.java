/*
 * Shows a web page whose address and heading come from the current controller state when that
 * state implements LabelSource. The constructor reads the state already, so getFragmentClassName
 * returns the subtitle before any view exists, and the class name otherwise. onCreateView sets the
 * heading and enables JavaScript. It shows a progress view from page start until page finish, then
 * loads the address. The close button and main navigation both pause the current controller state.
 */
package ru.calbeto.maximaclient.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ru.calbeto.maximaclient.b.a.LabelSource;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.util.net.HttpClient;

public class WebViewFragment extends BaseFragment2 {
	/**
	 * Fallback label used when the state is not a LabelSource; the subtitle replaces it in the
	 * constructor and again in onCreateView.
	 */
	String title = this.getClass().getName();
	@Override
	protected void navigateToMain() {
		ScreenController.getInstance().onPause();
	}

	@Override
	public String getFragmentClassName() {
		return title;
	}

	public static WebViewFragment newInstance() {
		return new WebViewFragment();
	}

	public WebViewFragment() {
		super();
		Screen state = ScreenController.getInstance().onRefresh();
		if (state instanceof LabelSource)
			title = ((LabelSource) state).getSubtitle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment__web_view, container, false);
        bindMainNavigation(result);
        
        final WebView view = (WebView) result.findViewById(R.id.content);
        // This local TextView shadows the title field, which is why the string field is written as
        // this.title below.
        TextView title = (TextView) result.findViewById(R.id.title); 
        final View progress = result.findViewById(R.id.progress);
        View closeButton = result.findViewById(R.id.btnClose);
        if (closeButton != null)
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ScreenController.getInstance().onPause();
			}
		});
        
        Screen state = ScreenController.getInstance().onRefresh();
        
        // If the layout has no WebView or the state is not a LabelSource, nothing is loaded and
        // the layout is returned as inflated.
        if (view != null && state instanceof LabelSource) {
        	LabelSource labelSource = (LabelSource) state;
        	if (title != null)
        	title.setText(labelSource.getSubtitle());
        	this.title = labelSource.getSubtitle();
        	
        	view.getSettings().setJavaScriptEnabled(true);
        	view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        	view.setWebViewClient(new WebViewClient() {
        		@Override
        		public void onPageFinished(WebView view, String url) {
        			// INVISIBLE keeps the progress view's space in the layout, unlike GONE.
        			setViewVisibility(progress, View.INVISIBLE);
        			super.onPageFinished(view, url);
        		}
        		
        		@Override
        		public void onPageStarted(WebView view, String url,	Bitmap favicon) {
        			super.onPageStarted(view, url, favicon);
        			setViewVisibility(progress, View.VISIBLE);
        		}
        	});
        	// The address to load is taken from getTitle() of the label source; a web page goes through HttpClient's host setting.
        	view.loadUrl(labelSource.getTitle().startsWith("http") ? HttpClient.route(labelSource.getTitle()) : labelSource.getTitle());
        }
        return result;
	}

}
