/*
 * Read-only holder for one coupon, filled once from a JSON object. The opt getters turn missing
 * keys into empty strings or 0 rather than throwing.
 */
package com.obratix.android.model;

import org.json.JSONObject;

/**
 * 登录后发放的优惠券
 */
public final class ApiResult {

    private final String title;
    private final int amount;
    private final String unit;
    private final String startDate;
    private final String endDate;

    public ApiResult(final JSONObject object) {
        this.title = object.optString("title");
        this.amount = object.optInt("amount");
        this.unit = object.optString("unit");
        // Dates are kept as the raw text under start_date and end_date, with no parsing.
        this.startDate = object.optString("start_date");
        this.endDate = object.optString("end_date");
    }

    public String getTitle() {
        return this.title;
    }

    public int getAmount() {
        return this.amount;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }
}
