/*
 * A pair of callbacks. The handler calls exactly one of them for each request, on the main thread
 * when the request runs in the background.
 */
package com.beardedhen.common.remote;

/**
 * Receives the outcome of one remote request: the parsed response on success, or the failure
 * details (never null) otherwise.
 */
public interface RemoteResponseListener<T>
{
    void responseSuccess(T response);

    void responseFailure(RemoteRequestFailureParams failureParams);
}
