// Part of the stand-in for the host platform (not the real host).
package kd.bos.form;

/** The channel of a view to its client page; the stand-in's pages have no client. */
public interface IClientViewProxy {
}
