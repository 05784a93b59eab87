// Part of the stand-in for the host platform (not the real host).
package kd.bos.inte.api;

import java.io.Serializable;

public class EnabledLang implements Serializable {
    private static final long serialVersionUID = 1L;
    public String number;
    public String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() { return number; }
}
