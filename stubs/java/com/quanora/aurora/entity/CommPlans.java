// Stand-in for the maker's aurora entity library (not available here): the device's communication plan.
package com.quanora.aurora.entity;

public class CommPlans {
    private String planNum;

    public String getPlanNum() {
        return planNum;
    }

    public void setPlanNum(String planNum) {
        this.planNum = planNum;
    }
}
