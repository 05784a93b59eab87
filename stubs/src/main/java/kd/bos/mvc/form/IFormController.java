// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.form;

/** The view's controller: registerListener makes the plug-ins register their listeners again. */
public interface IFormController {
    void registerListener();
}
