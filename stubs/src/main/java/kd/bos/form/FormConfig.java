// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form's settings. */
public class FormConfig {
    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() { return caption; }
}
