// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private StyleCss inlineStyleCss;
    private String targetKey;

    public ShowType getShowType() { return showType; }

    public void setShowType(ShowType showType) { this.showType = showType; }

    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }

    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
}
