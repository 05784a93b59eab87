package kd.hr.hies.common.dto;

/**
 * A tab page added to the template form: its key (the entity number) and caption. Kept as JSON
 * under the page cache key "tabPage".
 */
public class CustomTabPage {

    private String tabPageKey;

    private String tabPageName;

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageName() {
        return tabPageName;
    }

    public void setTabPageName(String tabPageName) {
        this.tabPageName = tabPageName;
    }
}
