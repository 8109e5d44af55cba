/*
 * Completion callback carrying a result object, an integer error code and extra data.
 */
package io.elvador.flirgwapp.common;

public interface GeneralOnDone {
    void onDone(Object data, int errCode, Object extraData);
}
