// Stand-in for the OUYA SDK: a response listener for which a cancel means nothing.
package tv.ouya.console.api;

public abstract class CancelIgnoringOuyaResponseListener<T> implements OuyaResponseListener<T> {
    @Override
    public void onCancel() {
    }
}
