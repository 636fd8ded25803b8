// Stand-in for the platform: a shown form, as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    String getPageId();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    boolean existView(String pageId);

    IFormView getView(String pageId);

    OperationResult invokeOperation(String key);

    void showTipNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void openUrl(String url);

    void updateView(String key);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void addClientCallBack(String name, int milliseconds);

    void returnDataToParent(Object data);

    void close();
}
