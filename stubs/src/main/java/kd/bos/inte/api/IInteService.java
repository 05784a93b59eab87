// Part of the stand-in for the host platform (not the real host).
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    /** The languages enabled for multi-language text (system property kd.stub.enabledLangs, default "zh_CN,en_US"). */
    List<EnabledLang> getMultiLangEnabledLang();
}
