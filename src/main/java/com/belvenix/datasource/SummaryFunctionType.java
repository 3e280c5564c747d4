package com.belvenix.datasource;

/**
 * The summary functions a request may ask for per field (summaryFunctions); the name is the
 * camel-case form the client uses ("maxDate" for MAX_DATE).
 */
public enum SummaryFunctionType {
    /**
     * SummaryFunctions lower-cases a name before matching it, so "countDistinct" finds its
     * function.
     */
    SUM("sum"), AVG("avg"), MAX("max"), MIN("min"), COUNT("count"), COUNT_DISTINCT("countDistinct"),
    CONCAT("concat"), FIRST("first");

    private final String functionName;

    SummaryFunctionType(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }
}
