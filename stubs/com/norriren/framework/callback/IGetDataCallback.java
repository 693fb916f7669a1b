// Stand-in for the host framework's asynchronous data callback.
package com.norriren.framework.callback;

public interface IGetDataCallback<T> {
    void onSuccess(T data);

    void onError(Entity.ErrorResult err);
}
