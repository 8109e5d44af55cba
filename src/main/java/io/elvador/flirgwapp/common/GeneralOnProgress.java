/*
 * Progress callback carrying a data object and a float percentage.
 */
package io.elvador.flirgwapp.common;

public interface GeneralOnProgress {
    void onProgress(Object data, float percent);
}
