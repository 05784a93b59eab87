// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
