// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, not on Maven
// Central): GET requests done with OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
