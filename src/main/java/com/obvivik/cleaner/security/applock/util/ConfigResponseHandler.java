/*
 * Receives the result of the config POST sent by ServerConfig, passes an outcome to the caller's
 * ConfigCallback through ServerConfig's notify helpers, then clears ServerConfig.loading so
 * sendUpdateRequestPost will accept a new request, and logs the result.
 */
package com.obvivik.cleaner.security.applock.util;

import com.obvivik.cleaner.security.applock.log.Logger;

import java.io.IOException;

final class ConfigResponseHandler implements okhttp3.Callback
{
    final ServerConfig.ConfigCallback callback;

    ConfigResponseHandler(ServerConfig.ConfigCallback cb)
    {
        callback = cb;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e)
    {
        ServerConfig.notifySuccess(callback);
        ServerConfig.loading.set(false);
        Logger.d("ServerConfigUtil","load server config network fail");
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException
    {
        // The body is read once here, before the status check, so both branches and the log line
        // reuse the same string.
        String body = response.body().string();
        if (200 == response.code())
        {
            ServerConfig.notifyFailure(callback, body);
        }
        else
        {
            ServerConfig.notifySuccess(callback);
        }

        ServerConfig.loading.set(false);
        Logger.d("ServerConfigUtil","load server config suc-" + response.code() + "\n" + body);
    }
}
