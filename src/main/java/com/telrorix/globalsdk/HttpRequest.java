/*
 * Retrofit service with two POST calls, each taking its full target URL at call time and returning
 * a ResponseData body.
 */
package com.telrorix.globalsdk;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface HttpRequest {
    @POST
    Call<ResponseData> getAppConfig(@Url String url);

    @POST
    Call<ResponseData> logTrackData(@Url String url);

}
