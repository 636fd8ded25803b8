// Stand-in for the platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    /** Adds a message and fails the operation. */
    public void addError(String message) {
        infos.add(() -> message);
        success = false;
    }

    /**
     * Ignored here, unlike the platform, where false hides the result's message.
     */
    public void setShowMessage(boolean showMessage) {
    }

    public String getMessage() {
        StringBuilder b = new StringBuilder();
        for (IOperateInfo i : infos) {
            b.append(i.getMessage());
        }
        return b.toString();
    }
}
