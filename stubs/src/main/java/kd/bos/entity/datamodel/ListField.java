// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A list column: its key and the source property it shows. */
public class ListField {
    private final String fieldName;
    private IDataEntityProperty srcFieldProp;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }

    public IDataEntityProperty getSrcFieldProp() { return srcFieldProp; }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }
}
