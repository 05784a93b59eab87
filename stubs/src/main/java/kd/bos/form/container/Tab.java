// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.container;

public class Tab extends Container {
    private String activeTabKey;

    public void activeTab(String tabKey) { activeTabKey = tabKey; }
}
