/*
 * Runs a list of SOAP requests one after another on a background thread and returns one response
 * per request, in request order. It uses the support-library AsyncTaskLoader. A delivered list is
 * cached, so restarting the loader redelivers it without calling the service again. A reset clears
 * that cache.
 */
package com.lorvozo.mobilecrmclient.soap;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class SoapCallLoader extends AsyncTaskLoader<ArrayList<SoapResponse>> 
{
	private ArrayList<SoapResponse> _responses;
	public ArrayList<SoapRequest> _requests;
	
	public SoapCallLoader(Context context, ArrayList<SoapRequest> requests) 
	{
		super(context);
		this._requests = requests;
	}	

	@Override
	public ArrayList<SoapResponse> loadInBackground() 
	{
		ArrayList<SoapResponse> responses = new ArrayList<SoapResponse>();
		
		Iterator<SoapRequest> it = _requests.iterator();
		
		while(it.hasNext())
		{
			SoapRequest curReq =  it.next();
			// SoapCall catches its own exceptions and reports them in the response, so a failing
			// request still adds an entry and the later requests still run.
			responses.add(SoapUtils.SoapCall(curReq));
		}
		
		return responses;
	}

	@Override
	public void deliverResult(ArrayList<SoapResponse> responses) 
	{	
		// After a reset the result is dropped rather than cached, so stale data is not redelivered
		// later.
		if(isReset())
		{
			_responses = null;
		}
		else
		{
			// Cached only once delivered, so a restart never sees a list the worker still fills.
			_responses = responses;
		}
		
		// A stopped loader keeps the result cached but does not hand it to the callbacks until it
		// is started again.
		if (isStarted()) 
		{
			super.deliverResult(responses);
		}
	}

	@Override
	protected void onStartLoading() 
	{
		// A cached list is delivered at once; only when none exists does forceLoad run
		// loadInBackground again.
		if (_responses != null) 
		{
			deliverResult(_responses);
		} 

		else 
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() 
	{
		cancelLoad();
	}

	@Override
	protected void onReset() 
	{
		// Stopping cancels any running load before the cache is cleared, so a late result finds
		// isReset() true and is not kept.
		super.onReset();
		onStopLoading();
		_responses = null;
	}
}
