// Stand-in for the Facebook SDK 3.x enum com.facebook.HttpMethod: a plain local replacement, see
// README.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
