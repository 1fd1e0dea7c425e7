/*
 * Table parameter for ValuesOfPropertiesMustBeConstraint in which each row holds a single
 * WithTypeFilter in column 0. The constructor replaces the superclass model with a
 * WithTypeFilterTableModel over the same column names. cloneValue returns copied row data as
 * vectors, and readObject rebuilds the model after deserialization.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.TableParameter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

class PropertiesTableParameter extends TableParameter {
    static final long serialVersionUID = 7244656007842076819L;
    /**
     * Serialized marker read back in readObject; Java does not rerun field initializers on
     * deserialization, so this holds whatever the stream carried.
     */
    private int versionOnStream = 1;

    ValuesOfPropertiesMustBeConstraint parentConstraint;

    public PropertiesTableParameter(ValuesOfPropertiesMustBeConstraint rule, final String id, final String[] columnIds) {
        super(rule, id, columnIds);
        // Installed after super() so the new model uses the column names the superclass derived
        // from columnIds.
        this.setTableModel(new ValuesOfPropertiesMustBeConstraint.WithTypeFilterTableModel(this.getColumnNames()));
        parentConstraint = rule;
    }

    public void setTableModel(DefaultTableParameterModel model) {
        super.setTableModel(model);
    }

    /**
     * Returns a Vector of one-element row Vectors holding new WithTypeFilter objects with the same
     * five settings, so the copy's rows can be changed without touching the current filter
     * objects; the cast assumes the model installed in the constructor.
     */
    public Object cloneValue() {
        ValuesOfPropertiesMustBeConstraint.WithTypeFilterTableModel traditionalTM = (ValuesOfPropertiesMustBeConstraint.WithTypeFilterTableModel) getTableModel();
        Vector datasNow = traditionalTM.getDataVector();
        final int siz = datasNow.size();
        Vector datas = new Vector(siz);
        for (int i = 0; i < siz; i++) {
            ValuesOfPropertiesMustBeConstraint.WithTypeFilter wtf = new ValuesOfPropertiesMustBeConstraint.WithTypeFilter();
            ValuesOfPropertiesMustBeConstraint.WithTypeFilter old = (ValuesOfPropertiesMustBeConstraint.WithTypeFilter) ((Vector) datasNow.get(i)).get(0);
            wtf.setClazz(old.getClazz());
            wtf.setOperator(old.getOperator());
            wtf.setPropertyReference(old.getPropertyReference());
            wtf.setTargetValue(old.getTargetValue());
            wtf.setTypeFilter(old.getTypeFilter());
            Vector rowVector = new Vector(1);
            rowVector.add(wtf);
            datas.add(rowVector);
        }
        return datas;
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();

        // For streams that carried 1, the model read from the stream is replaced by a new
        // WithTypeFilterTableModel over the same data vector.
        if (this.versionOnStream == 1) {
            ValuesOfPropertiesMustBeConstraint.WithTypeFilterTableModel newModel = new ValuesOfPropertiesMustBeConstraint.WithTypeFilterTableModel(getColumnNames());
            newModel.setDataVector(getTableModel().getDataVector());
            this.setTableModel(newModel);
        }
        // Set to 1 so a later write records this value.
        versionOnStream = 1;
    }
}
