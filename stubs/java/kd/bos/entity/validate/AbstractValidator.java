// Stand-in for the platform: an operation validator; an error message or setSuccess(false) fails
// the operation.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
    protected ValidateResult validateResult = new ValidateResult();
    private String entityKey;
    private ExtendedDataEntity[] dataEntities;
    private ValidateContext context;
    private OperationResult result;

    /** Set by the operation service before validate(). */
    public void init(DynamicObjectType type, ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.entityKey = type.getName();
        this.context = new ValidateContext(type);
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public abstract void validate();

    public void initializeConfiguration() {
    }

    public String getEntityKey() {
        return entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateContext getValidateContext() {
        return context;
    }

    /**
     * This stub ignores the data entity, while the platform ties each error message to its entity.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addError(message);
        validateResult.setSuccess(false);
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public static class ValidateResult {
        private boolean success = true;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    public static class ValidateContext {
        private final DynamicObjectType type;

        ValidateContext(DynamicObjectType type) {
            this.type = type;
        }

        public DynamicObjectType getSubEntityType() {
            return type;
        }
    }
}
