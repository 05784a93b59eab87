// Part of the stand-in for the host platform (not the real host).
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN("简体中文"), en_US("English"), zh_TW("繁體中文");

    private final String caption;

    Lang(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public static Lang get() {
        return RequestContext.getOrCreate().getLang();
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return zh_CN;
    }
}
