// Stand-in for the OUYA SDK (the console's services are not rebuilt here): the answer callback of
// the store and account requests.
package tv.ouya.console.api;

import android.os.Bundle;

public interface OuyaResponseListener<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorMessage, Bundle optionalData);

    void onCancel();
}
