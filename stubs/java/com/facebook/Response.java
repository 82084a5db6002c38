// Stand-in for the Facebook SDK 3.x class com.facebook.Response: a plain local replacement, see
// README.
package com.facebook;

import com.facebook.model.GraphObject;

/** Either a graph object or an error. */
public class Response {
	private final Request mRequest;
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(Request request, GraphObject graphObject, FacebookRequestError error) {
		mRequest = request;
		mGraphObject = graphObject;
		mError = error;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public Request getRequest() {
		return mRequest;
	}
}
