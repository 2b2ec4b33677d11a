package jp.quavalor.popinfo.sdk;

/**
 * Marker interface.
 */
public interface Marker {

}
