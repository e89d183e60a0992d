/*
 * Groups a brand, a service plan and a billing plan as mutable references; each setter stores the
 * given object and the matching getter returns that same reference. Nothing is validated, so any
 * of the three may be null.
 */
package com.ixlevan.android.model.account;

public class ServiceInfo  {
    Brand brand;
    ServicePlan servicePlan;
    BillingPlan billingPlan;

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public ServicePlan getServicePlan() {
        return servicePlan;
    }

    public void setServicePlan(ServicePlan servicePlan) {
        this.servicePlan = servicePlan;
    }

    public BillingPlan getBillingPlan() {
        return billingPlan;
    }

    public void setBillingPlan(BillingPlan billingPlan) {
        this.billingPlan = billingPlan;
    }
}
