/* Replacement for the treasury base module's AbstractTmcBizOppValidator: base of save
 * validators. The save operation sets the entities, calls validate() and reads the collected
 * error messages; subclasses extend the selector list and implement validate(entities). */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractTmcBizOppValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final List<String> errorMessages = new ArrayList<>();

    /** Field keys to load with the entities; a new list that subclasses add to. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Runs the subclass check on the entities of the operation. */
    public void validate() {
        validate(getDataEntities());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    /** Records an error for the entity; it does not throw, so checks go on. */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.add(message);
    }

    /** The messages added so far, in order. */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
