package kd.hr.hies.common.dto;

/**
 * The child form shown in a tab page: the container key and the child's page id. Kept as JSON
 * under the page cache key "tabPageId".
 */
public class CustomTabPageId {

    private String tabPageKey;

    private String tabPageId;

    public CustomTabPageId() {
    }

    public CustomTabPageId(String tabPageKey, String tabPageId) {
        this.tabPageKey = tabPageKey;
        this.tabPageId = tabPageId;
    }

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageId() {
        return tabPageId;
    }

    public void setTabPageId(String tabPageId) {
        this.tabPageId = tabPageId;
    }
}
