package jp.quavalor.popinfo.sdk.tracking;

/**
 * The list button's choice handed to PopinfoBaseCallback.onListButtonClicked: the current
 * category, and the category to filter on (null for all categories).
 */
public class ListButton {
    public String category;
    public String categoryFilter;
}
