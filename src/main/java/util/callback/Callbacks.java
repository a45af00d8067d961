/*
 * Groups an empty marker interface and a listener that receives string results.
 */
package util.callback;

public interface Callbacks {
    interface Marker {
    }

    interface ResultListener {
        void onResult(Callbacks source, String result);
    }
}
