/*
 * Holds account fields read from a response: a numeric id, the main number, the operator and the
 * service info. The fields are package-private, with plain getters and setters that do no
 * checking.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.account.Operator;
import com.ixlevan.android.model.account.ServiceInfo;

public class AccountResponse extends AbstractResponse {
    /**
     * The id stays 0 until it is set.
     */
    long id;
    String mainNumber;
    Operator operator;
    ServiceInfo serviceInfo;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getMainNumber() {
        return mainNumber;
    }
    public void setMainNumber(String mainNumber) {
        this.mainNumber = mainNumber;
    }
    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }
    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }
    public Operator getOperator() {
        return operator;
    }
    public void setOperator(Operator operator) {
        this.operator = operator;
    }
}
